/*
 * Holds the camera screen's settings for one activity. Orientation and sound live only in fields,
 * while the picture size is kept in the preferences by width alone. The height is found again from
 * the image-size string array when the controller is made. The flash mode is never cached: every
 * get and set goes straight to the preferences.
 */
package com.calroren.mycamera2;

import android.util.Pair;

import jalveno.scan.Prefs;
import jalveno.scan.R;

/**
 * The camera screen's settings: orientation, shutter sound, picture size and flash mode. The
 * picture size and the flash mode are kept in the preferences.
 */
public class CameraController {
    private final Camera2Activity activity;
    private String orientationMode = "portrait";
    private boolean soundOn = true;
    private Pair<Integer, Integer> pictureSize = new Pair<Integer, Integer>(0, 0);

    public CameraController(Camera2Activity activity) {
        this.activity = activity;
        // Only the width is saved, so the height comes from the entry starting with that width and
        // "x"; a saved 1920 and the entry "1920x1080" give (1920, 1080). The "x" keeps 192 from
        // matching "1920x…". With no match the size stays (0, 0), and CameraSession.open then
        // opens nothing.
        int width = Prefs.getImageSize(activity);
        for (String size : activity.getResources().getStringArray(R.array.imagesizes))
            if (size.startsWith(width + "x"))
                pictureSize = new Pair<Integer, Integer>(width, Integer.parseInt(size.substring(size.indexOf('x') + 1)));
    }

    public Camera2Activity getActivity() {
        return activity;
    }

    public void setOrientationMode(String mode) {
        orientationMode = mode;
    }

    public String getOrientationMode() {
        return orientationMode;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
    }

    public Pair<Integer, Integer> getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(int width, int height) {
        pictureSize = new Pair<Integer, Integer>(width, height);
        // Saves only the width; the next controller recovers the height from the string array, so
        // a size missing from that array is lost on restart.
        Prefs.setImageSize(activity, width);
    }

    public String getFlashMode() {
        return Prefs.getFlashMode(activity);
    }

    public void setFlashMode(String mode) {
        Prefs.setFlashMode(activity, mode);
    }
}
