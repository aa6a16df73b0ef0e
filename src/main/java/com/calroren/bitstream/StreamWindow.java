/*
 * Keeps the bytes read from a stream in an array that doubles when full, so earlier positions can
 * be read again. readUpTo fills it on demand and byteAt reads only from what is held, so a caller
 * reads up to a position before asking for it.
 */
package com.calroren.bitstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The bytes of a stream read so far, kept so that a reader can go back to them.
 */
class StreamWindow {
	private byte[] data = new byte[4096];
	private long length = 0;

	/**
	 * Reads until pos bytes are held or the stream ends; returns how many are held.
	 */
	long readUpTo(InputStream input, long pos) throws IOException {
		while (length < pos) {
			if (length == data.length)
				data = Arrays.copyOf(data, data.length * 2);
			// Asks for no more than the free room and no more than the bytes still wanted, so a
			// single call never reads past pos.
			int read = input.read(data, (int) length, (int) Math.min(data.length - length, pos - length));
			if (read < 0)
				break;
			length += read;
		}
		return length;
	}

	/** The byte at pos, 0 to 255. */
	int byteAt(long pos) {
		return data[(int) pos] & 0xFF;
	}
}
