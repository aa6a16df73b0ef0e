/*
 * Base image resource holding size, resource name and label, turned into an image XObject
 * registered with its document. The static fields give the BitsPerComponent, Interpolate and
 * ColorSpace entries for every image written afterwards. createImageObject must run before
 * getReference, which reads imageObject.
 */
package com.galdatec.pdf;

import java.io.UnsupportedEncodingException;

public class PdfImage
{
	public static boolean interpolate = false;
	public static int bitsPerComponent = 8;
	public static String colorSpace = "/DeviceRGB";
	public static int initialIndex = 0;
	public static String encoding = "ISO-8859-1";

	/**
	 * Static, so numbering runs across all images and documents in the process.
	 */
	protected static int imageCounter = 0;
	protected  PdfDocument document;
	protected PdfObject imageObject;
	private PdfBuffer data;
	private int pendingLength = 0;

	/**
	 * Stay -1 until a subclass sets them, as JpegImage does from the file bounds.
	 */
	protected int width = -1;
	protected int height = -1;
	protected String name = "";
	protected String label = "";
	
	public void createImageObject() 
		throws UnsupportedEncodingException
	{
		imageObject = document.nextObject();
		document.addObject(imageObject);
		PdfBuffer dictionary = new PdfBuffer(
				  " /Type /XObject\n"
				+ " /Subtype /Image\n"
				+ " /Filter /FlateDecode\n" 
				+ " /Width " + width + "\n"
				+ " /Height " + height + "\n"
				+ " /BitsPerComponent " + Integer.toString(bitsPerComponent) + "\n"
				+ " /Interpolate " + Boolean.toString(interpolate) + "\n"
				+ " /ColorSpace " + colorSpace + "\n"
				+ " /Length " + data.size() + "\n"
				);
		imageObject.setDictionary(dictionary);
		imageObject.setStream(data);		
	}
	
	public PdfBuffer getReference()
		throws UnsupportedEncodingException
	{
		PdfBuffer buffer  = new PdfBuffer();
		// Yields the name, a space, then the image object's reference bytes.
		buffer.appendString(name + " ");
		buffer.appendBuffer(imageObject.getReference());
		return buffer;
	}

	public String getName()
	{
		return name;
	}
	
	public String getLabel()
	{
		return label;
	}

	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
}
