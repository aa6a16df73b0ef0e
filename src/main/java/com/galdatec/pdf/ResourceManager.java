/*
 * Collects cross-reference lines in the order addEntry is called and writes them after the free
 * entry 0, so entries must come in ascending object order from 1.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.util.Locale;

/**
 * The cross-reference table: where each object starts, one 20-byte line each.
 */
public class ResourceManager
{
	private int entries = 1;
	private StringBuilder lines = new StringBuilder();

	public void setEntryCount(int entries)
	{
		this.entries = entries;
	}

	public void addEntry(int number, int generation, long offset)
	{
		// Offset 15 and generation 0 give "0000000015 00000 n" plus CR LF, 20 bytes.
		lines.append(String.format(Locale.US, "%010d %05d n\r\n", offset, generation));
	}

	void write(CountingWriter writer)
		throws IOException
	{
		writer.write("xref\n0 " + entries + "\n0000000000 65535 f\r\n" + lines);
	}
}
