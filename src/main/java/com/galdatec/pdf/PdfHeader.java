/*
 * Writes the file's opening: the version line and a binary marker comment. createRoot only returns
 * a fresh, unnumbered object.
 */
package com.galdatec.pdf;

import java.io.IOException;

/**
 * The version line, then a comment of bytes above 127 that marks the file as binary.
 */
public class PdfHeader
{
	public PdfObject createRoot()
	{
		return new PdfObject();
	}

	void write(CountingWriter writer)
		throws IOException
	{
		writer.write("%PDF-1.4\n".getBytes("US-ASCII"));
		writer.write(new byte[] {'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
	}
}
