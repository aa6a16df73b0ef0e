/*
 * Holds one indirect object until it is written: ObjectTable.add sets its number, which fixes its
 * obj keyword and the references other dictionaries take from it. write records the byte position
 * where the object starts, for the cross-reference table, then writes the dictionary between << >>
 * and, when a buffer or a file is set, the stream inside the stream frame's keywords.
 */
package com.galdatec.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A numbered indirect object: its dictionary and, optionally, a stream held in memory or read
 * from a file when the object is written. The dictionary entries come without the << >>.
 */
public class PdfObject extends ObjectBase
{
	private int number = 0;
	private int generation = 0;
	private long offset = 0;
	private PdfBuffer dictionary;
	private PdfBuffer stream;
	private String streamFile;

	void setNumber(int number)
	{
		this.number = number;
		setStartKeyword(number + " " + generation + " obj", false, true);
		setEndKeyword("endobj", false, true);
	}

	public int getNumber()
	{
		return number;
	}

	public int getGeneration()
	{
		return generation;
	}

	public long getOffset()
	{
		return offset;
	}

	public PdfBuffer getReference()
		throws UnsupportedEncodingException
	{
		// Built from the current number, so a reference taken before the object is added reads 0 0
		// R.
		return new PdfBuffer(number + " " + generation + " R");
	}

	public void setBody(PdfBuffer entries)
	{
		dictionary = entries;
	}

	public void setDictionary(PdfBuffer entries)
	{
		dictionary = entries;
	}

	/**
	 * The buffer is read when the object is written, so later appends to it are included.
	 */
	public void setStream(PdfBuffer data)
	{
		stream = data;
	}

	public void setStreamFile(String path)
	{
		streamFile = path;
	}

	void write(CountingWriter writer)
		throws IOException
	{
		// Taken before anything is written, so getOffset stays 0 until write runs and then gives
		// the object's first byte.
		offset = writer.getPosition();
		writeStart(writer);
		writer.write("<<\n");
		if (dictionary != null)
		{
			writer.write(dictionary.toByteArray());
		}
		writer.write(">>\n");
		// When both are set, the buffer is written and the file is ignored.
		if (stream != null || streamFile != null)
		{
			StreamObject frame = new StreamObject();
			frame.writeStart(writer);
			if (stream != null)
			{
				writer.write(stream.toByteArray());
			}
			else
			{
				InputStream input = new FileInputStream(streamFile);
				byte[] buffer = new byte[8192];
				int length;
				// The file is copied in 8192-byte pieces, so it never has to fit in memory.
				while ((length = input.read(buffer)) > 0)
				{
					writer.write(buffer, 0, length);
				}
				input.close();
			}
			// The line break before endstream is not part of /Length.
			writer.write("\n");
			frame.writeEnd(writer);
		}
		writeEnd(writer);
	}
}
