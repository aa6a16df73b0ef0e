/*
 * Runs a capture screen set up from its launching Intent: onCreate reads batch mode, the output
 * path and a maximum picture size, locks the detected orientation, and then builds the views
 * around a PreviewController over a CameraController. Buttons and hardware keys go through onClick
 * and onKeyDown to the controller or the preview. finishCapture posts to the UI thread and, in
 * batch mode, saves the shot through ScanSession; otherwise it ends the activity with RESULT_OK.
 */
package com.calroren.mycamera2;

import jalveno.scan.R;
import jalveno.scan.Prefs;
import jalveno.scan.ScanSession;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calroren.mycamera2.camera.CameraSession;
import com.calroren.mycamera2.preview.PreviewController;

import java.util.List;

public class Camera2Activity extends Activity implements View.OnClickListener{    
    /** Camera session control */
	private CameraController controller;
	
	/** Preview-specific control */
	private PreviewController preview;

    /**
     * Taken from the OUTPUT_PATH extra and handed to ScanSession.onScanSaved for each batch-mode
     * shot.
     */
    private String outputPath;

    /**
     * From the BATCH_MODE extra, default false; in batch mode each finished capture is saved and
     * the activity stays open, otherwise the first one ends it.
     */
    private boolean batchMode;
    
    private boolean busy;
    
    /** The image size must be limited */
    private int maxResX;
    
    /**
     * Set from MAX_RES_Y as maxResX is from MAX_RES_X; 0 in either, the default when the extra is
     * missing, means no size limit.
     */
    private int maxResY;

    
    public PreviewController getPreview (){
		return preview;
	}

