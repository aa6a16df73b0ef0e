/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {
    public float size = 30;
}
