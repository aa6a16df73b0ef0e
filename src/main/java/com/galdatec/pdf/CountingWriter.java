/*
 * Writes everything through one OutputStream and keeps a running count of the bytes written.
 * Strings are encoded with PdfWriter.encoding before they are counted, so the count is in bytes,
 * not characters.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes bytes on to the output and counts them, so objects can record where they start.
 */
public class CountingWriter
{
	private OutputStream output;
	private long position = 0;

	public CountingWriter(OutputStream output)
	{
		this.output = output;
	}

	public void write(byte[] data)
		throws IOException
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int length)
		throws IOException
	{
		output.write(data, offset, length);
		// The count grows only after the write returns, so a write that throws leaves it
		// unchanged.
		position += length;
	}

	public void write(String text)
		throws IOException, UnsupportedEncodingException
	{
		// A character taking several bytes in this encoding moves the position by all of them.
		write(text.getBytes(PdfWriter.encoding));
	}

	public long getPosition()
	{
		return position;
	}
}
