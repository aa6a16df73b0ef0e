/*
 * Wraps one PdfBuffer that collects page content bytes; every append and size call forwards to it,
 * and getBuffer hands package code that same buffer, not a copy.
 */
package com.galdatec.pdf;

import java.io.UnsupportedEncodingException;

public class ContentStream
{
	private PdfBuffer buffer;

	public ContentStream()
	{
		buffer = new PdfBuffer();
	}

	public void appendString(String string)
		throws UnsupportedEncodingException
	{
		buffer.appendString(string);
	}

	public void appendBuffer(PdfBuffer content)
	{
		buffer.appendBuffer(content);	
	}
	
	PdfBuffer getBuffer()
	{
		return buffer;
	}

	public int size()
	{
		return buffer.size();
	}

	public void appendBytes(byte[] data)
	{
		 buffer.appendBytes(data);
	}
}
