/*
 * Drives the camera2 API for CameraView's preview, mostly through asynchronous callbacks. start()
 * chooses a camera and its preview sizes, then asks CameraManager to open it. The device callback
 * stores the CameraDevice and calls startCaptureSession, which runs only once the preview surface
 * is also ready, so whichever of the open and the surface change comes last starts the session.
 * When the session is configured, focus and flash are written into previewRequestBuilder and sent
 * as a repeating request. Later focus, flash and ratio changes update the builder or rebuild the
 * session when one exists.
 */
package com.norrarix.fobobridge.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend on android.hardware.camera2 (API 21). Cameras at the LEGACY hardware level are left to Camera1, so
 * start() then reports false.
 */
@TargetApi(21)
class Camera2 extends CameraViewImpl {

    private static final String TAG = "Camera2";

    /**
     * camera2 guarantees repeating preview streams up to 1080p.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;

    /**
     * With the width, the cap collectPreviewSizes applies to each size it keeps.
     */
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private final CameraManager cameraManager;

    /**
     * Set by chooseCamera and passed to openCamera.
     */
    private String cameraId;

    /**
     * Characteristics of the chosen camera; updateAutoFocus reads its focus modes.
     */
    private CameraCharacteristics characteristics;

    /**
     * Non-null from onOpened until stop, disconnect or error; isCameraOpened checks it.
     */
    private CameraDevice camera;

    /**
     * Set in onConfigured and cleared on close; updatePreview does nothing while it is null.
     */
    private CameraCaptureSession captureSession;

    /**
     * Built anew for each session; the setters edit it and updatePreview sends it.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * The chosen camera's preview sizes grouped by their ratio.
     */
    private final Map<AspectRatio, List<Size>> previewSizes = new HashMap<>();

