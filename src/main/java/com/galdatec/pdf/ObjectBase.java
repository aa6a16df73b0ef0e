/*
 * Frames a part of the file with a start and an end keyword. Both are empty and all breaks are
 * false until set, so writeStart and writeEnd write nothing before the setters are called. Each
 * keyword is built with its optional breaks and sent in one write to the CountingWriter. For
 * example, setStartKeyword("obj", false, true) makes writeStart write "obj\n".
 */
package com.galdatec.pdf;

import java.io.IOException;

/**
 * A part of the file framed by a start and an end keyword, each with an optional line break
 * before and after it.
 */
public class ObjectBase
{
	private String startKeyword = "";
	private String endKeyword = "";
	private boolean breakBeforeStart, breakAfterStart, breakBeforeEnd, breakAfterEnd;

	public ObjectBase()
	{
	}

	protected void setStartKeyword(String keyword, boolean breakBefore, boolean breakAfter)
	{
		startKeyword = keyword;
		breakBeforeStart = breakBefore;
		breakAfterStart = breakAfter;
	}

	protected void setEndKeyword(String keyword, boolean breakBefore, boolean breakAfter)
	{
		endKeyword = keyword;
		breakBeforeEnd = breakBefore;
		breakAfterEnd = breakAfter;
	}

	void writeStart(CountingWriter writer)
		throws IOException
	{
		writer.write((breakBeforeStart ? "\n" : "") + startKeyword + (breakAfterStart ? "\n" : ""));
	}

	void writeEnd(CountingWriter writer)
		throws IOException
	{
		writer.write((breakBeforeEnd ? "\n" : "") + endKeyword + (breakAfterEnd ? "\n" : ""));
	}
}
