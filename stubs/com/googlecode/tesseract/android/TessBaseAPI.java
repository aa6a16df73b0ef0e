/*
 * Stand-in for Tesseract on Android (tess-two, whose native libraries load on no JVM here): the
 * called members hand on to the machine's Tesseract through tess4j's C-API binding. As in
 * tess-two, the data path is the folder that holds tessdata/.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.nio.ByteBuffer;

public class TessBaseAPI {
    public static final class PageIteratorLevel {
        public static final int RIL_WORD = 3;
    }

    private ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();

    /** As in tess-two, a missing tessdata folder or language data file throws IllegalArgumentException. */
    public boolean init(String dataPath, String language) {
        java.io.File tessdata = new java.io.File(dataPath, "tessdata");
        if (!tessdata.isDirectory())
            throw new IllegalArgumentException("no tessdata folder in " + dataPath);
        for (String code : language.split("\\+")) {
            java.io.File data = new java.io.File(tessdata, code + ".traineddata");
            if (!code.startsWith("~") && !data.exists())
                throw new IllegalArgumentException("no language data " + data);
        }
        return TessAPI1.TessBaseAPIInit3(handle, dataPath + "/tessdata", language) == 0;
    }

    /** The page goes in as 8-bit gray. */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer gray = ByteBuffer.allocateDirect(pixels.length);
        for (int pixel : pixels)
            gray.put((byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000));
        gray.flip();
        TessAPI1.TessBaseAPISetImage(handle, gray, width, height, 1, width);
    }

    /**
     * Recognizes the page. A non-zero state[1] stops it; a failure sets state[1] to -1.
     */
    public void recognize(final int[] state) {
        ITessAPI.ETEXT_DESC monitor = new ITessAPI.ETEXT_DESC();
        monitor.cancel = new ITessAPI.CANCEL_FUNC() {
            public boolean invoke(Pointer cancelThis, int words) {
                return state[1] != 0;
            }
        };
        if (TessAPI1.TessBaseAPIRecognize(handle, monitor) != 0 && state[1] == 0)
            state[1] = -1;
    }

    public String getUTF8Text() {
        // The text comes back untrimmed, trailing line breaks included; tess-two trims it.
        return text(TessAPI1.TessBaseAPIGetUTF8Text(handle));
    }

    public String getHOCRText(int page) {
        return text(TessAPI1.TessBaseAPIGetHOCRText(handle, page));
    }

    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator iterator = TessAPI1.TessBaseAPIGetIterator(handle);
        return iterator == null ? null : new ResultIterator(iterator);
    }

    public void end() {
        TessAPI1.TessBaseAPIEnd(handle);
        TessAPI1.TessBaseAPIDelete(handle);
    }

    static String text(Pointer pointer) {
        if (pointer == null)
            return "";
        String text = pointer.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(pointer);
        return text;
    }
}
