/*
 * Helpers for base file names and for a random hex identifier.
 */
package com.galdatec.pdf;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PdfUtils
{
	/**
	 * "/a/b/page.jpg" gives "page".
	 */
	public static String getBaseName(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names that start with a dot whole: ".hidden" stays ".hidden", and
		// "a.b.jpg" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The file identifier: the hex MD5 of the time and a random number.
	 */
	public static String createId()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(System.nanoTime() + ":" + Math.random()).getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				// 16 digest bytes give 32 upper-case hex digits.
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Without MD5, the current time in hex is used instead.
			return Long.toHexString(System.currentTimeMillis());
		}
	}
}
