package com.norrarix.fobobridge.cameraview;

/**
 * Values shared by CameraView and its backends. Facing and flash values match the enums of the CameraView
 * attributes.
 */
interface CameraConstants {

    AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);

    /**
     * FACING_BACK is 0, so a new backend's facing field, an int defaulting to 0, starts out as
     * back.
     */
    int FACING_BACK = 0;
    int FACING_FRONT = 1;

    int FLASH_OFF = 0;
    int FLASH_ON = 1;
    int FLASH_TORCH = 2;
    int FLASH_AUTO = 3;
    int FLASH_RED_EYE = 4;
}
