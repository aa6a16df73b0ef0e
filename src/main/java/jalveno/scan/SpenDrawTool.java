/*
 * Hosts an S Pen drawing feature on a surface laid over the current scanned page, with pen, eraser
 * and optional text tools. attach checks the user preference, the device and the pen SDK, and
 * process then builds the setting panels, the surface and a one-page note document sized to the
 * page image or to a square of the screen. It restores saved tool settings and wires listeners.
 * Menu commands switch which action the active input tool performs. The history listener keeps
 * canUndo and canRedo current for addMenuItems, and the write methods export the surface as a JPEG
 * page or a PNG of the drawn objects.
 */
package jalveno.scan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTextChangeListener;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A ScanFeature is only usable after attach returned RET_OK and process has built surfaceView,
 * pageDoc and the setting layouts, since most methods below dereference them without checks.
 */
public class SpenDrawTool extends ScanFeature {
	
	// Samsung models on which the S Pen is not used
	static String UNSUPPORTED_MODELS[] = { "GT-S5310" };
	
	/**
	 * Created in process and closed in release together with noteDoc.
	 */
	protected SpenSurfaceView surfaceView;
	protected SpenSettingEraserLayout eraserLayout;
	protected SpenNoteDoc noteDoc;
	/**
	 * The only page of noteDoc, appended in process, which holds every stroke and text box and the
	 * undo history.
	 */
	protected SpenPageDoc pageDoc;
	
	private SpenSettingTextLayout textLayout;
	protected SpenSettingPenLayout penLayout;
	
	/**
	 * Set in attach from whether the device reports pen hardware; false means only finger input is
	 * offered and the menu_spen item is removed.
	 */
	protected boolean spenFeatureEnabled;
	/**
	 * Input tool type, TOOL_SPEN or TOOL_FINGER, whose action the menu commands change; the touch
	 * listener only reacts to events from this tool type.
	 */
	protected int toolTypeAction = SpenSurfaceView.TOOL_SPEN;
	
	/**
	 * Copied from process; textLayout is created only when this is true, so every use of
	 * textLayout is guarded by it.
	 */
	private boolean textToolEnabled;
	/**
	 * canUndo and canRedo mirror the last history callbacks and are read by addMenuItems to choose
	 * the undo and redo icons.
	 */
	private boolean canUndo = false;
	private boolean canRedo = false;
	/**
	 * Set only when enlarging into the document with a current page, to the possibly downscaled
	 * image path that becomes the page background.
	 */
	private String backgroundImagePath;
	
	//===================================================================================================================
	// Constructors & initialization
	
	static boolean isSpenSupported(Context context) {		
		// Below API 14 the feature is refused before any build or system property is read.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return false;

		String model = android.os.Build.MODEL;
		// Only devices whose manufacturer string contains "samsung" can pass; any other maker
		// falls through to false.
		boolean spenHardwareSupported = android.os.Build.MANUFACTURER.toLowerCase().contains("samsung");
		
		if (spenHardwareSupported) {
			// A model in UNSUPPORTED_MODELS, compared ignoring case, is refused even on a matching
			// maker.
			for (String s : UNSUPPORTED_MODELS)
				if (model.equalsIgnoreCase(s))
					return false;
			
			// The first three letters of os.arch, lowercased, accept both "armv7l"-style ("arm")
			// and "aarch64" ("aar") processors.
			String prefix = System.getProperty("os.arch").substring(0, 3).toLowerCase();
			if (prefix.equals("arm") || prefix.equals("aar"))
				return true;
		} 
		
		// Reached for other makers and for other architectures such as "x86".
		return false;
	}
	
