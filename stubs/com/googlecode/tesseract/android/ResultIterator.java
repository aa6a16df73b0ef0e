/*
 * Stand-in for Tesseract on Android (tess-two's native libraries load on no JVM here).
 */
package com.googlecode.tesseract.android;

public class ResultIterator {
    public void begin() {
    }

    public boolean next(int level) {
        return false;
    }

    public String getUTF8Text(int level) {
        return "";
    }

    public int[] getBoundingBox(int level) {
        return new int[4];
    }

    public float confidence(int level) {
        return 0;
    }
}
