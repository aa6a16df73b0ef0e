/*
 * Plugs a painting surface into the scan screen as a feature. process sets up the shared default
 * brush from preferences, adds a PainterView over the page and can load the current page bitmap
 * into it. Undo, redo and pen-style menu actions go to the view or to a settings dialog. The view
 * calls back into updateUndoRedoIcons whenever its stroke lists change. Saving either burns the
 * strokes into the page as JPEG or writes only the strokes as PNG.
 */
package com.galdatec.painter;

import jalveno.scan.DrawActivity;
import jalveno.scan.R;
import jalveno.scan.Document;
import jalveno.scan.ScanFeature;
import jalveno.scan.Page;
import jalveno.scan.Prefs;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

public class PainterTool extends ScanFeature {

    Menu menu;

    PainterView painterView;

	@Override
	public FeatureResult attach(DrawActivity activity) {
		super.attach(activity);
		return FeatureResult.RET_OK;
	}

	@Override
	public boolean process(FrameLayout canvasPanel, RelativeLayout overlayPanel, boolean loadPage, boolean drawTools, float pageScale) {
        // Preference value 0 selects BRUSH and 1 selects MARKER; any other value keeps the type
        // already in the static default brush. The type is set before loadStyle because loadStyle
        // picks color and width by type.
        switch (Prefs.getGenBrushType(overlayPanel.getContext(), name)) {
            case 0:
                PainterView.defaultBrush.brushType = BrushSettings.BrushType.BRUSH;
                break;

            case 1:
                PainterView.defaultBrush.brushType = BrushSettings.BrushType.MARKER;
                break;
        }
        PainterView.defaultBrush.loadStyle(overlayPanel.getContext(), name);

		painterView = new PainterView(overlayPanel.getContext());
        // Linking the parent lets the view refresh the undo and redo icons when strokes change.
        painterView.setParent(this);
		overlayPanel.addView(painterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if (loadPage) {
            Document document = Document.getInstance();
            Page scanPage = document.getPage(Document.getCurrentPage());
            Bitmap bitmap = scanPage.loadPageBitmap(overlayPanel.getContext(), false);
			painterView.setImageBitmap(bitmap);
		}
		return true;

	}

	/**
	 * Called when a menu option is selected.
	 * @param itemId - Identifier of the menu item (see menus/xxx.xml).
	 * @return Return true if the option was processed by this method.
	 */
	@Override
	public boolean onOptionSelected(int itemId) {
		switch (itemId) {
			case R.id.menu_undo:
				painterView.undo();
				return true;
			case R.id.menu_redo:
				painterView.redo();
				return true;
			case R.id.menu_pen_style:
				showPenStyleDialog();
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean writePageTo(String tmpFileName) {
        // This JPEG path draws the strokes onto the page bitmap itself, whereas writeTo saves only
        // the strokes on a transparent PNG.
        return painterView.saveAsJpeg(tmpFileName);
	}

    @Override
    public boolean writeTo(FileOutputStream out) {
        return painterView.saveAsPng(out);
    }

    @Override
    public void saveSettings() {

    }

    private void showPenStyleDialog() {
        BrushSettingsDialog brushDialog = new BrushSettingsDialog(activity, name) {

            @Override
            public void onStop() {
                super.onStop();
            }

        };
        // The title feature is requested before show, as Dialog requires for window features.
        brushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        brushDialog.show();

    }


    @Override
    public void release() {
        painterView.clearStrokes();
    }

    /**
     * Relies on menu having been set by addMenuItems. An item missing from the menu is skipped,
     * and an action that is not available gets the empty drawable as its icon.
     */
    public void updateUndoRedoIcons() {
        MenuItem item;
        if ((item = menu.findItem(R.id.menu_undo)) != null)
            item.setIcon(painterView.canUndo() ? R.drawable.undo : R.drawable.empty);
        if ((item = menu.findItem(R.id.menu_redo)) != null)
            item.setIcon(painterView.canRedo() ? R.drawable.redo : R.drawable.empty);
    }

    @Override
    public int getActionBarMenuId() {
        return R.menu.draw_general;
    }

    @Override
    public void addMenuItems(Menu m) {
        menu = m;
        updateUndoRedoIcons();
    }

}
