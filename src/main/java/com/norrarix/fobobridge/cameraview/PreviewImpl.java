package com.norrarix.fobobridge.cameraview;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view a camera backend draws its preview on. It tells the backend when its surface appears or changes size.
 */
abstract class PreviewImpl {

    interface Callback {
        void onSurfaceChanged();
    }

    private Callback callback;

    /**
     * Width and height are 0 while there is no surface; the subclasses reset them when it is
     * destroyed.
     */
    private int width;

    private int height;

    /**
     * Only one callback is kept; setting another replaces it.
     */
    void setCallback(Callback callback) {
        this.callback = callback;
    }

    abstract Surface getSurface();

    abstract View getView();

    /**
     * @return the class camera2 lists output sizes for: SurfaceHolder or SurfaceTexture
     */
    abstract Class getOutputClass();

    abstract void setDisplayOrientation(int displayOrientation);

    abstract boolean isReady();

    /**
     * With no callback set, the change is dropped, not queued.
     */
    protected void dispatchSurfaceChanged() {
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    /**
     * Null here; only the SurfaceView preview returns a holder.
     */
    SurfaceHolder getSurfaceHolder() {
        return null;
    }

    /**
     * Null here; only the TextureView preview returns a texture.
     */
    SurfaceTexture getSurfaceTexture() {
        return null;
    }

    /**
     * Sets the size of the camera frames the surface takes (camera2 only).
     */
    void setBufferSize(int width, int height) {
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
