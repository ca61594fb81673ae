package com.norrarix.fobobridge.cameraview;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * Backend for API 23 and above. What API 23 added to camera2 concerns still captures, which CameraView does not
 * offer, so the preview works as in Camera2.
 */
@TargetApi(23)
class Camera2Marshmallow extends Camera2 {

    /**
     * Only passes its arguments to Camera2 and adds no behavior.
     */
    Camera2Marshmallow(CameraViewImplCallback callback, PreviewImpl preview, Context context) {
        super(callback, preview, context);
    }
}
