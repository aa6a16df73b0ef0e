package com.galdatec.pdf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The content stream of one page and the images it draws.
 */
public class PageContent
{
	private PdfObject object = new PdfObject();
	private ContentStream content = new ContentStream();
	private ArrayList<PdfImage> images = new ArrayList<PdfImage>();

	PageContent()
		throws UnsupportedEncodingException
	{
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
		content.appendString("q\n" + matrix + " " + x + " " + y + " cm\n" + w + " 0 0 " + h + " 0 0 cm\n"
				+ image.getName() + " Do\nQ\n");
		updateLength();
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
		object.setDictionary(new PdfBuffer(" /Length " + content.size() + "\n"));
	}
}
