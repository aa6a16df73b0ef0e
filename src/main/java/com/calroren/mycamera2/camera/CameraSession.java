/*
 * Finds a camera once, when made, and records its JPEG sizes, flash modes and zoom range. open
 * starts a chain of callbacks: the device's onOpened starts a capture session on the preview
 * surface and the JPEG reader, and onConfigured starts a repeating preview. Every request is built
 * by request from the shared flash, zoom and focus-area fields, so the setters change a field and
 * restart the preview. All callbacks run on a main-looper handler. session is null until it is
 * configured and after any failure, and capture, repeatPreview and focusAt's focus trigger then do
 * nothing.
 */
package com.calroren.mycamera2.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The back camera through camera2: what it offers (read when made), a preview on a surface, and
 * still JPEG shots handed to a listener.
 */
public class CameraSession {
    public static class Resolution {
        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Features {
        /** JPEG sizes, largest first. */
        public final List<Resolution> pictureSizes = new ArrayList<Resolution>();
        /** Flash modes, or null without a flash. */
        public List<String> flashValues;
        /** Zoom steps of a tenth each; 0 without zoom. */
        public int maxZoom;
    }

    public interface PictureListener {
        void onPicture(byte[] jpeg);
    }

    private final CameraManager manager;
    /**
     * Main-looper handler, so camera, session and image callbacks run on the UI thread alongside
     * the public methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Features features = new Features();
    private String cameraId;
    private CameraCharacteristics characteristics;
    /**
     * Set in onOpened; cleared on disconnect, error and close.
     */
    private CameraDevice device;
    /**
     * Non-null only between onConfigured and the next failure or close; the other methods test it
     * before sending requests.
     */
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    /**
     * Read by request each time it builds one; "flash_auto" and any unknown value take the
     * switch's default branch.
     */
    private String flashValue = "flash_auto";
    /**
     * Zoom in tenths above 1x, kept from 0 to features.maxZoom by setZoom.
     */
    private int zoom;
    /**
     * Stored by open and added to each still request only, never to the preview.
     */
    private int jpegOrientation;
    /**
     * Null until the first focusAt; after that, every request carries it as the autofocus region.
     */
    private MeteringRectangle focusArea;

