/*
 * Keeps one page per PageContent created, in creation order, and builds the page dictionaries and
 * the /Pages node that lists them. endPage numbers a page for each new content through the
 * document and rebuilds every dictionary from the current state, so it can run again after more
 * drawing. References are written with each object's number at the time of the call, so the
 * contents and the /Pages object need their numbers before endPage runs.
 */
package com.galdatec.pdf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The page tree: the /Pages node and one /Page for each content made.
 */
public class PageLayout
{
	private PdfDocument document;
	private int width;
	private int height;
	private PdfObject pages = new PdfObject();
	private ArrayList<PageContent> contents = new ArrayList<PageContent>();
	private ArrayList<PdfObject> pageObjects = new ArrayList<PdfObject>();

	public PageLayout(PdfDocument document, int width, int height)
	{
		this.document = document;
		this.width = width;
		this.height = height;
	}

	public PdfObject getPages()
	{
		return pages;
	}

	public PageContent createContent()
		throws UnsupportedEncodingException
	{
		PageContent content = new PageContent();
		contents.add(content);
		return content;
	}

	/**
	 * Adds a /Page for each new content, then writes the page dictionaries and the tree again, so
	 * images drawn since the last call are in their pages' resources. Calling it twice adds
	 * nothing.
	 */
	public void endPage()
		throws UnsupportedEncodingException
	{
		// Only contents without a page get one, so page i always pairs with content i and existing
		// pages keep their numbers.
		while (pageObjects.size() < contents.size())
		{
			PdfObject page = new PdfObject();
			document.addObject(page);
			pageObjects.add(page);
		}
		PdfBuffer kids = new PdfBuffer();
		for (int i = 0; i < pageObjects.size(); i++)
		{
			PdfBuffer dictionary = new PdfBuffer(" /Type /Page\n /Parent ");
			dictionary.appendBuffer(pages.getReference());
			dictionary.appendString("\n /MediaBox [0 0 " + width + " " + height + "]\n /Contents ");
			dictionary.appendBuffer(contents.get(i).getObject().getReference());
			dictionary.appendString("\n /Resources << /ProcSet [/PDF /ImageC] /XObject << ");
			dictionary.appendBuffer(contents.get(i).getImageReferences());
			dictionary.appendString(">>");
			if (contents.get(i).hasText())
			{
				// F1 is declared only when addText drew something, matching the name its Tf
				// operator uses.
				dictionary.appendString(" /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >> >>");
			}
			dictionary.appendString(" >>\n");
			pageObjects.get(i).setDictionary(dictionary);
			kids.appendBuffer(pageObjects.get(i).getReference());
			kids.appendString(" ");
		}
		PdfBuffer tree = new PdfBuffer(" /Type /Pages\n /Kids [ ");
		tree.appendBuffer(kids);
		// Count is the number of pages, for example 3 once three contents have pages.
		tree.appendString("]\n /Count " + pageObjects.size() + "\n");
		pages.setDictionary(tree);
	}
}
