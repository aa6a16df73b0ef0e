/*
 * Builds one page's content stream: addImage and addText append operators to a buffer that the
 * page object holds as its stream, and each append rewrites /Length to the buffer's new size. The
 * images drawn and whether text was drawn are kept for PageLayout, which turns them into the
 * page's /XObject and /Font resources.
 */
package com.galdatec.pdf;

import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The content stream of one page and the images it draws.
 */
public class PageContent
{
	private PdfObject object = new PdfObject();
	private ContentStream content = new ContentStream();
	private ArrayList<PdfImage> images = new ArrayList<PdfImage>();
	private boolean hasText = false;

	PageContent()
		throws UnsupportedEncodingException
	{
		// The object keeps the buffer itself, so everything appended later is written with it;
		// setting the length now gives a page with nothing drawn a /Length too.
		object.setStream(content.getBuffer());
		updateLength();
	}

	public PdfObject getObject()
	{
		return object;
	}

	/**
	 * Draws the image into the rectangle x, y, w, h; matrix gives the first four numbers of the
	 * placing transform.
	 */
	public void addImage(int x, int y, int w, int h, PdfImage image, String matrix)
		throws UnsupportedEncodingException
	{
		image.createImageObject();
		images.add(image);
		// q and Q keep both cm transforms from reaching later drawing; the second cm stretches the
		// unit square an image fills to w by h. For x 10, y 20, w 100, h 50 and matrix "1 0 0 1"
		// this writes 1 0 0 1 10 20 cm, then 100 0 0 50 0 0 cm.
		content.appendString("q\n" + matrix + " " + x + " " + y + " cm\n" + w + " 0 0 " + h + " 0 0 cm\n"
				+ image.getName() + " Do\nQ\n");
		updateLength();
	}

	/**
	 * Invisible text (rendering mode 3) in the box x, y, w, h: the font is as high as the box and
	 * stretched to its width, from Helvetica's widths of the letters (as the page's WinAnsi font
	 * shows the written bytes).
	 */
	public void addText(float x, float y, float w, float h, String text)
		throws IOException
	{
		// Returning here avoids dividing by h and leaves the page without a font when nothing is
		// written.
		if (text.length() == 0 || h <= 0)
		{
			return;
		}
		hasText = true;
		float width = 0;
		for (byte code : text.getBytes(PdfWriter.encoding))
		{
			// Widths are given per 1000 units of font size, so the sum is the text's width at size
			// 1.
			width += PDType1Font.HELVETICA.getWidth(code & 0xff) / 1000;
		}
		// Tz is a percentage: if the widths add up to 2.5, h is 10 and w is 50, the natural width
		// is 25 and the stretch is 200. A zero sum keeps 100 instead of dividing by zero.
		float stretch = width > 0 ? 100 * w / (h * width) : 100;
		content.appendString(String.format(Locale.US, "BT\n3 Tr\n/F1 %.2f Tf\n%.2f Tz\n%.2f %.2f Td\n(", h, stretch, x, y));
		// Backslashes are escaped first; doing it after the brackets would double the backslashes
		// just added before them.
		content.appendString(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"));
		content.appendString(") Tj\nET\n");
		updateLength();
	}

	boolean hasText()
	{
		return hasText;
	}

	/**
	 * The entries of the page's /XObject dictionary.
	 */
	PdfBuffer getImageReferences()
		throws UnsupportedEncodingException
	{
		PdfBuffer references = new PdfBuffer();
		for (PdfImage image : images)
		{
			references.appendBuffer(image.getReference());
			references.appendString(" ");
		}
		return references;
	}

	private void updateLength()
		throws UnsupportedEncodingException
	{
		// Runs after every append, so /Length always equals the buffer's size when the object is
		// written.
		object.setDictionary(new PdfBuffer(" /Length " + content.size() + "\n"));
	}
}