	public boolean isBatchMode() {
        return batchMode;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void saveToOutput() {
        ScanSession.onScanSaved(this, outputPath);
    }

    /**
     * Return number of shots taken in this session
     * @return number of shots
     */
    public int getShotCount() {
        return ScanSession.getSessionCount();
    }


    /**
     * Inflates the layout and wires every control; it runs again after a change of aspect ratio,
     * so each call creates a fresh PreviewController over the new preview container and registers
     * the listeners anew.
     */
    private void initViews(){
    	setContentView(R.layout.activity_camera2);
    	
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    	
    	preview = new PreviewController(controller, (ViewGroup)findViewById(R.id.preview));
    	
        findViewById(R.id.shoot).setOnClickListener(this);
        findViewById(R.id.orientation).setOnClickListener(this);
        findViewById(R.id.flash).setOnClickListener(this);
        findViewById(R.id.sound).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.done_cancel).setOnClickListener(this);
        // Must follow the PreviewController creation, since the flash icon asks the preview which
        // flash values are supported.
        updateFlashIcon();
        updateDoneButton();
        
        GestureOverlayView gestureOverlayView = (GestureOverlayView)
                this.findViewById(R.id.gestureOverlay);
        // The gesture trail is hidden; every touch on the overlay goes to the preview, and its
        // return value tells Android whether the event was consumed.
        gestureOverlayView.setGestureVisible(false);
        gestureOverlayView.requestFocus();
        gestureOverlayView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent e){
                return preview.handleTouch(e);
            }
        });
    }

	/**
	 * Order matters: orientation and controller come first, then the views that need the
	 * controller, then selectResolution, which needs the preview's camera session.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
        batchMode = getIntent().getBooleanExtra("BATCH_MODE", false);
        outputPath = getIntent().getStringExtra("OUTPUT_PATH");
        
        maxResX = getIntent().getIntExtra("MAX_RES_X", 0);
        maxResY = getIntent().getIntExtra("MAX_RES_Y", 0);
        
        busy = false;
        
        orientation = determineOrientation();
        controller = new CameraController(this);
        // determineOrientation returns only these four values, so one branch always runs.
        switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			
			controller.setOrientationMode("landscape");
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			controller.setOrientationMode("portrait");
			break;
		}
        
        initViews();
        selectResolution();
        boolean sound = controller.isSoundOn();
        ((ImageButton)findViewById(R.id.sound)).setImageResource(sound ?
                R.drawable.sound_on : R.drawable.sound_off);

        // Prefs is marked before the dialog is shown, so the check skips it next time even if this
        // dialog is never confirmed.
        if (!Prefs.isCam2WarningShown(this)){
            Prefs.markCam2WarningShown(this);

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.camera_warn);
            b.setCancelable(false);
            b.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){

                }
            });
            b.show();
        }
	}
	
	/**
	 * Picks the smallest supported picture size with at least maxResX*maxResY pixels, or, if none
	 * is that large, the largest size below it. Example: limit 1600x1200 (1,920,000) with
	 * 1920x1080 (2,073,600) and 2048x1536 (3,145,728) picks 1920x1080.
	 */
	private void selectResolution(){
		if (maxResX == 0 || maxResY == 0)
			// Unrestricted size
			return;
		
		int minDiff = Integer.MAX_VALUE;
		CameraSession.Resolution best = null;
		for (CameraSession.Resolution r: preview.getCameraSession().getFeatures().pictureSizes){
        	int diff = maxResX * maxResY - r.width*r.height;
        	
        	// diff <= 0 keeps only sizes at or above the limit; among those the least excess wins.
        	if (diff <= 0 && r.width * r.height - maxResX * maxResY < minDiff){
        		best = r;
        		minDiff = r.width * r.height - maxResX * maxResY;
        	}
		}
		
		// Every size is below the limit here and minDiff is still Integer.MAX_VALUE, so the
		// smallest shortfall, which belongs to the largest size, wins.
		if (best == null)
			for (CameraSession.Resolution r: preview.getCameraSession().getFeatures().pictureSizes){
				int diff = r.width * r.height - maxResX * maxResY;
				
				if (-diff < minDiff){
					best = r;
					minDiff = -diff;
				}
			}
		
		if (best != null){
			Pair<Integer, Integer> curSize = controller.getPictureSize();
			if (curSize.first != best.width || curSize.second != best.height){
				controller.setPictureSize(best.width, best.height);
				
				// Cross-multiplying compares aspect ratios without division: 4000x3000 against
				// 1920x1080 gives 4000*1080 != 1920*3000, so the preview is paused and the views
				// rebuilt; onResume resumes it later.
				if (curSize.first * best.height != best.width * curSize.second){
					preview.pause();
					initViews();
				}
			}
		}
			
	}


    @Override
    protected void onResume() {
        super.onResume();
        preview.resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        preview.pause();
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.shoot:
			takePicture();
			break;
		case R.id.orientation:
			toggleOrientation();
			break;
        // Batch mode reports RESULT_OK only when at least one shot was taken in this session;
        // otherwise the result is RESULT_CANCELED.
        case R.id.done_cancel:
            if (batchMode) {
                setResult(ScanSession.getSessionCount() > 0 ? RESULT_OK : RESULT_CANCELED, new Intent());
            } else {
                setResult(RESULT_CANCELED, new Intent());
            }
            finish();
            
            // Pending batch scans are flushed after finish is requested; the same happens on Back.
            if (batchMode)
            	ScanSession.flushPending();
            break;
        case R.id.flash:
            cycleFlashMode();
            break;
        case R.id.settings:
            showSettingsMenu();
            break;
        case R.id.sound:
            toggleSound();
            break;
		default:
			break;
		}
	}
    
    

    /**
     * Back keeps the default finishing behavior and result, plus the batch-mode flush that
     * done_cancel also does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        if (batchMode)
        	ScanSession.flushPending();
    }

    /**
     * Lists every supported picture size in a popup, checking the current one; choosing an item
     * sets that size on the controller.
     */
    private void showSettingsMenu() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.settings));
        Menu menu = popup.getMenu();

        final List<CameraSession.Resolution> resolutions = preview.getCameraSession().getFeatures().pictureSizes;


        // Read once when the menu opens; the click handler compares the new size against this
        // value.
        final Pair<Integer, Integer> selected = controller.getPictureSize();

        int numRes = resolutions.size();

        for (int i = 0; i < numRes; i++) {
            final CameraSession.Resolution res = resolutions.get(i);
            // The item id and order are the list index, which the click handler uses to look the
            // size up again.
            MenuItem item = menu.add(0, i, i, Integer.toString(res.width) + "x" + Integer.toString(res.height));
            if (res.width == selected.first &&
                    res.height == selected.second) {
                item.setCheckable(true);
                item.setChecked(true);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
            	final int id = item.getItemId();
            	controller.setPictureSize(resolutions.get(id).width,
                        resolutions.get(id).height);
            	
            	// Views are rebuilt only for a new aspect ratio: 1920x1080 to 1280x720 gives
            	// 1920*720 = 1080*1280, so nothing is rebuilt; resume is called here because the
            	// activity is already running.
            	if (selected.first * resolutions.get(id).height !=
            			selected. second * resolutions.get(id).width){
            		preview.pause();
            		initViews();
            		preview.resume();
            	}

                return true;
            }
        });

        popup.show();

    }

    private void toggleSound() {
        // true shows the sound_on icon.
        boolean soundOn = !controller.isSoundOn();
        controller.setSoundOn(soundOn);
        ((ImageButton)findViewById(R.id.sound)).setImageResource(soundOn ?
                R.drawable.sound_on : R.drawable.sound_off);
    }

	private void takePicture() {
		preview.takePicture();
	}
	
	/**
	 * Swaps portrait and landscape, folding the reverse variants into the plain opposite; an
	 * unknown value becomes portrait without telling the controller.
	 */
	private void toggleOrientation() {
		
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			controller.setOrientationMode("portrait");
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			controller.setOrientationMode("landscape");
			break;
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		setRequestedOrientation(orientation);
		updateFlashIcon();
	}

    /**
     * A null list of supported flash values hides the button; otherwise the controller's mode
     * picks the icon, the front-screen modes reuse the auto and on icons, and unknown modes show
     * auto.
     */
    public void updateFlashIcon() {
    	if (preview.getSupportedFlashValues() == null)
    		findViewById(R.id.flash).setVisibility(View.INVISIBLE);
    	else{
    		findViewById(R.id.flash).setVisibility(View.VISIBLE);
        String flash = controller.getFlashMode();
        int res;
        switch(flash) {
            case "flash_auto":
                res = R.drawable.flash_auto;
                break;
            case "flash_off":
                res = R.drawable.flash_off;
                break;
            case "flash_on":
                res = R.drawable.flash_on;
                break;
            case "flash_red_eye":
            	res = R.drawable.flash_re;
            	break;
            case "flash_torch":
            	res = R.drawable.flash_torch;
            	break;
            case "flash_frontscreen_auto":
            	res = R.drawable.flash_auto;
            	break;
            case "flash_frontscreen_on":
            	res = R.drawable.flash_on;
            	break;
            default:
                res = R.drawable.flash_auto;
        }
        ((ImageButton)findViewById(R.id.flash)).setImageResource(res);
    	}
    }

    /**
     * Steps to the next supported flash mode in list order, wrapping around and skipping red-eye;
     * a mode not in the list gives indexOf -1, so it starts at index 0. Example: [off, auto,
     * red_eye] at auto reaches red-eye at 2, skips to 3 and wraps to off.
     */
    private void cycleFlashMode() {
        String flash = controller.getFlashMode();
        List<String> supportedModes = preview.getSupportedFlashValues();
        if (supportedModes == null)
        	return;
        
        
        int index = supportedModes.indexOf(flash);
        index ++;
        if (index >= supportedModes.size())
            index = 0;

        String nextFlash = supportedModes.get(index);
        if (nextFlash.equals("flash_red_eye")) {
            index++;
            if (index >= supportedModes.size())
                index = 0;
        }

        nextFlash = supportedModes.get(index);

        // The controller stores the mode that updateFlashIcon reads; the camera session receives
        // it separately.
        controller.setFlashMode(nextFlash);
        updateFlashIcon();
        preview.getCameraSession().setFlashValue(nextFlash);
    }
    
    private int orientation;
	
	/**
	 * Maps the display rotation plus the configuration's orientation to a fixed screen orientation
	 * and locks the activity to it. Example: ROTATION_90 with a landscape configuration gives
	 * SCREEN_ORIENTATION_LANDSCAPE, and with a portrait one gives REVERSE_PORTRAIT.
	 */
	private int determineOrientation(){
		Configuration config = getResources().getConfiguration();
		int returnValue;

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		switch(windowManager.getDefaultDisplay().getRotation()) {
	      case Surface.ROTATION_0:
	      default:
	        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        else
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        break;

	      case Surface.ROTATION_90:
	        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        else
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        break;

	      case Surface.ROTATION_180:
	        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        else
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        break;

	      case Surface.ROTATION_270:
	        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        else
	            returnValue = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        break;
	    }
		
		setRequestedOrientation(returnValue);
		
		return returnValue;
	}

    /**
     * In batch mode with shots taken, shows the done icon and the shot count; otherwise shows the
     * close icon and hides the count.
     */
    void updateDoneButton() {
        ImageButton doneButton = (ImageButton)findViewById(R.id.done_cancel);
        TextView shotCount = (TextView)findViewById(R.id.num);
        if (batchMode) {
            if (getShotCount() > 0) {
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setImageResource(R.drawable.camera_done);
                shotCount.setVisibility(View.VISIBLE);
                shotCount.setText(Integer.toString(getShotCount()));
            } else {
                doneButton.setImageResource(R.drawable.camera_close);
                shotCount.setVisibility(View.GONE);
            }
        } else {
            doneButton.setImageResource(R.drawable.camera_close);

            shotCount.setVisibility(View.GONE);
        }
    }
    
    public void finishCapture(){
    	if (isBatchMode())
			runOnUiThread(
        		new Runnable(){
					@Override
					public void run() {
	            		saveToOutput();
	            		updateDoneButton();
					}
		        });
    	else{
    		runOnUiThread(
    				new Runnable(){
    					@Override
    					public void run() {
    						Intent result = new Intent();
    						
                            
                            setResult(RESULT_OK, result);
                        
                            finish();
    					}
    				});
    	}
    }
    
    public boolean isBusy(){
    	return busy;
    }
    
    /**
     * Volume keys step the zoom by one through the preview when zoom is supported, else use the
     * default handling, and the camera key shoots; these three keys return true even after default
     * handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_UP:
        	// Activate zoom.
            if (preview.supportsZoom()){
                // No bounds check happens here; the stepped value goes to zoomTo as it is.
                int zoom = preview.getCameraSession().getZoom() + 1;
                preview.zoomTo(zoom);
            }else
            	super.onKeyDown(keyCode, event);
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (preview.supportsZoom()){
            	int zoom = preview.getCameraSession().getZoom() - 1;
                preview.zoomTo(zoom);
            }else
            	super.onKeyDown(keyCode, event);
            break;
		case KeyEvent.KEYCODE_CAMERA:
			takePicture();
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
}
