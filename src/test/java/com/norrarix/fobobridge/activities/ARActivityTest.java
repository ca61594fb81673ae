package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.fob.KeyFob;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** J23 the AR screen: camera preview, the target shown only when the phone faces its bearing. */
@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {

    private static final String EMAIL = "gu@mail.example";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stop() throws Exception {
        TestSupport.stopSync();
        gateway.close();
    }

    /** The phone turned flat about the vertical axis to the given compass heading (rotation vector x, y, z, w). */
    private static void face(ARActivity ar, Sensor sensor, double azimuth) {
        // Minus half the heading, because a compass heading turns clockwise and the quaternion
        // turns the other way about z. For example, 90 degrees gives half = -45 degrees, so z =
        // -0.7071 and w = 0.7071.
        float half = (float) Math.toRadians(-azimuth / 2);
        ar.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        // The condition never holds, so this just lets the main thread run for the full 50 ms and
        // the screen can react to the reading.
        TestSupport.idleUntil(() -> false, 50);
    }

    /** A network fix of the user at the given place, handed to the screen. */
    private static Location standAt(ARActivity ar, double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // Both clocks are set to now, so the fix has a time on each of them.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ar.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestSupport.idleUntil(() -> false, 100);
        return here;
    }

    @Test
    public void targetDueSouthShownOnlyFacingSouth() {
        SensorManager sensors = (SensorManager) FoboApplication.instance.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera id 0 with a default CameraInfo, whose facing value is the back camera.
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ARActivity> controller = Robolectric.buildActivity(ARActivity.class).setup();
        ARActivity ar = controller.get();
        // The camera preview must have been added to its container as its single child.
        assertEquals(1, ((ViewGroup) ar.findViewById(R.id.camera_preview)).getChildCount());

        // The user stands due north of the target (4.531999, 101.079028).
        Location here = standAt(ar, 4.54, 101.079028);
        // The user shares the target's longitude and is north of it (4.54 against 4.531999), so
        // the target lies due south.
        assertEquals(180.0, ar.computeBearing(), 1e-9);

        View target = ar.findViewById(R.id.drawSurfaceView);
        face(ar, rotation, 0);
        assertEquals(View.GONE, target.getVisibility());
        // Facing north, the target is hidden and the two arrows together show half opacity.
        assertEquals(0.5f, ar.findViewById(R.id.left).getAlpha() + ar.findViewById(R.id.right).getAlpha(), 1e-6);
        // At 170 degrees the phone is 10 degrees off the 180 bearing, and the target must already
        // show.
        face(ar, rotation, 170);
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals(0f, ar.findViewById(R.id.left).getAlpha() + ar.findViewById(R.id.right).getAlpha(), 1e-6);
        // Back from a pause the screen still follows the user: due west of the user is 270 degrees.
        controller.pause().resume();
        // The user is now at the target's latitude but east of it (101.09 against 101.079028), so
        // the target lies due west.
        here.setLatitude(4.531999);
        here.setLongitude(101.09);
        // Both clocks move forward by the same 20 s (20000 ms and 20000000000 ns), so this fix is
        // newer than the first.
        here.setTime(here.getTime() + 20000);
        here.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 20000000000L);
        shadowOf((LocationManager) ar.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestSupport.idleUntil(() -> false, 100);
        assertEquals(270.0, ar.computeBearing(), 1e-9);
    }

    /** Opened for a tag: its last place is the target, and its weakening signal while turning shows an arrow. */
    @Test
    public void tagTargetAndSignalArrow() {
        // Bluetooth must be on for the fob's advertising to reach the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensors = (SensorManager) FoboApplication.instance.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        KeyFob fob = new KeyFob("00:15:88:0A:0B:0C", "MX000000000A0B0C", true, 90);
        // The extra is the fob's address "00:15:88:0A:0B:0C" with the colons removed. lastLat and
        // lastLng place the target.
        Intent intent = new Intent(FoboApplication.instance, ARActivity.class).putExtra("bda", "0015880A0B0C")
                .putExtra("lastLat", 60.0).putExtra("lastLng", 24.0);
        ARActivity ar = Robolectric.buildActivity(ARActivity.class, intent).setup().get();

        // The user stands due north of the tag's last place.
        standAt(ar, 60.01, 24.0);
        assertEquals(180.0, ar.computeBearing(), 1e-9);

        // Facing the target the tag is heard, then the user turns 16 degrees and hears it weaker.
        face(ar, rotation, 170);
        fob.setRssi(-60);
        fob.advertise();
        // The heading goes from 170 to 186 in three steps while the signal holds at -60.
        for (int heading : new int[]{180, 183, 186}) face(ar, rotation, heading);
        // While the signal holds, no arrow shows.
        assertEquals(0f, ar.findViewById(R.id.left).getAlpha() + ar.findViewById(R.id.right).getAlpha(), 1e-6);
        // The signal drops by 10 dB after the turn, and that drop must bring an arrow up to half
        // opacity.
        fob.setRssi(-70);
        fob.advertise();
        TestSupport.idleUntil(() -> false, 50);
        assertEquals(0.5f, ar.findViewById(R.id.left).getAlpha() + ar.findViewById(R.id.right).getAlpha(), 1e-6);
    }
}
