/*
 * Runs CameraView inside a bare activity, with cameras faked through Robolectric's camera shadows.
 * One test registers two full-level camera2 devices. The view is configured from layout
 * attributes, and the test checks that the preview session appears only once a surface is handed
 * over, and is replaced when facing changes. The other test registers a legacy-level device plus a
 * Camera1 camera. The view is configured in code, and the test checks that it falls back to
 * Camera1 and carries its settings into the camera parameters. A listener records open and close
 * events in a list. Private fields of the chosen implementation, view.impl, are read by
 * reflection.
 */
package com.norrarix.fobobridge.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.norrarix.fobobridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** J24: CameraView, which nothing in the app creates, in an activity on Robolectric's camera shadows. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * JUnit builds a new test instance for each method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void layoutSettingsPickTheFrontCameraAndThePreviewStartsAndStops() throws Exception {
        // The back camera offers only 1440x1080, which is 4:3.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                new Size(1440, 1080));
        // The front camera offers 1280x720 (16:9) and 640x480 (4:3), so both ratios are available
        // while it is in use.
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                new Size(1280, 720), new Size(640, 480));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.facing, "front").addAttribute(R.attr.aspectRatio, "16:9")
                .addAttribute(R.attr.flash, "torch").addAttribute(R.attr.autoFocus, "true").build());
        activity.setContentView(view);
        listen(view);

        // Opening the camera is completed by posted tasks, which is why the looper is idled before
        // checking.
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isCameraOpened());
        assertEquals(List.of("opened"), events);
        // The "front" attribute is read back as facing 1.
        assertEquals(1, view.getFacing());
        assertEquals(AspectRatio.of(16, 9), view.getAspectRatio());
        assertTrue(view.getSupportedAspectRatios().contains(AspectRatio.of(4, 3)));
        assertEquals(CameraConstants.FLASH_TORCH, view.getFlash());
        assertTrue(view.getAutoFocus());
        // No capture session exists while the camera has no surface to draw into.
        assertNull(implField(Camera2.class, "captureSession", view));
        // The session is created only after the surface is ready and the looper runs.
        surfaceReady(view);
        shadowOf(Looper.getMainLooper()).idle();
        Object session = implField(Camera2.class, "captureSession", view);
        assertNotNull(session);
        assertPreviewRequest(view);

        // Switching facing closes the camera and opens the other one, which adds a closed and an
        // opened event.
        view.setFacing(CameraConstants.FACING_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        // The back camera's only size, 1440x1080, reduces to 4:3, so the 16:9 ratio asked for
        // cannot be kept.
        assertEquals("only the back camera's ratio is left", AspectRatio.of(4, 3), view.getAspectRatio());
        // The reopened camera gets a new session, and the layout's focus, exposure and torch
        // settings are applied to it again.
        assertNotSame(session, implField(Camera2.class, "captureSession", view));
        assertPreviewRequest(view);
        view.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isCameraOpened());
        assertNull(implField(Camera2.class, "captureSession", view));
        // The two opened/closed pairs come from the facing switch and the final stop.
        assertEquals(List.of("opened", "closed", "opened", "closed"), events);
    }

    @Test
    public void legacyCameraFallsBackToCamera1KeepingTheSettings() throws Exception {
        // At the LEGACY hardware level, CameraView uses the Camera1 implementation, as the
        // assertion after start checks.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                new Size(1280, 720));
        // Camera id 0 is described as back-facing with sensor orientation 90.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        // The supported preview size, flash modes and focus modes are set on camera 0's parameters
        // before the view opens the camera itself.
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_FIXED);
        device.release();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        listen(view);
        // These settings are made before start, and the checks below show they are applied once
        // Camera1 opens.
        view.setAspectRatio(AspectRatio.parse("16:9"));
        view.setFlash(CameraConstants.FLASH_TORCH);
        view.setAutoFocus(true);
        // The surface is handed over before start, so start can begin the preview without any
        // looper idle.
        surfaceReady(view);

        view.start();
        assertTrue(view.impl instanceof Camera1);
        assertTrue(view.isCameraOpened());
        assertEquals(List.of("opened"), events);
        ShadowCamera camera = shadowOf((Camera) implField(Camera1.class, "camera", view));
        assertTrue(camera.isPreviewing());
        // The display orientation matches the orientation of 90 given in the camera info.
        assertEquals(90, camera.getDisplayOrientation());
        // The width is taken from the single supported size of 1280x720.
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        // Red-eye is not among the supported flash modes (off and torch), so the torch setting
        // stays.
        view.setFlash(CameraConstants.FLASH_RED_EYE);
        assertEquals("a mode the camera lacks is not taken", CameraConstants.FLASH_TORCH, view.getFlash());
        // With autofocus off, the focus mode becomes FIXED, which is in the supported list.
        view.setAutoFocus(false);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());

        // Stopping ends the preview, releases the camera and fires one closed event.
        view.stop();
        assertFalse(view.isCameraOpened());
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
        assertEquals(List.of("opened", "closed"), events);
    }

    /**
     * The field is looked up on the given class and read from view.impl, so that class must match
     * the implementation CameraView chose.
     */
    private static Object implField(Class<?> type, String name, CameraView view) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view.impl);
    }

    /** Continuous focus, auto exposure on and the torch, as the layout asks. */
    private static void assertPreviewRequest(CameraView view) throws Exception {
        // Builds a request from the live builder so the values it currently holds can be read.
        CaptureRequest request = ((CaptureRequest.Builder) implField(Camera2.class, "previewRequestBuilder", view)).build();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
    }

    /**
     * Registers a fake camera2 device under the given id. The device has the given facing and
     * hardware level, only continuous-picture autofocus, and one output size per size argument.
     */
    private static void addCamera2(String id, int facing, int level, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) map.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    private void listen(CameraView view) {
        // Records the listener's callbacks in order, so a test can check the whole open/close
        // sequence.
        view.addCallback(new CameraView.CameraListener() {
            @Override
            public void onCameraOpened(CameraView cameraView) {
                events.add("opened");
            }

            @Override
            public void onCameraClosed(CameraView cameraView) {
                events.add("closed");
            }
        });
    }

    /** The display hands the preview its surface (Robolectric draws no TextureView). */
    private static void surfaceReady(CameraView view) {
        // The view's first child is taken to be its TextureView.
        TextureView texture = (TextureView) view.getChildAt(0);
        texture.setSurfaceTexture(new SurfaceTexture(false));
        // The size 1080x1920 is passed as the width and height of the available surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1080, 1920);
    }
}
