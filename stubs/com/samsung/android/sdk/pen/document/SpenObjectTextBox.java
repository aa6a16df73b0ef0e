/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

public class SpenObjectTextBox {
    private final RectF rect = new RectF();

    public void setRect(RectF rect, boolean regionOnly) {
        this.rect.set(rect);
    }

    public RectF getRect() {
        return rect;
    }
}
