/*
 * Drives the android.hardware.Camera API for CameraView's preview. start() picks a camera by
 * facing and opens it, grouping its preview sizes by ratio. It then settles aspectRatio and
 * applies size, focus and flash through adjustCameraParameters before starting the preview. stop()
 * stops the preview and releases the camera. Settings made while no camera is open are kept in the
 * inherited fields and applied on the next open, and the preview's surface-changed callback
 * rebinds the surface and reapplies parameters while a camera is open.
 */
package com.norrarix.fobobridge.cameraview;

import android.hardware.Camera;
import android.support.v4.util.SparseArrayCompat;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend on android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
class Camera1 extends CameraViewImpl {

    /**
     * Maps CameraConstants flash values to Camera.Parameters mode strings; setFlashInternal looks
     * up both the requested and the current value here.
     */
    private static final SparseArrayCompat<String> FLASH_MODES = new SparseArrayCompat<>();

    static {
        FLASH_MODES.put(CameraConstants.FLASH_OFF, Camera.Parameters.FLASH_MODE_OFF);
        FLASH_MODES.put(CameraConstants.FLASH_ON, Camera.Parameters.FLASH_MODE_ON);
        FLASH_MODES.put(CameraConstants.FLASH_TORCH, Camera.Parameters.FLASH_MODE_TORCH);
        FLASH_MODES.put(CameraConstants.FLASH_AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        FLASH_MODES.put(CameraConstants.FLASH_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    private int cameraId;

    private Camera camera;

    /**
     * Working copy of the camera's parameters; changes take effect only when passed to
     * camera.setParameters.
     */
    private Camera.Parameters cameraParameters;

    /**
     * Filled by chooseCamera and later read by calcDisplayOrientation for the chosen camera's
     * facing and sensor orientation.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * The open camera's preview sizes grouped by their ratio.
     */
    private final Map<AspectRatio, List<Camera.Size>> previewSizes = new HashMap<>();

    /**
     * Tells adjustCameraParameters whether to stop and restart the preview around a change.
     */
    private boolean showingPreview;

    /**
     * Last display rotation in degrees, applied again on each open.
     */
    private int displayOrientation;

    Camera1(CameraViewImplCallback callback, PreviewImpl preview) {
        super(callback, preview);
        preview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                // With no camera open nothing is bound; start() binds the surface itself when the
                // preview is ready.
                if (camera != null) {
                    setUpPreview();
                    adjustCameraParameters();
                }
            }
        });
    }

    @Override
    boolean start() {
        // False when no camera faces the wanted way.
        if (!chooseCamera()) {
            return false;
        }
        openCamera();
        // A surface that is not ready yet is bound later by the surface-changed callback.
        if (preview.isReady()) {
            setUpPreview();
        }
        // Set before startPreview so a later adjustCameraParameters restarts the preview.
        showingPreview = true;
        camera.startPreview();
        return true;
    }

    @Override
    void stop() {
        if (camera != null) {
            camera.stopPreview();
        }
        showingPreview = false;
        releaseCamera();
    }

    @Override
    boolean isCameraOpened() {
        return camera != null;
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        return previewSizes.keySet();
    }

    @Override
    boolean setAspectRatio(AspectRatio ratio) {
        // Null or an unchanged ratio gives false. With no camera open any ratio is stored, and
        // openCamera replaces it if the camera lacks it; with a camera open only a ratio in
        // previewSizes is accepted, and it is applied at once.
        if (ratio == null || ratio.equals(aspectRatio)) {
            return false;
        }
        if (!isCameraOpened()) {
            aspectRatio = ratio;
            return true;
        }
        if (!previewSizes.containsKey(ratio)) {
            return false;
        }
        aspectRatio = ratio;
        adjustCameraParameters();
        return true;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        // setAutoFocusInternal stores the value and changes the parameters only with an open
        // camera, and only then are they sent.
        if (this.autoFocus == autoFocus) {
            return;
        }
        if (setAutoFocusInternal(autoFocus)) {
            camera.setParameters(cameraParameters);
        }
    }

    @Override
    boolean getAutoFocus() {
        if (isCameraOpened()) {
            // With an open camera this reflects the mode actually set, so it is false when
            // continuous focus was unavailable.
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(cameraParameters.getFocusMode());
        }
        return autoFocus;
    }

    @Override
    void setFlash(int flash) {
        if (this.flash == flash) {
            return;
        }
        // The stored flash can differ from the argument when the camera lacks that mode.
        if (setFlashInternal(flash)) {
            camera.setParameters(cameraParameters);
        }
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        if (this.displayOrientation == displayOrientation) {
            return;
        }
        this.displayOrientation = displayOrientation;
        if (isCameraOpened()) {
            // With no camera open, openCamera applies the turn on the next open.
            camera.setDisplayOrientation(calcDisplayOrientation(displayOrientation));
        }
    }

