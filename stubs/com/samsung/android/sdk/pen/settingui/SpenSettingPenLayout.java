/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;


/** The pen settings panel; it keeps the settings it is given. */
public class SpenSettingPenLayout extends FrameLayout {
    private SpenSettingPenInfo info = new SpenSettingPenInfo();

    public SpenSettingPenLayout(Context context, String path, RelativeLayout parent) {
        super(context);
        // Only a label shows; the SDK panel picks pen, colour and size.
        TextView label = new TextView(context);
        label.setText("Pen");
        addView(label);
        setVisibility(GONE);
    }

    public void setCanvasView(SpenSurfaceView view) {
    }

    public void setInfo(SpenSettingPenInfo info) {
        this.info = info;
    }

    public SpenSettingPenInfo getInfo() {
        return info;
    }

    public void setViewMode(int mode) {
    }
}
