/*
 * Entry point for building a PDF whose pages hold scaled images and text. Construction creates the
 * document, a root object filled as the catalog pointing at the page tree, and a first content
 * that later drawing calls fill. finishPage creates and registers a new content, then calls
 * endPage on the layout; writeTo calls endPage once more before the document is written. The
 * static encoding, chosen by setLanguage, decides how every PdfBuffer string becomes bytes.
 */
package com.galdatec.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class PdfWriter
{
	/**
	 * Used until setLanguage picks another charset.
	 */
	public static String encoding = "windows-1251"; 
	
	/**
	 * Static and shared by all writers; each initialize resets it.
	 */
	public static ErrorCode errorCode = ErrorCode.ERROR_OK;
	public static String unknownLabel = "Unknown";
	
	private PdfDocument document;
	private PdfObject rootObject;
	
	private int width;
	private int height;
	private PageLayout layout;
	private PageContent content;

	public PdfWriter()
		throws UnsupportedEncodingException
	{
		// 595 x 842 points is A4 at 72 points per inch.
		initialize(595, 842);
	}

	public PdfWriter(int width, int height)
		throws UnsupportedEncodingException
	{
		initialize(width, height);
	}

	public PdfWriter(float width, float height)
		throws UnsupportedEncodingException
	{
		// Sizes in inches at 72 points each, truncated: 8.5 x 11 gives 612 x 792.
		initialize((int) (width * 72), (int) (height * 72) );
	}

	public static void setLanguage(String language)
	{
		// Case-sensitive substring match, so "rus" anywhere in the string selects windows-1251
		// while "RUS" does not.
		if (language.contains("rus") || language.contains("ukr") || language.contains("bul") || language.contains("srp"))
		{
			encoding= "windows-1251";
		}
		else
		{
			encoding = "ISO-8859-1";
		}
		// ISO-8859-1 is a standard charset on every Java platform, so the fallback always
		// succeeds.
		if (!Charset.isSupported(encoding))
		{
			encoding = "ISO-8859-1";
		}
		
	}
	
	private void initialize(int width, int height)
			throws UnsupportedEncodingException 
	{
		errorCode = ErrorCode.ERROR_OK;
		document = new PdfDocument();
		rootObject = document.nextObject();
		document.addObject(rootObject);
		this.width = width;
		this.height = height;
		layout = new PageLayout(document, this.width, this.height);
		document.addObject(layout.getPages());
		// writeCatalog reads the page tree reference, so it must follow the PageLayout creation.
		writeCatalog();
		finishPage();
	}

	private void writeCatalog()
		throws UnsupportedEncodingException
	{
		PdfBuffer dictionary = new PdfBuffer();
		dictionary.appendString("  /Type /Catalog\n  /Pages ");
		dictionary.appendBuffer(layout.getPages().getReference());
		dictionary.appendString("\n");
		rootObject.setBody(dictionary);
	}
	
	public void finishPage()
		throws UnsupportedEncodingException
	{
		content = layout.createContent();
		document.addObject(content.getObject());
		layout.endPage();
	}

	/**
	 * Scales the image to fit the page keeping its aspect ratio and centres it; box needs at least
	 * 4 slots and receives x, y, width, height. E.g. page 595x842, image 1000x500: factor 0.595,
	 * size 595x297, origin (0, 272).
	 */
	public void computeFit(int imageWidth, int imageHeight, int[] box)
	{
		float factor;
		float imageAspectRatio = (float) (imageHeight) / (float) (imageWidth);
		float pageAspectRatio = (float) (height) / (float) (width);
		// An image relatively wider than the page is fitted to the page width, otherwise to its
		// height.
		if (imageAspectRatio < pageAspectRatio)
		{
			factor = (float) (width) / (float) (imageWidth);
		}
		else
		{
			factor = (float) (height) / (float) (imageHeight);
		}
		int  showWidth = (int) (imageWidth * factor);
		int  showHeight = (int) (imageHeight * factor);
		// Integer division rounds an odd leftover down: 842 - 297 = 545 gives 272.
		int origin_x = (width - showWidth) / 2;
		int origin_y = (height - showHeight) / 2;
		box[0] = origin_x;
		box[1] = origin_y;
		box[2] = showWidth;
		box[3] = showHeight;
	}
	
	public void drawImage(String fileName)
		throws UnsupportedEncodingException
	{
		JpegImage image = new JpegImage(document, fileName);
		
		int[] box = new int[4];
		computeFit(image.getWidth(), image.getHeight(), box);
		
		int showWidth = box[2];
		int showHeight = box[3];
		int origin_x = box[0];
		int origin_y = box[1];
		// Uses the content made by the last finishPage, so the image lands on the current page.
		content.addImage(origin_x, origin_y, showWidth, showHeight, image, "1 0 0 1");
	}

	/**
	 * Text on the current page, in the box x, y, w, h (points from the lower left corner).
	 */
	public void drawText(float x, float y, float w, float h, String text)
		throws IOException
	{
		content.addText(x, y, w, h, text);
	}

	enum ErrorCode
	{
		ERROR_OK, ERROR_SD, ERROR_MEMORY, ERROR_UNKNOWN
	};

	public boolean writeTo(OutputStream output)
		throws IOException
	{
		// The last page is ended here before the document writes its objects and tables.
		layout.endPage();
		return document.write(output);
	}

}
