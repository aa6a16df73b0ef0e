/*
 * Object whose body is framed by the stream and endstream keywords.
 */
package com.galdatec.pdf;

public class StreamObject extends ObjectBase
{
	public StreamObject()
	{
		setStartKeyword("stream", false, true);
		setEndKeyword("endstream", false, true);
	}
}
