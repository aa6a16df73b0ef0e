/*
 * Opens a PDF file with PdfBox for Android and renders single pages to bitmaps scaled to fit a
 * requested box; close releases the document.
 */
package com.calroren.pdfview;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class PdfPageRenderer {

	PDDocument document;

	PDFRenderer renderer;

	public PdfPageRenderer(Activity activity, String pdfFile) throws IOException {
		// PdfBox's Android resources are set up before any document is loaded.
		PDFBoxResourceLoader.init(activity.getApplicationContext());
		this.document = PDDocument.load(new File(pdfFile));
		renderer = new PDFRenderer(document);

	}

	public int getPageCount() {
		return document == null ? 0 : document.getNumberOfPages();
	}

	public Bitmap renderPage(int width, int height, int pageNum) throws IOException {
		PDRectangle rect = document.getPage(pageNum).getCropBox();
		// Taking the smaller scale keeps the whole crop box inside width x height; for example, a
		// 612x792 page into 1080x1920 uses 1080/612, about 1.76.
		float scaleX = width / rect.getWidth();
		float scaleY = height / rect.getHeight();
		float scale = Math.min(scaleX, scaleY);
		return renderer.renderImage(pageNum, scale, ImageType.RGB);
	}

	public void close() throws IOException {
		document.close();
	}

}
