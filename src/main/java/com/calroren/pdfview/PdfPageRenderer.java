package com.calroren.pdfview;

import android.app.Activity;
import android.graphics.Bitmap;

import com.calroren.pdfbox.g.c_2;
import com.calroren.pdfbox.pdmodel.a.g;
import com.calroren.pdfbox.pdmodel.b_2;

import java.io.File;
import java.io.IOException;

public class PdfPageRenderer {

	b_2 document;

	c_2 renderer;

	public PdfPageRenderer(Activity activity, String pdfFile) throws IOException {
		this.document = b_2.a(new File(pdfFile));
		renderer = new c_2(document);

	}

	public int getPageCount() {
		// Reports zero pages when no document is held.
		return document == null ? 0 : document.g();
	}

	public Bitmap renderPage(int width, int height, int pageNum) throws IOException {
		g rect = document.a(pageNum).g();
		// An int divided by a float gives a float scale. The smaller ratio is used for both axes:
		// 1000 / 500 = 2 and 1000 / 800 = 1.25 give 1.25.
		float scaleX = width / rect.g();
		float scaleY = height / rect.h();
		float scale = Math.min(scaleX, scaleY);
		return renderer.a(pageNum, scale, Bitmap.Config.ARGB_8888);
	}

	public void close() throws IOException {
		document.close();
	}

}