    private final CameraDevice.StateCallback cameraDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stored before startCaptureSession so its isCameraOpened check passes.
            camera = cameraDevice;
            callback.onCameraOpened();
            startCaptureSession();
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            callback.onCameraClosed();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Nulling the field makes isCameraOpened false, so a session configured afterwards is
            // ignored.
            cameraDevice.close();
            camera = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, "camera " + cameraDevice.getId() + " error " + error);
            cameraDevice.close();
            camera = null;
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // A session that finishes configuring after the camera was closed is not kept.
            if (camera == null) {
                return;
            }
            captureSession = session;
            // Focus and flash go into the builder before the first repeating request, so that
            // request already carries them.
            updateAutoFocus();
            updateFlash();
            updatePreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // No session is stored, so no preview runs and later setter calls only edit the
            // builder.
            Log.e(TAG, "Failed to configure capture session.");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            // Only the current session is cleared, so an older session closing after
            // setAspectRatio started a new one does not wipe the new reference.
            if (captureSession == session) {
                captureSession = null;
            }
        }
    };

    Camera2(CameraViewImplCallback callback, PreviewImpl preview, Context context) {
        super(callback, preview);
        // Starting from the default ratio gives collectPreviewSizes a value to check against the
        // camera's sizes.
        aspectRatio = CameraConstants.DEFAULT_ASPECT_RATIO;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        preview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                // Each surface change rebuilds the session; startCaptureSession returns early
                // until the camera is also open.
                startCaptureSession();
            }
        });
    }

    @Override
    boolean start() {
        if (!chooseCamera()) {
            return false;
        }
        try {
            // True here means only that the request was made; the result arrives in
            // cameraDeviceCallback, on the calling thread's looper because the handler is null.
            cameraManager.openCamera(cameraId, cameraDeviceCallback, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to open camera " + cameraId, e);
            return false;
        }
        return true;
    }

    @Override
    void stop() {
        // The session is closed before the device.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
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
        // False for null, an unchanged ratio, or, once sizes are known, a ratio the camera lacks;
        // before chooseCamera any ratio is accepted and checked there.
        if (ratio == null || ratio.equals(aspectRatio)
                || (!previewSizes.isEmpty() && !previewSizes.containsKey(ratio))) {
            return false;
        }
        aspectRatio = ratio;
        // A running session is rebuilt so the preview buffer takes a size of the new ratio.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
            startCaptureSession();
        }
        return true;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        if (this.autoFocus == autoFocus) {
            return;
        }
        this.autoFocus = autoFocus;
        // With no builder yet, the value is applied in onConfigured of the next session.
        if (previewRequestBuilder != null) {
            updateAutoFocus();
            updatePreview();
        }
    }

    @Override
    boolean getAutoFocus() {
        // The stored value, which updateAutoFocus resets to false when the camera lacks continuous
        // focus.
        return autoFocus;
    }

    @Override
    void setFlash(int flash) {
        if (this.flash == flash) {
            return;
        }
        this.flash = flash;
        if (previewRequestBuilder != null) {
            updateFlash();
            updatePreview();
        }
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        // Rotation is left to the preview; this backend sets no orientation on the camera.
        preview.setDisplayOrientation(displayOrientation);
    }

    /**
     * Picks the first non-LEGACY camera facing the wanted way and collects its preview sizes.
     */
    private boolean chooseCamera() {
        // Any facing other than front is looked up as back.
        int lensFacing = facing == CameraConstants.FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer level = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Integer idFacing = c.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // LEGACY cameras, cameras with an unknown or other facing, and those without a
                // stream map are skipped. The first camera left is taken and the loop ends there,
                // so this returns false if none of its sizes fit the cap.
                if ((level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                        || idFacing == null || idFacing != lensFacing || map == null) {
                    continue;
                }
                cameraId = id;
                characteristics = c;
                collectPreviewSizes(map);
                return !previewSizes.isEmpty();
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to get a list of camera devices", e);
        }
        return false;
    }

    private void collectPreviewSizes(StreamConfigurationMap map) {
        previewSizes.clear();
        // Only sizes for the preview's output class, at most 1920x1080, are grouped: 3840x2160 is
        // dropped, while 1920x1080 and 1280x720 share the 16:9 list.
        for (Size size : map.getOutputSizes(preview.getOutputClass())) {
            if (size.getWidth() <= MAX_PREVIEW_WIDTH && size.getHeight() <= MAX_PREVIEW_HEIGHT) {
                AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
                if (!previewSizes.containsKey(ratio)) {
                    previewSizes.put(ratio, new ArrayList<Size>());
                }
                previewSizes.get(ratio).add(size);
            }
        }
        // A ratio the camera lacks is replaced by the default, or else by the first key the
        // HashMap yields.
        if (!previewSizes.isEmpty() && !previewSizes.containsKey(aspectRatio)) {
            aspectRatio = previewSizes.containsKey(CameraConstants.DEFAULT_ASPECT_RATIO)
                    ? CameraConstants.DEFAULT_ASPECT_RATIO : previewSizes.keySet().iterator().next();
        }
    }

    /**
     * Starts the preview session once both the camera and the preview surface are there.
     */
    private void startCaptureSession() {
        // Called from both onOpened and onSurfaceChanged; only the call that finds both ready goes
        // on.
        if (!isCameraOpened() || !preview.isReady()) {
            return;
        }
        Size size = chooseOptimalSize(previewSizes.get(aspectRatio));
        // The buffer is sized before the Surface is fetched, so the surface has the chosen preview
        // size.
        preview.setBufferSize(size.getWidth(), size.getHeight());
        Surface surface = preview.getSurface();
        try {
            // The request targets the single surface the session is created with.
            previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Session callbacks run on the main looper.
            camera.createCaptureSession(Collections.singletonList(surface), sessionCallback, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to start camera session", e);
        }
    }

    /**
     * The smallest size covering the surface (sizes are landscape, so a portrait surface is compared turned), or
     * the largest when none does.
     */
    private Size chooseOptimalSize(List<Size> sizes) {
        // Example: a 1440x1080 surface with 4:3 sizes 1280x960, 1440x1080 and 1600x1200 picks
        // 1440x1080, since 1280x960 is too small and 1600x1200 is wider.
        int longer = Math.max(preview.getWidth(), preview.getHeight());
        int shorter = Math.min(preview.getWidth(), preview.getHeight());
        Size best = null;
        Size largest = sizes.get(0);
        for (Size size : sizes) {
            if (size.getWidth() >= longer && size.getHeight() >= shorter
                    && (best == null || size.getWidth() < best.getWidth())) {
                best = size;
            }
            if (size.getWidth() > largest.getWidth()) {
                largest = size;
            }
        }
        return best != null ? best : largest;
    }

    /**
     * Continuous focus when asked for and the camera has it; otherwise focus off.
     */
    private void updateAutoFocus() {
        boolean continuous = false;
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // continuous becomes true if any listed mode is CONTINUOUS_PICTURE; a missing list leaves
        // it false.
        for (int i = 0; modes != null && i < modes.length; i++) {
            continuous |= modes[i] == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        if (autoFocus && continuous) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            // Clearing the wish makes getAutoFocus report what the camera does.
            autoFocus = false;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        }
    }

    private void updateFlash() {
        // FLASH_OFF and any unlisted value keep auto-exposure on with the flash off; torch sets
        // only the flash mode, and the other modes are expressed through the auto-exposure mode.
        int aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        int flashMode = CaptureRequest.FLASH_MODE_OFF;
        switch (flash) {
            case CameraConstants.FLASH_ON:
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                break;
            case CameraConstants.FLASH_TORCH:
                flashMode = CaptureRequest.FLASH_MODE_TORCH;
                break;
            case CameraConstants.FLASH_AUTO:
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                break;
            case CameraConstants.FLASH_RED_EYE:
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                break;
        }
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
    }

    /**
     * Sends the current request as the session's repeating preview request.
     */
    private void updatePreview() {
        // Without a session the builder changes wait, and onConfigured sends them.
        if (captureSession == null) {
            return;
        }
        try {
            // Null listener and handler: per-frame capture results are not observed.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to update the preview request", e);
        }
    }
}
