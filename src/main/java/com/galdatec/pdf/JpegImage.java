/*
 * Describes a JPEG file as an image XObject whose stream is the file's bytes, marked with the
 * DCTDecode filter. The constructor reads only the image bounds, so width and height are ready for
 * layout before createImageObject registers the object with the document.
 */
package com.galdatec.pdf;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class JpegImage extends PdfImage
{
	private String filePath = null;
	
	public JpegImage(PdfDocument document, String filePath)
	{
		this.document  = document;
		this.filePath = filePath;
		label = PdfUtils.getBaseName(this.filePath);
		// Pre-increment makes the first image /img1; the counter is static, so names keep rising
		// across every document made in the process.
		name = "/img" + ++imageCounter;

		BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
		sizeOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size fields are filled and no pixels are decoded.
		BitmapFactory.decodeFile(filePath, sizeOptions);
		width = sizeOptions.outWidth;
		height = sizeOptions.outHeight;
	}

	@Override
	public void createImageObject()
		throws UnsupportedEncodingException
	{
		imageObject = document.nextObject();
		document.addObject(imageObject);
		File file = new File(filePath);
		// /Length is the file size in bytes, since setStreamFile makes the file itself the stream.
		PdfBuffer dictionary = new PdfBuffer(
				  " /Type /XObject\n"
				+ " /Subtype /Image\n"
				+ " /Filter /DCTDecode\n" 
				+ " /Width " + width + "\n"
				+ " /Height " + height + "\n"
				+ " /BitsPerComponent " + Integer.toString(bitsPerComponent) + "\n"
				+ " /Interpolate " + Boolean.toString(interpolate) + "\n"
				+ " /ColorSpace " + colorSpace + "\n"
				+ " /Length " + file.length() + "\n"
				);
		imageObject.setDictionary(dictionary);
		imageObject.setStreamFile(filePath);		
	}
}
