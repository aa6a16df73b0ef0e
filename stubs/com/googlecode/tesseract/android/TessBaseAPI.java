/*
 * Stand-in for Tesseract on Android (tess-two's native libraries load on no JVM here).
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

public class TessBaseAPI {
    public static final class PageIteratorLevel {
        public static final int RIL_WORD = 3;
    }

    public boolean init(String dataPath, String language) {
        return false;
    }

    public void setImage(Bitmap bitmap) {
    }

    public void recognize(int[] state) {
    }

    public String getUTF8Text() {
        return "";
    }

    public String getHOCRText(int page) {
        return "";
    }

    public ResultIterator getResultIterator() {
        return null;
    }

    public void end() {
    }
}