    private void setUpPreview() {
        try {
            // Binds the camera to whichever output the preview offers; an IOException becomes an
            // unchecked RuntimeException.
            if (preview.getOutputClass() == SurfaceHolder.class) {
                camera.setPreviewDisplay(preview.getSurfaceHolder());
            } else {
                camera.setPreviewTexture(preview.getSurfaceTexture());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the first camera facing the wanted way (CameraInfo uses the same 0 back / 1 front values).
     */
    private boolean chooseCamera() {
        // cameraInfo keeps the info of the last camera read, which is the chosen one when this
        // returns true.
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                return true;
            }
        }
        return false;
    }

    private void openCamera() {
        // Reopening releases the old camera first, which also reports onCameraClosed.
        if (camera != null) {
            releaseCamera();
        }
        camera = Camera.open(cameraId);
        cameraParameters = camera.getParameters();
        // Grouping example: 1920x1080 and 1280x720 both reduce to 16:9 and share one list, while
        // 640x480 goes under 4:3.
        previewSizes.clear();
        for (Camera.Size size : cameraParameters.getSupportedPreviewSizes()) {
            AspectRatio ratio = AspectRatio.of(size.width, size.height);
            if (!previewSizes.containsKey(ratio)) {
                previewSizes.put(ratio, new ArrayList<Camera.Size>());
            }
            previewSizes.get(ratio).add(size);
        }
        // A ratio asked for before opening is kept only if this camera has it; otherwise the
        // default is taken, or else the first key the HashMap yields.
        if (aspectRatio == null || !previewSizes.containsKey(aspectRatio)) {
            aspectRatio = previewSizes.containsKey(CameraConstants.DEFAULT_ASPECT_RATIO)
                    ? CameraConstants.DEFAULT_ASPECT_RATIO : previewSizes.keySet().iterator().next();
        }
        adjustCameraParameters();
        camera.setDisplayOrientation(calcDisplayOrientation(displayOrientation));
        // Size, focus, flash and orientation are set before callers hear onCameraOpened.
        callback.onCameraOpened();
    }

    /**
     * Applies the preview size for the ratio and surface, auto-focus and flash; a running preview is restarted
     * for the new size.
     */
    private void adjustCameraParameters() {
        Camera.Size size = chooseOptimalSize(previewSizes.get(aspectRatio));
        if (showingPreview) {
            camera.stopPreview();
        }
        cameraParameters.setPreviewSize(size.width, size.height);
        setAutoFocusInternal(autoFocus);
        setFlashInternal(flash);
        camera.setParameters(cameraParameters);
        if (showingPreview) {
            camera.startPreview();
        }
    }

    /**
     * The smallest size covering the surface (sizes are landscape, so a portrait surface is compared turned), or
     * the largest when none does.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes) {
        // Example: a 1080x1920 portrait surface gives longer 1920 and shorter 1080. Among
        // 1280x720, 1920x1080 and 2560x1440, the narrowest covering size is 1920x1080, while a
        // 3000x2000 surface is covered by none, so 2560x1440 is returned.
        int longer = Math.max(preview.getWidth(), preview.getHeight());
        int shorter = Math.min(preview.getWidth(), preview.getHeight());
        Camera.Size best = null;
        // Each list in previewSizes is created for a size that is then added, so index 0 exists.
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width >= longer && size.height >= shorter && (best == null || size.width < best.width)) {
                best = size;
            }
            if (size.width > largest.width) {
                largest = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Clockwise turn of the preview so it shows upright on a display rotated by screenOrientationDegrees; the front
     * camera's preview is mirrored, hence the reversed turn.
     */
    private int calcDisplayOrientation(int screenOrientationDegrees) {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with sensor orientation 270 on a display at 90 gives
            // (270+90)%360 = 0, then (360-0)%360 = 0; a back camera at 90 on a display at 0 gives
            // (90-0+360)%360 = 90.
            return (360 - (cameraInfo.orientation + screenOrientationDegrees) % 360) % 360;
        } else {
            return (cameraInfo.orientation - screenOrientationDegrees + 360) % 360;
        }
    }

    /**
     * @return true when the parameters changed and must be set on the camera
     */
    private boolean setAutoFocusInternal(boolean autoFocus) {
        // The wish is stored even with no camera open, so adjustCameraParameters can apply it on
        // open.
        this.autoFocus = autoFocus;
        if (!isCameraOpened()) {
            return false;
        }
        List<String> modes = cameraParameters.getSupportedFocusModes();
        // When continuous focus is not wanted or not available, the fallback order is fixed, then
        // infinity, then the first listed mode.
        if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        } else {
            cameraParameters.setFocusMode(modes.get(0));
        }
        return true;
    }

    /**
     * A mode the camera lacks is not taken: the flash stays as it was, or off if the camera lacks that too.
     *
     * @return true when the parameters changed and must be set on the camera
     */
    private boolean setFlashInternal(int flash) {
        if (!isCameraOpened()) {
            this.flash = flash;
            return false;
        }
        List<String> modes = cameraParameters.getSupportedFlashModes();
        if (modes == null) {
            // No flash unit.
            this.flash = CameraConstants.FLASH_OFF;
            // Nothing was put in the parameters, so there is nothing to send.
            return false;
        }
        // Example: on a camera listing only off and auto, asking for torch keeps a current auto,
        // while a current on, also missing, becomes off.
        if (modes.contains(FLASH_MODES.get(flash))) {
            this.flash = flash;
        } else if (!modes.contains(FLASH_MODES.get(this.flash))) {
            this.flash = CameraConstants.FLASH_OFF;
        }
        cameraParameters.setFlashMode(FLASH_MODES.get(this.flash));
        return true;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
            // onCameraClosed is reported only when a camera was actually open.
            callback.onCameraClosed();
        }
    }
}
