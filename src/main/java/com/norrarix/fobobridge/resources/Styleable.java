package com.norrarix.fobobridge.resources;

import com.norrarix.fobobridge.R;

/**
 * Attribute sets read with obtainStyledAttributes, as aapt declares them from res/values/attrs.xml.
 */
public final class Styleable {

    /**
     * 0 adjustViewBounds, 1 aspectRatio, 2 autoFocus, 3 facing, 4 flash.
     */
    public static final int[] CameraView = R.styleable.CameraView;
}
