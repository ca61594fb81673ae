package com.norrarix.fobobridge.cameraview;

import android.view.View;

import java.util.Set;

/**
 * A camera backend: opens the camera chosen by facing, shows its preview on the PreviewImpl and applies the
 * aspect ratio, auto-focus and flash settings, which may be set before the camera opens.
 */
abstract class CameraViewImpl {

    protected final CameraViewImplCallback callback;

    protected final PreviewImpl preview;

    /**
     * Starts at 0, which is FACING_BACK.
     */
    protected int facing;

    protected AspectRatio aspectRatio;

    protected boolean autoFocus;

    protected int flash;

    CameraViewImpl(CameraViewImplCallback callback, PreviewImpl preview) {
        this.callback = callback;
        this.preview = preview;
    }

    View getView() {
        return preview.getView();
    }

    /**
     * @return false when no camera with the wanted facing can be used by this backend
     */
    abstract boolean start();

    abstract void stop();

    /**
     * Closes the camera; start() opens it again.
     */
    void release() {
        // Here release() is just stop(); the camera can be started again afterwards.
        stop();
    }

    abstract boolean isCameraOpened();

    /**
     * A new facing takes effect at once: an open camera is closed and the one facing that way opened.
     */
    void setFacing(int facing) {
        // The same facing does nothing, so an open camera is not reopened for a repeated value.
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        // A closed camera only keeps the new value, and the next start() opens the camera facing
        // that way.
        if (isCameraOpened()) {
            // stop() comes before start() so the old camera is closed before the other one is
            // opened.
            stop();
            start();
        }
    }

    int getFacing() {
        return facing;
    }

    /**
     * @return the ratios of the open camera's preview sizes; empty before it first opens
     */
    abstract Set<AspectRatio> getSupportedAspectRatios();

    /**
     * @return true when the ratio in use changed
     */
    abstract boolean setAspectRatio(AspectRatio ratio);

    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean getAutoFocus();

    abstract void setFlash(int flash);

    int getFlash() {
        return flash;
    }

    abstract void setDisplayOrientation(int displayOrientation);

    interface CameraViewImplCallback {

        void onCameraOpened();

        void onCameraClosed();

        void onPictureTaken(byte[] data);
    }
}
