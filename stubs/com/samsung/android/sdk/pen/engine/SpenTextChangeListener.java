/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

public interface SpenTextChangeListener {
    void onMoreButtonDown(SpenObjectTextBox textBox);

    void onFocusChanged(boolean isFocused);

    void onChanged(SpenSettingTextInfo textInfo, int charCount);

    boolean onSelectionChanged(int start, int end);
}
