/*
 * Holds the object table with header, cross-reference and trailer parts, and writes them in file
 * order. write sends header and objects through a CountingWriter, then builds table entries from
 * the offsets the objects hold, so objects must be written before entries are added.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class PdfDocument extends DocumentBase
{
	private PdfHeader header;
	private ObjectTable objects;
	private XrefTable trailer;
	private ResourceManager xref;
	
	public PdfDocument() throws UnsupportedEncodingException
	{
		header = new PdfHeader();
		objects = new ObjectTable();
		// The root comes from the header, and the count starts at zero before any object is added.
		objects.setRoot(header.createRoot());
		objects.setCount(0);
		xref = new ResourceManager();
		trailer = new XrefTable();
	}
	
	public PdfObject nextObject()
	{
		return objects.nextObject();
	}
	
	public void addObject(PdfObject object)
	{
		objects.add(object);
	}
	
	@Override
	public boolean write(OutputStream output) throws IOException
	{
		CountingWriter writer = new CountingWriter(output);
		header.write(writer);
		objects.write(writer);
		xref.setEntryCount(objects.getEntries());
		int i = 0;
		while (i < objects.count())
		{
			// Pre-increment reads numbers 1 to count, skipping 0; empty slots get no entry.
			PdfObject object = objects.get(++i);
			if (object != null)
			{
				xref.addEntry(object.getNumber(), object.getGeneration(), object.getOffset());
			}
		}
		// Entry 0 of the table counts too.
		trailer.setSize(objects.count() + 1);
		// Taken after every object and before the table is written, so it is where xref.write
		// begins.
		trailer.setStartXref(writer.getPosition());
		trailer.setId(PdfUtils.createId());
		xref.write(writer);
		trailer.write(writer);
		return true;
	}

}
