/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Button;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;


/** The eraser settings panel: it keeps the settings it is given and clears the page. */
public class SpenSettingEraserLayout extends FrameLayout {
    private SpenSettingEraserInfo info = new SpenSettingEraserInfo();

    public interface EventListener {
        void onClearAll();
    }

    private EventListener listener;

    public void setEraserListener(EventListener listener) {
        this.listener = listener;
    }

    public SpenSettingEraserLayout(Context context, String path, RelativeLayout parent) {
        super(context);
        // Only a Clear all button is shown; the SDK panel also sets the eraser size.
        Button clearAll = new Button(context);
        clearAll.setText("Clear all");
        clearAll.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View view) {
                if (listener != null)
                    listener.onClearAll();
            }
        });
        addView(clearAll);
        setVisibility(GONE);
    }

    /**
     * Ignored; the SDK's panel applies its settings to this surface.
     */
    public void setCanvasView(SpenSurfaceView view) {
    }

    public void setInfo(SpenSettingEraserInfo info) {
        this.info = info;
    }

    public SpenSettingEraserInfo getInfo() {
        return info;
    }

    public void setViewMode(int mode) {
    }
}
