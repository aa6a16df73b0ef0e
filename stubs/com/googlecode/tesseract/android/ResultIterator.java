/*
 * Stand-in for tess-two's result iterator: hands on to the machine's Tesseract through tess4j.
 */
package com.googlecode.tesseract.android;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.nio.IntBuffer;

public class ResultIterator {
    private final ITessAPI.TessResultIterator iterator;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        this.iterator = iterator;
    }

    public void begin() {
        TessAPI1.TessPageIteratorBegin(TessAPI1.TessResultIteratorGetPageIterator(iterator));
    }

    public boolean next(int level) {
        return TessAPI1.TessResultIteratorNext(iterator, level) != 0;
    }

    public String getUTF8Text(int level) {
        return TessBaseAPI.text(TessAPI1.TessResultIteratorGetUTF8Text(iterator, level));
    }

    /** left, top, right, bottom */
    public int[] getBoundingBox(int level) {
        IntBuffer[] box = {IntBuffer.allocate(1), IntBuffer.allocate(1), IntBuffer.allocate(1), IntBuffer.allocate(1)};
        TessAPI1.TessPageIteratorBoundingBox(TessAPI1.TessResultIteratorGetPageIterator(iterator), level, box[0], box[1], box[2], box[3]);
        return new int[]{box[0].get(0), box[1].get(0), box[2].get(0), box[3].get(0)};
    }

    public float confidence(int level) {
        return TessAPI1.TessResultIteratorConfidence(iterator, level);
    }
}