    public CameraSession(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // The first camera is taken and then replaced by each back-facing one, so the last
                // back-facing camera wins. With no back-facing camera, the first in the list
                // stays.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                }
            }
        } catch (CameraAccessException e) {
            // Without access, cameraId stays null and open returns at once; features stay empty,
            // with maxZoom 0 and no flash values.
            return;
        }
        if (characteristics == null)
            return;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        if (sizes != null)
            for (Size s : sizes)
                features.pictureSizes.add(new Resolution(s.getWidth(), s.getHeight()));
        Collections.sort(features.pictureSizes, new Comparator<Resolution>() {
            public int compare(Resolution a, Resolution b) {
                // Compares pixel counts as long so large products can't overflow int, and puts b
                // first for largest-first order.
                return Long.compare((long) b.width * b.height, (long) a.width * a.height);
            }
        });
        if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)))
            features.flashValues = Arrays.asList("flash_off", "flash_auto", "flash_on", "flash_torch", "flash_red_eye");
        Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // One step per tenth above 1x: a maximum of 4.0 gives (4 - 1) * 10 = 30 steps. A maximum
        // of 1.0 gives 0, which reads as no zoom.
        features.maxZoom = maxDigitalZoom == null ? 0 : (int) ((maxDigitalZoom - 1) * 10);
    }

    public Features getFeatures() {
        return features;
    }

    /** The sensor turned to the screen: portrait pictures are turned by the sensor's angle. */
    public int getSensorOrientation() {
        // Missing characteristics or a missing key both give 0, so portrait shots are then not
        // turned.
        Integer o = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return o == null ? 0 : o;
    }

    /**
     * Opens the camera with a preview on the texture and JPEG shots of the given size, each
     * handed to the listener.
     */
    public void open(SurfaceTexture texture, int width, int height, int jpegOrientation, final PictureListener listener) {
        // A (0, 0) picture size from CameraController stops here, before any surface or reader is
        // made.
        if (cameraId == null || width <= 0 || height <= 0)
            return;
        this.jpegOrientation = jpegOrientation;
        // The preview buffer takes the picture size, so the preview has the same aspect ratio as
        // the shots.
        texture.setDefaultBufferSize(width, height);
        previewSurface = new Surface(texture);
        // The reader holds at most two images, and each is closed in the listener as soon as its
        // bytes are copied.
        reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader r) {
                Image image = r.acquireNextImage();
                // A JPEG image has a single plane whose buffer holds the whole compressed file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                // Closing only after the copy matters: the buffer is no longer readable once the
                // image is closed, and closing frees one of the reader's two slots.
                image.close();
                listener.onPicture(jpeg);
            }
        }, handler);
        try {
            // Opening is asynchronous: device and session are set later, in the callbacks on the
            // handler.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    startSession();
                }

                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    device = null;
                }

                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // Also closes the reader made above; device and session are still null at this point.
            close();
        }
    }

    private void startSession() {
        try {
            // Both surfaces must be listed here, since a request may only target surfaces the
            // session was configured with.
            device.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    repeatPreview();
                }

                public void onConfigureFailed(CameraCaptureSession s) {
                    session = null;
                }
            }, handler);
        } catch (CameraAccessException e) {
            session = null;
        }
    }

    /**
     * Builds a request from the current fields: continuous autofocus, the focus area if one is
     * set, the flash mode and the zoom crop. Callers add their own keys on top.
     */
    private CaptureRequest.Builder request(int template, Surface target) throws CameraAccessException {
        CaptureRequest.Builder b = device.createCaptureRequest(template);
        b.addTarget(target);
        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        if (focusArea != null)
            b.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
        // Each flash choice is a pair of auto-exposure mode and flash mode. Off and torch use
        // plain auto exposure with FLASH_MODE set; the others leave the flash to auto exposure.
        switch (flashValue) {
            case "flash_off":
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case "flash_on":
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case "flash_torch":
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case "flash_red_eye":
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                break;
            default:
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null && zoom > 0) {
            float scale = 1 + zoom / 10f;
            // Crops the active array to 1/scale of each side, centred. With zoom 10, scale is 2,
            // so a 4000x3000 array has dx = 1000 and dy = 750, giving a 2000x1500 crop in the
            // middle.
            int dx = (int) (active.width() * (1 - 1 / scale) / 2), dy = (int) (active.height() * (1 - 1 / scale) / 2);
            b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy));
        }
        return b;
    }

    private void repeatPreview() {
        if (session == null)
            return;
        try {
            // Replaces any running repeating request, which is how flash and zoom changes reach
            // the preview.
            session.setRepeatingRequest(request(CameraDevice.TEMPLATE_PREVIEW, previewSurface).build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            session = null;
        }
    }

    /** A still shot; its JPEG comes to the listener given to open. */
    public void capture() {
        if (session == null)
            return;
        try {
            CaptureRequest.Builder b = request(CameraDevice.TEMPLATE_STILL_CAPTURE, reader.getSurface());
            // Added only to stills, so the saved JPEG is turned while the preview is not.
            b.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            session.capture(b.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            session = null;
        }
    }

    /** Focuses on the place of the preview given as fractions of its width and height. */
    public void focusAt(float x, float y) {
        Rect active = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null)
            return;
        // The focus square's side is a tenth of the shorter array side: 300 for a 4000x3000 array.
        int size = Math.min(active.width(), active.height()) / 10;
        int cx = active.left + (int) (x * active.width()), cy = active.top + (int) (y * active.height());
        // Centres the square on the tapped point; only its left and top edges are held inside the
        // active array. A tap at (0.5, 0.5) on 4000x3000 gives a square from (1850, 1350).
        focusArea = new MeteringRectangle(Math.max(active.left, cx - size / 2), Math.max(active.top, cy - size / 2),
                size, size, MeteringRectangle.METERING_WEIGHT_MAX);
        // The area is stored even without a session, so the next preview started by open uses it.
        if (session == null)
            return;
        try {
            CaptureRequest.Builder b = request(CameraDevice.TEMPLATE_PREVIEW, previewSurface);
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // A single capture carrying the trigger, with AF_MODE_AUTO set over the continuous
            // mode request gave. The repeating preview keeps its own request.
            b.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(b.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            session = null;
        }
    }

    public void setFlashValue(String value) {
        flashValue = value;
        // Before open, the session is null and this only stores the value; the first preview then
        // picks it up.
        repeatPreview();
    }

    public String getFlashValue() {
        return flashValue;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        // Clamps to 0..maxZoom, so without zoom support every value becomes 0.
        this.zoom = Math.max(0, Math.min(zoom, features.maxZoom));
        repeatPreview();
    }

    public void close() {
        // Closes the session, then the device, then the reader, and nulls all three, so a second
        // call does nothing.
        if (session != null)
            session.close();
        if (device != null)
            device.close();
        if (reader != null)
            reader.close();
        session = null;
        device = null;
        reader = null;
    }
}
