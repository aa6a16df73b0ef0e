/*
 * Connects the camera screen's settings to a CameraSession and a texture view added to the given
 * container. resume sizes the view to the picture's aspect ratio and opens the camera once the
 * texture exists. pause closes the camera. Each JPEG the session delivers is written to the
 * activity's output path. Only after a successful write does the shutter sound play and the
 * activity hear finishCapture.
 */
package com.calroren.mycamera2.preview;

import android.graphics.SurfaceTexture;
import android.media.MediaActionSound;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;

import com.calroren.mycamera2.AutoFitTextureView;
import com.calroren.mycamera2.Camera2Activity;
import com.calroren.mycamera2.CameraController;
import com.calroren.mycamera2.camera.CameraSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The preview of the camera screen: shows the camera in the container, focuses where it is
 * tapped, and saves each shot at the screen's output path.
 */
public class PreviewController {
    private final CameraController controller;
    private final Camera2Activity activity;
    private final AutoFitTextureView view;
    private final CameraSession session;
    private final MediaActionSound sound = new MediaActionSound();

    public PreviewController(CameraController controller, ViewGroup container) {
        this.controller = controller;
        activity = controller.getActivity();
        view = new AutoFitTextureView(activity, null, 0);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        session = new CameraSession(activity);
        // The saved flash mode is stored in the session before any open, so the first preview uses
        // it.
        session.setFlashValue(controller.getFlashMode());
    }

    public boolean handleTouch(MotionEvent event) {
        // Only the finger's lift focuses; the position is turned into fractions of the view for
        // focusAt.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && view.getWidth() > 0 && view.getHeight() > 0)
            session.focusAt(event.getX() / view.getWidth(), event.getY() / view.getHeight());
        // Always true, so every touch is taken here, not only the ones that focus.
        return true;
    }

    public CameraSession getCameraSession() {
        return session;
    }

    public void resume() {
        Pair<Integer, Integer> size = controller.getPictureSize();
        boolean portrait = controller.getOrientationMode().equals("portrait");
        // The picture size is landscape-shaped; in portrait its sides swap, so 1920x1080 sets a
        // 1080:1920 view.
        view.setAspectRatio(portrait ? size.second : size.first, portrait ? size.first : size.second);
        if (view.isAvailable()) {
            start();
        } else {
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // A later resume replaces this listener; the camera opens once the texture
                // appears.
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    start();
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // True lets the view release the texture when it is destroyed.
                    return true;
                }

                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
        }
    }

    private void start() {
        Pair<Integer, Integer> size = controller.getPictureSize();
        // Only portrait shots get the sensor's angle as their JPEG orientation; other modes leave
        // it at 0.
        int orientation = controller.getOrientationMode().equals("portrait") ? session.getSensorOrientation() : 0;
        session.open(view.getSurfaceTexture(), size.first, size.second, orientation, new CameraSession.PictureListener() {
            public void onPicture(byte[] jpeg) {
                savePicture(jpeg);
            }
        });
    }

    public void pause() {
        session.close();
    }

    public void takePicture() {
        // No shot is taken while the activity reports it is busy.
        if (!activity.isBusy())
            session.capture();
    }

    /** One shot's JPEG: written at the output path, then the screen is told. */
    public void savePicture(byte[] jpeg) {
        // Each shot overwrites the same output path.
        try (FileOutputStream out = new FileOutputStream(activity.getOutputPath())) {
            out.write(jpeg);
        } catch (IOException e) {
            // On a failed write there is no sound and no finishCapture, so the activity is not
            // told of the shot.
            return;
        }
        if (controller.isSoundOn())
            sound.play(MediaActionSound.SHUTTER_CLICK);
        activity.finishCapture();
    }

    public List<String> getSupportedFlashValues() {
        return session.getFeatures().flashValues;
    }

    public boolean supportsZoom() {
        return session.getFeatures().maxZoom > 0;
    }

    public void zoomTo(int zoom) {
        session.setZoom(zoom);
    }
}
