/*
 * Writes the trailer and startxref: size must equal the cross-reference entries, startXref must be
 * the byte offset of the xref keyword, and the same id is written as both identifiers.
 */
package com.galdatec.pdf;

import java.io.IOException;

/**
 * The trailer after the cross-reference table. The catalog is object 1: PdfWriter adds it first.
 */
public class XrefTable
{
	private int size;
	private long startXref;
	private String id;

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setStartXref(long startXref)
	{
		this.startXref = startXref;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	void write(CountingWriter writer)
		throws IOException
	{
		writer.write("trailer\n<<\n /Size " + size + "\n /Root 1 0 R\n /ID [<" + id + "> <" + id + ">]\n>>\n"
				+ "startxref\n" + startXref + "\n%%EOF\n");
	}
}
