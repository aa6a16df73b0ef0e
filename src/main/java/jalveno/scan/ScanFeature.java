/*
 * Base for the drawing tools that DrawActivity hosts. attach() is the only place that sets the
 * protected activity field, so it has to run before anything that uses it. The base version always
 * reports RET_OK; a subclass can report that its tool is unavailable or needs installing instead.
 * The three menu-id methods all fall back to one general menu, so a tool overrides only as many as
 * it needs.
 */
package jalveno.scan;

import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

/**
 * A drawing tool that DrawActivity hosts (the S Pen tool or the painter). Its settings are kept
 * under name, a suffix of the preference keys.
 */
public abstract class ScanFeature {
    /**
     * Possible outcomes of attach(); this base class only ever returns RET_OK.
     */
    public enum FeatureResult {RET_OK, RET_NOTAVAILABLE, RET_NEEDINSTALL}

    /**
     * Null until attach() has run.
     */
    protected DrawActivity activity;
    protected String name = "";

    /**
     * A subclass that overrides this still has to set activity, since nothing else here does.
     */
    public FeatureResult attach(DrawActivity activity) {
        this.activity = activity;
        return FeatureResult.RET_OK;
    }

    /**
     * Puts the tool's panels into docPanel and its drawing surface into canvasPanel, on the
     * current page when loadPage is set (shown at fitScale), else on a blank sheet.
     */
    public abstract boolean process(FrameLayout docPanel, RelativeLayout canvasPanel, boolean loadPage, boolean enableText, float fitScale);

    public abstract boolean onOptionSelected(int itemId);

    /** Writes the page with the drawing as a JPEG file. */
    public abstract boolean writePageTo(String path);

    /** Writes only the drawing, as a PNG. */
    public abstract boolean writeTo(FileOutputStream out);

    /** Leaving the tool: it keeps its settings. */
    public abstract void saveSettings();

    /** The tool is gone: it drops its drawing. */
    public abstract void release();

    /**
     * Adds nothing by default.
     */
    public void addMenuItems(Menu menu) {
    }

    /** Menu of the action bar. */
    public int getActionBarMenuId() {
        return R.menu.draw_general;
    }

    /** The whole menu, where there is no split toolbar. */
    public int getFullMenuId() {
        // Falls back to the action bar menu, so overriding getActionBarMenuId() alone changes this
        // menu too.
        return getActionBarMenuId();
    }

    /** Menu of the split toolbar. */
    public int getToolbarMenuId() {
        // Also falls back to the action bar menu, like getFullMenuId().
        return getActionBarMenuId();
    }
}
