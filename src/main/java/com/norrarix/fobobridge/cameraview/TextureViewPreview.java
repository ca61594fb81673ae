/*
 * Shows the camera preview on a TextureView added to the parent and keeps a view transform that
 * matches the current size and display orientation. Both texture callbacks that carry a size store
 * it, rebuild the transform and only then tell the backend, so the backend never sees a size whose
 * transform is stale. The backend passes the display rotation in through setDisplayOrientation,
 * which also rebuilds the transform.
 */
package com.norrarix.fobobridge.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preview on a TextureView added to the parent. camera2 hands frames upright for the device's natural
 * orientation, so for a rotated display the texture is turned back by the display rotation.
 */
class TextureViewPreview extends PreviewImpl {

    private final TextureView textureView;

    /**
     * Last rotation from setDisplayOrientation in degrees; it starts at 0, so no rotation is
     * applied until the backend sets one.
     */
    private int displayOrientation;

    TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                // The transform is built before dispatching, so a rotation stored before the
                // texture existed is applied as soon as it appears.
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                setSize(0, 0);
                // Returning true lets the TextureView release the SurfaceTexture itself once it is
                // destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    Surface getSurface() {
        // Each call wraps the current SurfaceTexture in a new Surface. Call it only while isReady
        // is true, because the texture is null before onSurfaceTextureAvailable.
        return new Surface(textureView.getSurfaceTexture());
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    boolean isReady() {
        // Unlike SurfaceViewPreview, this is ready as soon as the texture exists, even before any
        // size is known.
        return textureView.getSurfaceTexture() != null;
    }

    @Override
    void setBufferSize(int width, int height) {
        // Needs an available texture (isReady true), since it calls straight into
        // getSurfaceTexture().
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    /**
     * At 90 or 270 degrees the upright frame is stretched over the turned view: unstretch it about the center, then
     * turn it against the display rotation.
     */
    private void configureTransform() {
        // Without a size there is no center to turn about. A rotation stored earlier is applied on
        // the next available or size-changed callback.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if (displayOrientation % 180 == 90) {
            // Example: a 1920x1080 view at 90 degrees scales x by 1080/1920 = 0.5625 and y by
            // 1920/1080 ≈ 1.78 about (960, 540), giving a 1080 wide by 1920 tall frame, which the
            // rotation then turns back to fill 1920x1080.
            matrix.postScale((float) getHeight() / getWidth(), (float) getWidth() / getHeight(), centerX, centerY);
            // 90 turns by -90 and 270 by +90, undoing the display rotation.
            matrix.postRotate(displayOrientation == 90 ? -90 : 90, centerX, centerY);
        } else if (displayOrientation == 180) {
            // A half turn keeps the aspect ratio, so no scaling is needed.
            matrix.postRotate(180, centerX, centerY);
        }
        // At 0 degrees the identity matrix is set, which clears any transform left by an earlier
        // rotation.
        textureView.setTransform(matrix);
    }
}
