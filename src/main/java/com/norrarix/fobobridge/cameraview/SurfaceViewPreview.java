/*
 * Shows the camera preview on a SurfaceView that it creates and adds to the given parent. It
 * learns the surface size only from SurfaceHolder callbacks: each change is stored and then
 * reported to the backend, and destruction zeroes the size so isReady turns false again.
 */
package com.norrarix.fobobridge.cameraview;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preview on a SurfaceView added to the parent. Rotation is left to the camera (Camera1's display orientation).
 */
class SurfaceViewPreview extends PreviewImpl {

    private final SurfaceView surfaceView;

    @SuppressWarnings("deprecation")
    SurfaceViewPreview(Context context, ViewGroup parent) {
        surfaceView = new SurfaceView(context);
        parent.addView(surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        // Needed for camera preview before API 11.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The size is stored before dispatching so that a backend reading
                // getWidth/getHeight inside onSurfaceChanged sees the new values.
                setSize(width, height);
                dispatchSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Nothing is dispatched here; the zero size alone makes isReady false until the
                // next surfaceChanged.
                setSize(0, 0);
            }
        });
    }

    @Override
    Surface getSurface() {
        return getSurfaceHolder().getSurface();
    }

    @Override
    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    View getView() {
        return surfaceView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceHolder.class;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
    }

    @Override
    boolean isReady() {
        // surfaceCreated stores no size, so the preview counts as ready only after the first
        // surfaceChanged and until surfaceDestroyed.
        return getWidth() != 0 && getHeight() != 0;
    }
}
