package com.norrarix.fobobridge.resources;

import com.norrarix.fobobridge.R;

/**
 * Attribute sets read with obtainStyledAttributes. Each array must list its attribute ids in ascending order
 * (framework ids come before the app's); the index of an id is where its value sits in the TypedArray.
 */
public final class Styleable {

    /**
     * 0 adjustViewBounds, 1 aspectRatio, 2 autoFocus, 3 facing, 4 flash.
     */
    public static final int[] CameraView = {
            android.R.attr.adjustViewBounds, R.attr.aspectRatio, R.attr.autoFocus, R.attr.facing, R.attr.flash
    };
}
