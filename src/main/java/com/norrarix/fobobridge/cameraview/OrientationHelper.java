package com.norrarix.fobobridge.cameraview;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;

/**
 * Reports the display rotation in degrees (0, 90, 180, 270) when enabled and each time it changes. The device's
 * orientation sensor tells when to look again at the display's rotation.
 */
abstract class OrientationHelper {

    private final OrientationEventListener orientationEventListener;

    private Display display;

    private int lastKnownDisplayOrientation = 0;

    OrientationHelper(Context context) {
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings with no known angle are dropped, and so is everything after disable(),
                // which clears the display.
                if (orientation == ORIENTATION_UNKNOWN || display == null) {
                    return;
                }
                // The sensor angle only triggers a fresh look at the display rotation. For
                // example, rotation 1 is reported as 90.
                int displayOrientation = display.getRotation() * 90;
                // Only a change is passed on. Sensor events that leave the rotation the same are
                // ignored.
                if (displayOrientation != lastKnownDisplayOrientation) {
                    dispatchDisplayOrientationChanged(displayOrientation);
                }
            }
        };
    }

    /**
     * enable() always reports the current rotation, even when it matches the last one, so a
     * listener gets a value at once.
     */
    void enable(Display display) {
        this.display = display;
        orientationEventListener.enable();
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        dispatchDisplayOrientationChanged(display.getRotation() * 90);
    }

    void disable() {
        orientationEventListener.disable();
        // With display null, sensor callbacks that still arrive return early.
        display = null;
    }

    int getLastKnownDisplayOrientation() {
        return lastKnownDisplayOrientation;
    }

    private void dispatchDisplayOrientationChanged(int displayOrientation) {
        lastKnownDisplayOrientation = displayOrientation;
        onDisplayOrientationChanged(displayOrientation);
    }

    /**
     * @param displayOrientation the display rotation in degrees: 0, 90, 180 or 270
     */
    abstract void onDisplayOrientationChanged(int displayOrientation);
}
