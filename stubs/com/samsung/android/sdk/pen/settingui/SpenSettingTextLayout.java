/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import java.util.HashMap;

/** The text settings panel; it keeps the settings it is given. */
public class SpenSettingTextLayout extends FrameLayout {
    private SpenSettingTextInfo info = new SpenSettingTextInfo();

    public SpenSettingTextLayout(Context context, String path, HashMap<String, String> fonts, RelativeLayout parent) {
        super(context);
        // The fonts are ignored and only a label shows; the SDK panel offers fonts, colour and
        // size.
        TextView label = new TextView(context);
        label.setText("Text");
        addView(label);
        setVisibility(GONE);
    }

    public void setCanvasView(SpenSurfaceView view) {
    }

    public void setInfo(SpenSettingTextInfo info) {
        this.info = info;
    }

    public SpenSettingTextInfo getInfo() {
        return info;
    }

    public void setViewMode(int mode) {
    }
}
