/*
 * Hosts a live camera preview inside a FrameLayout and forwards every camera setting to a back end
 * picked by API level: Camera1 below 21, Camera2 below 23, Camera2Marshmallow otherwise. The
 * preview is a SurfaceView or TextureView wrapper made by createPreview. The back end reports
 * open, close and picture events to CallbackBridge, which passes them on to the registered
 * CameraListeners. The orientation helper runs between attach and detach and sends display
 * rotation to the back end. onMeasure sizes the view and the preview from the current aspect
 * ratio. Saved state holds facing, aspect ratio, auto-focus and flash, and start() reuses it to
 * carry settings over when it falls back to Camera1.
 */
package com.norrarix.fobobridge.cameraview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norrarix.fobobridge.R;

import java.util.ArrayList;
import java.util.Set;

public class CameraView extends FrameLayout {

    /**
     * Source of truth for facing, aspect ratio, auto-focus and flash; the getters and setters
     * below only forward to it. start() can replace it, so settings must be copied over before any
     * swap.
     */
    CameraViewImpl impl;
    private final CallbackBridge callbackBridge;

    private final OrientationHelper orientationHelper;

    /**
     * When true, onMeasure derives the dimension that is not fixed from the aspect ratio. Comes
     * from android:adjustViewBounds and defaults to false.
     */
    private boolean adjustViewBounds;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // orientationHelper is null in edit mode, so this guard is required; the one in
        // onDetachedFromWindow exists for the same reason.
        if (!isInEditMode()) {
            orientationHelper.enable(ViewCompat.getDisplay(this));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            orientationHelper.disable();
        }
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("ResourceType")
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no camera or helper is built. Every method that touches impl,
        // callbackBridge or orientationHelper assumes it is not running in edit mode; only
        // onMeasure and attach/detach check for it.
        if (isInEditMode()) {
            callbackBridge = null;
            orientationHelper = null;
            return;
        }
        PreviewImpl preview = createPreview(context);
        callbackBridge = new CallbackBridge();
        // impl has to exist before the attribute block below, because every setter there forwards
        // to it.
        if (Build.VERSION.SDK_INT < 21) {
            impl = new Camera1(callbackBridge, preview);
        } else if (Build.VERSION.SDK_INT < 23) {
            impl = new Camera2(callbackBridge, preview, context);
        } else {
            impl = new Camera2Marshmallow(callbackBridge, preview, context);
        }
        // Attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
                R.style.Widget_CameraView);
        // setAspectRatio can call requestLayout; that is harmless during construction.
        adjustViewBounds = typedArray.getBoolean(R.styleable.CameraView_android_adjustViewBounds, false);
        setFacing(typedArray.getInt(R.styleable.CameraView_facing, CameraConstants.FACING_BACK));
        String aspectRatio = typedArray.getString(R.styleable.CameraView_aspectRatio);
        if (aspectRatio != null) {
            setAspectRatio(AspectRatio.parse(aspectRatio));
        } else {
            setAspectRatio(CameraConstants.DEFAULT_ASPECT_RATIO);
        }
        setAutoFocus(typedArray.getBoolean(R.styleable.CameraView_autoFocus, true));
        setFlash(typedArray.getInt(R.styleable.CameraView_flash, CameraConstants.FLASH_AUTO));
        // The TypedArray must be recycled once every attribute has been read.
        typedArray.recycle();
        // Display orientation detector
        orientationHelper = new OrientationHelper(context) {
            @Override
            public void onDisplayOrientationChanged(int viewOrientation) {
                impl.setDisplayOrientation(viewOrientation);
            }
        };
    }

    private PreviewImpl createPreview(Context context) {
        // SurfaceView wrapper before API 14, TextureView wrapper from 14 on.
        if (Build.VERSION.SDK_INT < 14) {
            return new SurfaceViewPreview(context, this);
        } else {
            return new TextureViewPreview(context, this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (adjustViewBounds) {
            if(!isCameraOpened()){
                //此时在CallbackBridge中会自动recall requestLayout方法
                callbackBridge.markLayoutPending();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Fit the free dimension to the ratio only when exactly one dimension is EXACTLY; if
            // both are exact, or neither is, the parent's specs pass through unchanged.
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                // Example: an exact width of 1000 with a toFloat() of 1.5 gives a height of 1500;
                // under AT_MOST 1200 it is capped at 1200, and the result is forced to EXACTLY.
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                // Mirrors the branch above, scaling the exact height by the same toFloat() and
                // capping by an AT_MOST width.
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // Measure preview
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();
        // At display orientation 0 or 180 the ratio is inverted before the preview is sized.
        if (orientationHelper.getLastKnownDisplayOrientation() % 180 == 0) {
            ratio = ratio.inverse();
        }
        assert ratio != null;
        // The preview child is sized to cover the view in both directions, up to integer
        // truncation, and overflows on one side. Example: a 1080x1920 view with a ratio of x=3,
        // y=4 gives 1080*4/3 = 1440, which is not above 1920, so the else branch makes the preview
        // 1920*3/4 = 1440 wide and 1920 high.
        if (height < width * ratio.getY() / ratio.getX()) {
            impl.getView().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                            MeasureSpec.EXACTLY));
        } else {
            impl.getView().measure(
                    MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Snapshots the back end's current settings. start() also calls this to move them to a new
        // back end.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState came from another source and goes straight to the
        // superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The settings are reapplied through the same setters the constructor uses, so
        // setAspectRatio may request a layout.
        setFacing(ss.facing);
        setAspectRatio(ss.aspectRatio);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
    }

    /**
     * Open a camera device and start showing camera preview.
     */
    public void start() {
        // When the back end reports that it cannot start, the settings are saved, a Camera1 with a
        // new preview takes its place, the settings are restored onto it, and it is started.
        if (!impl.start()) {
            // fall back to Camera1, keeping the current settings
            Parcelable state=onSaveInstanceState();
            impl = new Camera1(callbackBridge, createPreview(getContext()));
            onRestoreInstanceState(state);
            impl.start();
        }
    }

    /**
     * Stop camera preview and close the device.
     */
    public void stop() {
        impl.stop();
    }

    public boolean isCameraOpened() {
        return impl.isCameraOpened();
    }

    /**
     * Listeners are appended, so they are called in registration order, and one added twice is
     * called twice.
     */
    public void addCallback(@NonNull CameraListener callback) {
        callbackBridge.addCallback(callback);
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Layout is requested only when the value actually changes.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * @return True when this CameraView is adjusting its bounds to preserve the aspect ratio of
     * camera.
     * @see #setAdjustViewBounds(boolean)
     */
    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    /**
     * Chooses camera by the direction it faces.
     *
     * @param facing The camera facing.
     */
    public void setFacing(int facing) {
        impl.setFacing(facing);
    }

    /**
     * Gets the direction that the current camera faces.
     *
     * @return The camera facing.
     */
    public int getFacing() {
        return impl.getFacing();
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return impl.getSupportedAspectRatios();
    }

    /**
     * Sets the aspect ratio of camera.
     *
     * @param ratio The {@link AspectRatio} to be set.
     */
    public void setAspectRatio(@NonNull AspectRatio ratio) {
        // Layout is requested only when the back end returns true for the new ratio.
        if (impl.setAspectRatio(ratio)) {
            requestLayout();
        }
    }

    /**
     * @return The {@link AspectRatio} currently in use.
     */
    @Nullable
    public AspectRatio getAspectRatio() {
        return impl.getAspectRatio();
    }

    /**
     * Enables or disables the continuous auto-focus mode.
     *
     * @param autoFocus {@code true} to enable continuous auto-focus mode. {@code false} to
     *                  disable it.
     */
    public void setAutoFocus(boolean autoFocus) {
        impl.setAutoFocus(autoFocus);
    }

    public boolean getAutoFocus() {
        return impl.getAutoFocus();
    }

    /**
     * Sets the flash mode.
     *
     * @param flash The desired flash mode.
     */
    public void setFlash(int flash) {
        impl.setFlash(flash);
    }

    public int getFlash() {
        return impl.getFlash();
    }

    public void release() {
        impl.release();
    }

    /**
     * Receives the back end's events and relays each one to every listener with this view as the
     * source. It also remembers whether a layout was skipped before the camera opened.
     */
    private class CallbackBridge implements CameraViewImpl.CameraViewImplCallback {

        private final ArrayList<CameraListener> listeners = new ArrayList<>();
        /**
         * Set by onMeasure while the camera is closed, because the measurement then cannot use the
         * camera's aspect ratio.
         */
        private boolean layoutPending;

        CallbackBridge() {
        }

        @Override
        public void onCameraOpened() {
            if (layoutPending) {
                // The flag is cleared first, so each pending mark triggers a single extra layout
                // when the camera opens.
                layoutPending = false;
                requestLayout();
            }
            for (CameraListener listener : listeners) {
                listener.onCameraOpened(CameraView.this);
            }
        }

        @Override
        public void onCameraClosed() {
            for (CameraListener listener : listeners) {
                listener.onCameraClosed(CameraView.this);
            }
        }

        @Override
        public void onPictureTaken(byte[] data) {
            for (CameraListener listener : listeners) {
                listener.onPictureTaken(CameraView.this, data);
            }
        }

        public void markLayoutPending(){
            layoutPending=true;
        }

        public void addCallback(@NonNull CameraListener listener) {
            listeners.add(listener);
        }

    }

    /**
     * Stores the four camera settings with the view state. writeToParcel and the Parcel
     * constructor must use the same field order: int, Parcelable, byte, int.
     */
    protected static class SavedState extends BaseSavedState {

        int facing;

        AspectRatio aspectRatio;

        boolean autoFocus;

        int flash;

        @SuppressWarnings("WrongConstant")
        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            aspectRatio = source.readParcelable(loader);
            // The boolean travels as one byte, 1 or 0.
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
        }

        /**
         * ParcelableCompat passes a ClassLoader to createFromParcel, which readParcelable needs in
         * order to rebuild the AspectRatio.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

    }

    /**
     * Every callback has an empty default, so a subclass overrides only the events it needs.
     */
    public abstract static class CameraListener {

        /**
         * Called when camera is opened.
         *
         * @param cameraView The associated {@link CameraView}.
         */
        public void onCameraOpened(CameraView cameraView) {
        }

        /**
         * Called when camera is closed.
         *
         * @param cameraView The associated {@link CameraView}.
         */
        public void onCameraClosed(CameraView cameraView) {
        }

        /**
         * Called when a picture is taken.
         *
         * @param cameraView The associated {@link CameraView}.
         * @param data       The picture data.
         */
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

    }

}