	@Override
	public FeatureResult attach(DrawActivity drawActivity) {
		// Both refusals return before super.attach is called, so a declined feature is never
		// attached.
		if (!Prefs.isTryUseSpen(drawActivity))
			return FeatureResult.RET_NOTAVAILABLE;

		if (!isSpenSupported(drawActivity))
			return FeatureResult.RET_NOTAVAILABLE;
		
		// Must come first, because the following steps use the inherited activity field rather
		// than the parameter.
		super.attach(drawActivity);

		// Reset so every early return leaves the feature in finger-only state.
		spenFeatureEnabled = false;
		Spen spenPackage = new Spen();
		try {
			spenPackage.initialize(activity);
			// SDK setup can succeed without pen hardware; then RET_OK is still returned and the
			// feature runs with finger input only.
			spenFeatureEnabled = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
		} catch (SsdkUnsupportedException e) {
			// Error handling
			return SpenUpgradeHelper.checkSpenSdkAndPrompt(drawActivity, e, MarketConfig.samsungMode) ?
					FeatureResult.RET_NEEDINSTALL : FeatureResult.RET_NOTAVAILABLE;
		} catch (Exception e1) {
			// Any failure other than an unsupported SDK shows a toast and reports the feature as
			// not available.
			Toast.makeText(activity, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
			return FeatureResult.RET_NOTAVAILABLE;
		}
		
		return FeatureResult.RET_OK;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean process(FrameLayout documentView, RelativeLayout canvasView,
			boolean enlargeIntoDocument, boolean enableText, float currentZoom) {
		// Stored first, because applySavedSettings and the menu code decide from this flag whether
		// textLayout exists.
		this.textToolEnabled = enableText;
		
		// Create pen setting view
		penLayout = new SpenSettingPenLayout(activity, new String(), canvasView);
		if (penLayout == null) {
			Toast.makeText(activity, "Cannot create new PenSettingView.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Create Eraser setting view
		eraserLayout = new SpenSettingEraserLayout(activity, new String(), canvasView);
		if (eraserLayout == null) {
			Toast.makeText(activity, "Cannot create new EraserSettingView.", Toast.LENGTH_SHORT).show();
			return false;
		}
				
		// Create text setting view
		if (enableText) {
			textLayout = new SpenSettingTextLayout(activity, new String(), new HashMap<String, String>(), canvasView);
			if (textLayout == null) {
				Toast.makeText(activity, "Cannot create new TextSettingView.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		// The setting panels go into documentView while the surface goes into canvasView; the
		// panels are linked to the surface only after it exists, below.
		documentView.addView(penLayout);
		documentView.addView(eraserLayout);
		if (enableText) documentView.addView(textLayout);
				
		// Create SpenSurfaceView
		surfaceView = new SpenSurfaceView(activity);
		if (surfaceView == null) {
			Toast.makeText(activity, "Cannot create new SpenSurfaceView.", Toast.LENGTH_SHORT).show();
			return false;
		}
		canvasView.addView(surfaceView);
		
		penLayout.setCanvasView(surfaceView);
		eraserLayout.setCanvasView(surfaceView);
		if (enableText)
			textLayout.setCanvasView(surfaceView);		

		// The display size decides the square note size and the initial zoom when enlarging.
		Display defDisplay = activity.getWindowManager().getDefaultDisplay();
		Rect rect = new Rect();

		// Fall back to the display size when getRectSize fails
		try {
			// If getRectSize throws, the deprecated width and height getters give the same
			// full-display rectangle.
			defDisplay.getRectSize(rect);
		} catch(Exception e) {
			rect = new Rect(0, 0, defDisplay.getWidth(), defDisplay.getHeight());
		}
		
		try {
			// When enlarging, the note is as large as the page image; for a 2000 by 1500 image on
			// a 1080-wide display at currentZoom 1.0, the zoom is 1080 * 1.0 / 2000 = 0.54, so the
			// page width fills the screen.
			if (enlargeIntoDocument) {
				int page = Document.getCurrentPage();
				// -1 means no current page, so the square fallback is used.
				if (page != -1) {
					backgroundImagePath = Document.getInstance().getPage(page).getPagePath();
					// The path may change to a smaller copy, and every later use (size,
					// background, layout listener) reads this returned path.
					backgroundImagePath = HelpNavigator.downscaleIfLarge(activity, backgroundImagePath);
					Point imgSize = HelpNavigator.getImageSize(backgroundImagePath);
					int w = imgSize.x;
					int h = imgSize.y;
					noteDoc = new SpenNoteDoc(activity, w, h); 
					// Set zoom to full screen
					int canvasWidth = noteDoc.getWidth();
					surfaceView.setZoom(0, 0, rect.width() * currentZoom / canvasWidth);
				}
				else {
					// No current page, fall back to using default dimensions
					int dim = Math.min(rect.width(), rect.height());
					// A square note whose side is the shorter display edge, for example 1080 by
					// 1080 on a 1080 by 1920 display.
					noteDoc = new SpenNoteDoc(activity, dim, dim);
				}
			} else {
				int dim = Math.min(rect.width(), rect.height());
				noteDoc = new SpenNoteDoc(activity, dim, dim);
			}
		} catch (IOException e) {
			// An IOException from creating the note document shows a toast; any other exception
			// fails silently after the stack trace.
			Toast.makeText(activity, "Cannot create new NoteDoc", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// One page with an opaque white background is the drawing target for all later calls.
		pageDoc = noteDoc.appendPage();
		pageDoc.setBackgroundColor(0xFFFFFFFF);
		surfaceView.setPageDoc(pageDoc, true);
		// Must follow setPageDoc and the layout creation, because it pushes settings into both the
		// surface and the panels.
		applySavedSettings();
		
		surfaceView.setTouchListener(touchListener);
        surfaceView.setColorPickerListener(colorPickerListener);
        
        // The history listener feeds canUndo and canRedo, which the toolbar refresh reads.
        pageDoc.setHistoryListener(historyListener);
        eraserLayout.setEraserListener(eraserListener);
        
        surfaceView.setTextChangeListener(textChangeListener);
        
        // The image is set only when enlarging produced a non-empty path; update redraws so it
        // shows at once.
        if (enlargeIntoDocument && backgroundImagePath != null && backgroundImagePath.length() != 0) {
    		pageDoc.setBackgroundImageMode(2);
        	pageDoc.setBackgroundImage(backgroundImagePath);
        	surfaceView.update();
        }
        
        this.surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View arg0, int arg1, int arg2, int arg3,
					int arg4, int arg5, int arg6, int arg7, int arg8) {
				if (backgroundImagePath != null && backgroundImagePath.length() > 0) {
					float w = surfaceView.getWidth();
					float h = surfaceView.getHeight();
					Point bitmapSize = HelpNavigator.getImageSize(backgroundImagePath);
					float zoom = Math.min((float)w / (float)bitmapSize.x, (float)h / (float)bitmapSize.y);
					if (zoom > 1) {
					}
				}
			}
		});

		// Cleared after all setup so the page starts with nothing to undo or redo.
		pageDoc.clearHistory();
		
		// With pen hardware the last saved tool type is restored; without it, finger touches draw
		// strokes.
		if (spenFeatureEnabled)
			setSpenMode(Prefs.getSpenType(activity, name)); // load latest
		else {
			toolTypeAction = SpenSurfaceView.TOOL_FINGER;
			surfaceView.setToolTypeAction(toolTypeAction, SpenSurfaceView.ACTION_STROKE);
		}
		updateToolbar();

		return false;
	}
	
	//===================================================================================================================
	// Back end callbacks

	@Override
	public int getFullMenuId() {
		return R.menu.draw;
	}
	
	@Override
	public int getActionBarMenuId() {
		return R.menu.draw_abar;
	}

	@Override
	public int getToolbarMenuId() {
		return R.menu.draw_tbar;
	}

	@Override
	public void addMenuItems(Menu menu) {
		// Each matching branch calls highlightMenuItem, which also hides all setting panels, so
		// rebuilding this menu closes any open panel.
		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_STROKE)
			highlightMenuItem(menu, R.id.menu_pen_style);

		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_ERASER)
			highlightMenuItem(menu, R.id.menu_eraser);

		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_TEXT)
			highlightMenuItem(menu, R.id.menu_text);

		// The text item is removed after highlighting when the text tool was not enabled in
		// process.
		if (!textToolEnabled)
			menu.removeItem(R.id.menu_text);

		updateUndoIcon(menu, canUndo);
		updateRedoIcon(menu, canRedo);

		updateSpenMenuItem(menu);
	}
	
	/**
	 * Guarded because listeners may fire while no activity is attached.
	 */
	private void updateToolbar() {
		if (activity != null) activity.refreshMenu();
	}
	
	//===================================================================================================================
	// Rest of the program code
	
	void applySavedSettings() {
		// Restores what saveSettings() saved, keyed by this feature's name; an empty saved pen name keeps
		// the default pen.
		SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
		// Values are read per feature name, the same keys that saveSettings writes.
		penInfo.color = Prefs.getSpenColor(activity, name);
		penInfo.size = Prefs.getSpenSize(activity, name);
		String fontName = Prefs.getSpenName(activity, name);
		if (fontName.length() > 0)
			penInfo.name = fontName;
		// Both the surface and the panel get the same info so the panel shows what the surface
		// draws with.
		surfaceView.setPenSettingInfo(penInfo);
		penLayout.setInfo(penInfo);

		// Only the eraser size is restored; other eraser fields keep their defaults.
		SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
		eraserInfo.size = Prefs.getEraserSize(activity, name);
		surfaceView.setEraserSettingInfo(eraserInfo);
		eraserLayout.setInfo(eraserInfo);
		
		if (textToolEnabled) {
			SpenSettingTextInfo textInfo = new SpenSettingTextInfo();
			textInfo.size = Prefs.getTextSize(activity, name);
			surfaceView.setTextSettingInfo(textInfo);
			textLayout.setInfo(textInfo);
		}
	}

	@Override
	public void release() {
		// The surface and the note document are released when the screen goes.
		if (surfaceView != null)
			surfaceView.close();
		// A failing close of the note document is ignored so release never throws.
		try {
			if (noteDoc != null)
				noteDoc.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void saveSettings() {
		// Settings are read from the panels, which the user edits, not from the surface.
		SpenSettingPenInfo info = penLayout.getInfo(); // save current settings
		Prefs.setSpenColor(activity, name, info.color);
		// Pen size is rounded to the nearest int, so 12.6 is stored as 13, while the eraser size
		// below is truncated, so 12.9 becomes 12.
		Prefs.setSpenSize(activity, name, (int)(info.size + .5));
		Prefs.setSpenName(activity, name, info.name);

		SpenSettingEraserInfo eraserInfo = eraserLayout.getInfo();
		Prefs.setEraserSize(activity, name, (int)eraserInfo.size);

		if (textToolEnabled) {
			SpenSettingTextInfo textInfo = textLayout.getInfo();
			Prefs.setTextSize(activity, name, (int)(textInfo.size + .5));
		}
	}

	/**
	 * Maps a screen point to page coordinates as screen / zoom + pan, with a box of the given
	 * page-unit size centred on it; at x 300, y 200, zoom 2, pan (10, 20) and size 0 the result is
	 * the point (160, 120).
	 */
	private RectF buildRectAt(float x, float y, float width, float height) {
		float panX = surfaceView.getPan().x;
		float panY = surfaceView.getPan().y;
		float currentZoom = surfaceView.getZoomRatio();
		width *= currentZoom;
		height *= currentZoom;
		RectF rect = new RectF();
		rect.set((x - width / 2) / currentZoom + panX, (y - height / 2) / currentZoom + panY,
				 panX + (width / 2 + x) / currentZoom, panY + (y + height / 2) / currentZoom);
		return rect;
	}
	
	/**
	 * Creates a text box only on lift-up from the active tool type, in text action, and only when
	 * no control such as an open text box is showing.
	 */
	private SpenTouchListener touchListener = new SpenTouchListener() {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP &&
					event.getToolType(0) == toolTypeAction) {
				if (surfaceView.getControl() == null) {
					if (surfaceView.getToolTypeAction(toolTypeAction)
						== SpenSurfaceView.ACTION_TEXT) {
						// Insert a new text box at the touch point
						SpenObjectTextBox text = new SpenObjectTextBox();
						RectF rect = buildRectAt(event.getX(), event.getY(), 0, 0);
						// Widens the point into a 200 by 50 page-unit box starting at the touch
						// point, so (160, 120) gives (160, 120, 360, 170).
						rect.right += 200;
						rect.bottom += 50;
						text.setRect(rect, true);
						pageDoc.appendObject(text);
						pageDoc.selectObject(text);
						surfaceView.update();
					}
				}
			}
			// Returning false lets the surface go on handling the event itself.
			return false;
		}
	};

	/**
	 * A colour picked from the canvas becomes the pen colour and, when the text tool exists, the
	 * text colour too.
	 */
	private SpenColorPickerListener colorPickerListener = new SpenColorPickerListener() {
		@Override
		public void onChanged(int color, int x, int y) {
		    if (penLayout != null) {
				SpenSettingPenInfo penInfo = penLayout.getInfo();
				penInfo.color = color;
				penLayout.setInfo(penInfo);
				if (textToolEnabled) { 
					SpenSettingTextInfo textInfo = textLayout.getInfo();
					textInfo.color = color; // also change text color
					textLayout.setInfo(textInfo);
				}
		    }
		}
	};
	
	private SpenSettingEraserLayout.EventListener eraserListener = new SpenSettingEraserLayout.EventListener() {
		@Override
		public void onClearAll() {
			// Clear-all from the eraser panel removes every object on the page, and update redraws
			// it.
			pageDoc.removeAllObject();
			surfaceView.update();
		}
	};
	
	/**
	 * The page reports undo and redo availability here; each change refreshes the menu so the
	 * icons follow.
	 */
	private SpenPageDoc.HistoryListener historyListener = new SpenPageDoc.HistoryListener() {
		
		@Override
		public void onUndoable(SpenPageDoc pageDoc, boolean isUndoable) {
			canUndo = isUndoable;
			updateToolbar();
		}
		
		@Override
		public void onRedoable(SpenPageDoc pageDoc, boolean isRedoable) {
			canRedo = isRedoable;
			updateToolbar();
		}
		
		@Override
		public void onCommit(SpenPageDoc pageDoc) { /*ignore*/ }
	};
	
	SpenTextChangeListener textChangeListener = new SpenTextChangeListener() {
		
		@Override
		public void onMoreButtonDown(SpenObjectTextBox textBox) { /*ignore*/ }
		
		@Override
		public void onFocusChanged(boolean isFocused) { /*ignore*/ }
		
		@Override
		public void onChanged(SpenSettingTextInfo textInfo, int charCount) {
			// Text settings from the surface are copied into the panel only while the box has no
			// characters.
			if (textLayout != null && charCount == 0) {
				textLayout.setInfo(textInfo);
			}
		}

		@Override
		public boolean onSelectionChanged(int start, int end) {
			return false;
		}
	};
	
	//===================================================================================================================
	// Helpers
	
	void setSpenMode(int mode) {
		// Keeps the current action (stroke, eraser or text) and moves it to the new tool type; in
		// pen mode finger touches are set to gestures instead of drawing.
		int currentActionMode = surfaceView.getToolTypeAction(toolTypeAction);
		if (mode == SpenSurfaceView.TOOL_SPEN) {
			toolTypeAction = SpenSurfaceView.TOOL_SPEN;
			surfaceView.setToolTypeAction(toolTypeAction, currentActionMode);
			surfaceView.setToolTypeAction(SpenSurfaceView.TOOL_FINGER, SpenSurfaceView.ACTION_GESTURE);
		} else {
			toolTypeAction = SpenSurfaceView.TOOL_FINGER;
			surfaceView.setToolTypeAction(toolTypeAction, currentActionMode);
		}
		
		updateToolbar();
	}

	/**
	 * The icon and title show the current mode, finger or pen only; the item is removed when the
	 * device has no pen feature.
	 */
	void updateSpenMenuItem(Menu menu) {
		if (menu != null) {
			MenuItem spen = menu.findItem(R.id.menu_spen);
			if (spen != null) {
		    	if (!spenFeatureEnabled)
		    		menu.removeItem(R.id.menu_spen);
		    	else {
					if (toolTypeAction == SpenSurfaceView.TOOL_FINGER) {
						spen.setIcon(R.drawable.finger);
						spen.setTitle(R.string.spen_finger);
					} else {
						spen.setIcon(R.drawable.finger_no);
						spen.setTitle(R.string.only_spen);
					}
		    	}
			}
		}
	}
	
	/**
	 * A disabled state swaps in the empty drawable rather than hiding the item.
	 */
	void updateUndoIcon(Menu menu, boolean enable) {
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_undo);
			if (item != null)
				item.setIcon(enable ? R.drawable.undo : R.drawable.empty);
		}
	}

	void updateRedoIcon(Menu menu, boolean enable) {	
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_redo);
			if (item != null)
				item.setIcon(enable ? R.drawable.redo : R.drawable.empty);
		}
	}
	
	/**
	 * Needs both the eraser and pen items; the text item is looked up only when the text tool is
	 * enabled, so its icon is left alone otherwise.
	 */
	void highlightMenuItem(Menu menu, int menuId) {
		if (menu != null) {
			MenuItem eraser = menu.findItem(R.id.menu_eraser);
			MenuItem pen = menu.findItem(R.id.menu_pen_style);
			MenuItem text = null;
			if (eraser == null || pen == null)
				return;
			if (textToolEnabled)
				text = menu.findItem(R.id.menu_text);
			switch (menuId) {
				case R.id.menu_eraser:
					eraser.setIcon(R.drawable.eraser_sel);
					pen.setIcon(R.drawable.pen_style);
					if (text != null)
						text.setIcon(R.drawable.text_d);
					break;
				case R.id.menu_pen_style:
					eraser.setIcon(R.drawable.eraser);
					pen.setIcon(R.drawable.pen_style_sel);
					if (text != null)
						text.setIcon(R.drawable.text_d);
					break;
				case R.id.menu_text:
					eraser.setIcon(R.drawable.eraser);
					pen.setIcon(R.drawable.pen_style);
					if (text != null)
						text.setIcon(R.drawable.text_d_sel);
				default:
					break;
					
			}

			// Any highlight change also closes all setting panels.
			hideSettingLayouts();
		}
	}

	/**
	 * Hides the panels; the text panel exists only with the text tool enabled.
	 */
	private void hideSettingLayouts() {
		eraserLayout.setVisibility(View.GONE);
		penLayout.setVisibility(View.GONE);
		if (textToolEnabled)
			textLayout.setVisibility(View.GONE);
	}

	//===================================================================================================================
	// Commands
	
	@Override
	public boolean onOptionSelected(int menuItemId) {
		// True tells the caller the item was handled here; unknown ids return false.
		boolean ret = true;

		switch (menuItemId) {
		case R.id.menu_undo:
			performUndoRedo(true);
			break;
			
		case R.id.menu_redo:
			performUndoRedo(false);
			break;
			
		case R.id.menu_spen:
			// Flips between finger and pen mode and saves the new tool type so process restores it
			// next time.
			if (toolTypeAction == SpenSurfaceView.TOOL_FINGER) setSpenMode(SpenSurfaceView.TOOL_SPEN);
			else setSpenMode(SpenSurfaceView.TOOL_FINGER);
			Prefs.setSpenType(activity, name, toolTypeAction);
			break;
			
		case R.id.menu_pen_style:
			togglePenLayout();
			break;

		case R.id.menu_eraser: 
			toggleEraserLayout();
			break;
			
		case R.id.menu_text:
			toggleTextLayout();
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}
	
	/**
	 * A second press while already in stroke action toggles the pen panel; otherwise the active
	 * tool switches to strokes and, in finger mode with pen hardware, the pen also draws strokes.
	 */
	void togglePenLayout() {
		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_STROKE) {
			if (penLayout.isShown()) {
				penLayout.setVisibility(View.GONE);
			} else {
				penLayout.setViewMode(2);
				penLayout.setVisibility(View.VISIBLE);
			}
		} else {
			surfaceView.setToolTypeAction(toolTypeAction, SpenSurfaceView.ACTION_STROKE);
			updateToolbar();
			if (toolTypeAction == SpenSurfaceView.TOOL_FINGER && spenFeatureEnabled)
				surfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN, SpenSurfaceView.ACTION_STROKE);
		}
	}

	/**
	 * Same pattern as togglePenLayout for the eraser action and panel.
	 */
	void toggleEraserLayout() {
		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_ERASER) {
			if (eraserLayout.isShown()) {
				eraserLayout.setVisibility(View.GONE);
			} else {
				eraserLayout.setViewMode(0);
				eraserLayout.setVisibility(View.VISIBLE);
			}
		} else {
			surfaceView.setToolTypeAction(toolTypeAction, SpenSurfaceView.ACTION_ERASER);
			updateToolbar();
			if (toolTypeAction == SpenSurfaceView.TOOL_FINGER && spenFeatureEnabled)
				surfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN, SpenSurfaceView.ACTION_ERASER);
		}
	}

	public void toggleTextLayout() {
		// Closes any open control such as an edited text box before the action changes.
		surfaceView.closeControl();
		if (surfaceView.getToolTypeAction(toolTypeAction) == SpenSurfaceView.ACTION_TEXT) {
			if (textLayout.isShown()) {
				textLayout.setVisibility(View.GONE);
			} else {
				textLayout.setViewMode(0);
				textLayout.setVisibility(View.VISIBLE);
			}
		} else {
			surfaceView.setToolTypeAction(toolTypeAction, SpenSurfaceView.ACTION_TEXT);
			updateToolbar();
			if (toolTypeAction == SpenSurfaceView.TOOL_FINGER && spenFeatureEnabled)
				surfaceView.setToolTypeAction(SpenSurfaceView.TOOL_SPEN, SpenSurfaceView.ACTION_TEXT);
		}
	}
	
	/**
	 * Each step runs only if the page reports it is possible, and the returned update list lets
	 * the surface redraw just the changed parts.
	 */
	void performUndoRedo(boolean isUndo) {
		if (pageDoc != null) {
			if (isUndo) {
				if (pageDoc.isUndoable()) {
					SpenPageDoc.HistoryUpdateInfo[] list = pageDoc.undo();
					surfaceView.updateUndo(list);
				}
			} else {
				if (pageDoc.isRedoable()) {
					SpenPageDoc.HistoryUpdateInfo[] list = pageDoc.redo();
					surfaceView.updateRedo(list);
				}
			}
		}
	}

	@Override
	public boolean writePageTo(String fileName) {
		// Update before capture so the bitmap holds the latest strokes; a capture at scale 1.0 is
		// the page at its own size.
		surfaceView.update();
		OutputStream fos = null;
		try {
		    Bitmap bmp = surfaceView.capturePage(1.0f);
		    if (bmp == null)
			    return false;
			final File file = new File(fileName);
	        fos = new FileOutputStream(file);
	        // JPEG quality comes from the user preference; the bitmap is recycled once written.
	        bmp.compress(Bitmap.CompressFormat.JPEG, Prefs.getJpegQuality(activity), fos);
	        fos.flush();
	        fos.close();
			bmp.recycle();
		} catch (Exception e) {
			// On any failure the stream is closed through the helper and false is returned.
			HelpNavigator.closeStreams(fos);
			return false;
		}
		return true;
	}

	@Override
	public boolean writeTo(FileOutputStream fos) {
		try {
		    // Renders only the page objects into a bitmap; the PNG encoder ignores the quality
		    // value, and the caller still owns and must close the stream.
		    final Bitmap bmp = surfaceView.drawObjectList(pageDoc.getObjectList());
		    if (bmp == null)
			    return false;
	        bmp.compress(Bitmap.CompressFormat.PNG, Prefs.getJpegQuality(activity), fos);
			bmp.recycle();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
