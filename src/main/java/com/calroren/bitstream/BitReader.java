package com.calroren.bitstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bit sequences of up to 64 bits from a byte based stream.
 */
public class BitReader
{
	private InputStream input;
	private StreamWindow window = new StreamWindow();
	
	/** Absolute position within the underlying {@link InputStream} */
	protected long position;
	
	/** Position of next bit to read */
	protected int bitOffset;
	
	/**
	 * seek rejects any position below this value.
	 */
	protected long flushedPos = 0;
	
	/**
	 * Initializes a {@link BitReader} instance to read a stream from the beginning.
	 * 
	 * @param stream
	 *      The {@link InputStream} the {@link BitReader} should read bits from
	 */
	public BitReader(InputStream stream){
		if(stream == null){
			throw new IllegalArgumentException("stream == null!");
		}
		this.input = stream;
	}
	
	/**
	 * Reads upto 64 bits into a long value starting from the current read
	 * position
	 * 
	 * @param numBits
	 *      Number of bits to be read in 
	 * @return bits read as long value
	 * @throws IOException
	 *             To signal any I/O error while reading from input stream
	 */
	public long readBits(int numBits) throws IOException {
		if (numBits < 0 || numBits > (Long.SIZE)) {
            throw new IllegalArgumentException();
        }
		long bits = 0;
	    if (numBits != 0) {
	    	// bitsLeft counts from the start of the current byte. For example, bitOffset 3 and
	    	// numBits 10 give 13, so two bytes (16 bits) are read and bitsLeft ends at -3.
	    	// newOffset is 13 & 7 = 5.
	    	int bitsLeft = numBits + bitOffset;
	        int newOffset = (numBits + bitOffset) & 0x07;
	        do{
	            int tmpBits = readByte();
	            if (tmpBits == -1) {
	                throw new EOFException();
	            }
	            bitsLeft -= Byte.SIZE;
	            // Of the last byte only the leading bits that were asked for go in (its first 5 of
	            // 8 in the example), so the value never needs more than 64 bits plus the bitOffset
	            // bits already consumed, which the shifts drop.
	            if (bitsLeft < 0)
	                bits = (bits << (Byte.SIZE + bitsLeft)) | (tmpBits >>> -bitsLeft);
	            else
	                bits = (bits << Byte.SIZE) | tmpBits;
	        }while(bitsLeft > 0);
	        // The last byte was only partly used, so seek goes back one byte to reread it. seek
	        // clears bitOffset, so newOffset must be stored after this call.
	        if(newOffset != 0){
	        	/*
	        	 * This means we have read upto one byte into the buffer which
	        	 * we do not want to consume.
	        	 */
	        	seek(position - 1);
	        }
	        bitOffset = newOffset;
	        // The mask keeps the low numBits bits, which drops the bitOffset bits already
	        // consumed.
	        bits &= (-1l >>> (Long.SIZE - numBits));
	    }
	    return bits;
	}
	
	/**
	 * Changes the reader to start reading from the specified absolute position.
	 * Bit offset is automatically set to zero
	 * 
	 * @param pos
	 *             Absolute read position
	 */
	public void seek(long pos){
		if (pos < flushedPos){
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		}
		position = pos;
		bitOffset = 0;
	}
	
	/**
	 * Returns the next byte in the stream, ignoring any incomplete bit sequences
	 * 
	 * @return next byte
	 * @throws IOException
	 *             To signal any I/O error while reading from input stream
	 */
	public int readByte() throws IOException {
		// A byte read ignores any partial bit position and always takes the next whole byte.
		bitOffset = 0;
		if (window.readUpTo(input, position + 1) >= position + 1) {
            return window.byteAt(position++);
        }else
        	return -1;
	}
	
}
