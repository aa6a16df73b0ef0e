/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;

public class SpenNoteDoc {
    private final int width;
    private final int height;

    public SpenNoteDoc(Context context, int width, int height) throws IOException {
        if (width <= 0 || height <= 0)
            throw new IOException("Empty page size");
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public SpenPageDoc appendPage() {
        return new SpenPageDoc(width, height);
    }

    /** Its pages belong to the surfaces that show them; nothing else is held. */
    public void close() throws IOException {
    }
}
