/*
 * Growable byte sequence for building PDF output: strings are encoded with the shared
 * PdfWriter.encoding, bytes and other buffers are appended as given, and toByteArray unboxes
 * everything into one array.
 */
package com.galdatec.pdf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PdfBuffer
{
	private ArrayList<Byte> bytes;

	public PdfBuffer()
	{
		bytes = new ArrayList<Byte>();
	}

	public PdfBuffer(String source)
		throws UnsupportedEncodingException
	{
		bytes = new ArrayList<Byte>();
		appendString(source);
	}

	public void appendString(String string)
		throws UnsupportedEncodingException
	{
		// The charset is read on each call, so text appended after setLanguage uses the new
		// encoding; an unsupported name throws.
		for (byte operand : string.getBytes(PdfWriter.encoding))
		{
			bytes.add(operand);
		}
	}

	public int size()
	{
		return bytes.size();
	}

	public void appendBuffer(PdfBuffer buffer)
	{
		// Copies the other buffer's current bytes; later appends to it do not appear here.
		bytes.addAll(buffer.bytes);
	}

	public void appendBytes(byte[] buffer)
	{
		for (byte operand : buffer)
		{
			bytes.add(operand);
		}
	}

	public byte[] toByteArray()
	{
		byte[] buffer = new byte[bytes.size()];
		int index = 0;
		for (byte operand : bytes)
		{
			buffer[index++] = operand;
		}
		return buffer;
	}

}
