/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. The SDK
 * initialises only on a device whose maker is Samsung, and there it reports a pen.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
    public static final int DEVICE_PEN = 0;

    private boolean initialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung"))
            throw new SsdkUnsupportedException("Not a Samsung device", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        // Every initialised instance reports a pen; the SDK checks the device for one.
        return initialized && feature == DEVICE_PEN;
    }
}
