/*
 * Augmented-reality finder that overlays a marker on the live camera preview when the phone points
 * toward a target location, shows its distance, and shows turn arrows. The compass heading comes
 * from the rotation-vector sensor, or from the accelerometer and magnetometer when that sensor is
 * absent. Each heading runs through updateAzimuth, which compares it with the bearing from the
 * user to the target and shows or hides the overlay. Location updates from the GPS helper refresh
 * distance and bearing, while Bluetooth scan results from the target's address drive the arrows by
 * signal strength. onResume starts the scan, sensors, camera and location callback, and onPause
 * tears them down.
 */
package com.norrarix.fobobridge.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.LocationTracker;
import com.norrarix.fobobridge.views.ARTargetView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ARActivity extends Activity implements SensorEventListener {


    private FrameLayout cameraContainer;
    /**
     * Camera and preview are opened in onResume and released in onPause, so they exist only while
     * the activity is resumed.
     */
    private Camera camera;
    private CameraPreview cameraPreview;

    /**
     * Last heading passed to updateAzimuth, in degrees from 0 to 360 clockwise from north.
     */
    private double currentAzimuth = 0;
    /**
     * Bearing to the target from computeBearing, recomputed on each heading and location update.
     */
    private double targetBearing = 0;
    /**
     * Set only from location callbacks; computeBearing reads these, while the first distance uses
     * the GPS helper's fix directly.
     */
    private double userLatitude = 0;
    private double userLongitude = 0;

    private double targetLatitude = 0;
    private double targetLongitude = 0;

    private ARTargetView targetView;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Timer refreshTimer;
    /**
     * Heading at the previous scan result from the target address; null until the first one, so
     * the first result only records a baseline.
     */
    private Double previousAzimuth;
    /**
     * Latest heading, written by onSensorChanged and read by the scan callbacks.
     */
    private Double azimuth;

    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * The US locale fixes the decimal separator as a point whatever the device locale; the cast
     * exposes the applyPattern used in updateDistance.
     */
    DecimalFormat distanceFormat = (DecimalFormat) numberFormat;

    /**
     * Target address without colons, compared against scanned addresses with their colons removed,
     * so "01:23:45:67:89:AB" matches "0123456789AB".
     */
    private String targetAddress;
    private LocationTracker.LocationCallback locationCallback;
    /**
     * Half-width of the view cone in degrees: the overlay shows while the heading is within 40
     * degrees either side of the bearing.
     */
    private static double viewAngle = 40.0;

    /**
     * Signal strength of the previous target result; each new result is compared with it.
     */
    private int rssi = 0;

    private View leftArrow;
    private View rightArrow;

    /**
     * Readings arrive in separate events, so the latest of each is kept until both exist.
     */
    float[] accelerometerValues;
    float[] magneticValues;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ar);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Rotation vector is preferred; accelerometer and magnetometer are looked up only when it
        // is missing, which onSensorChanged and onResume both test.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationSensor == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        targetView = (ARTargetView) findViewById(R.id.drawSurfaceView);
        leftArrow = findViewById(R.id.left);
        rightArrow = findViewById(R.id.right);

        azimuth = 0.0;
        // The target is the tag's last place and address from the caller's extras ("lastLat",
        // "lastLng", "bda"); without coordinates the fixed ones below are used.
        if (getIntent() != null) {
            targetLatitude = getIntent().getDoubleExtra("lastLat", 4.531999);
            targetLongitude = getIntent().getDoubleExtra("lastLng", 101.079028);
            targetAddress = getIntent().getStringExtra("bda");
        }

        // Shows a distance straight away from the GPS helper's current fix, before any location
        // callback.
        updateDistance(FoboApplication.instance.getGpsHelper().getLatitude(), FoboApplication.instance.getGpsHelper().getLongitude(), targetLatitude, targetLongitude);

        // Kept in a field so the same callback can be attached again on each resume.
        FoboApplication.instance.getGpsHelper().setLocationCallback(locationCallback = new LocationTracker.LocationCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                userLatitude = location.getLatitude();
                userLongitude = location.getLongitude();
                updateDistance(userLatitude, userLongitude, targetLatitude, targetLongitude);
                if (targetView != null) {
                    targetView.setUserLocation(userLatitude, userLongitude);
                    targetView.invalidate();
                }
                // The bearing is refreshed here, but the overlay's visibility changes only on the
                // next sensor event through updateAzimuth.
                targetBearing = computeBearing();
                Log.e("AR LOCATION", targetBearing + " azimuthReal " + currentAzimuth + " latitude " + userLatitude + " longitude " + userLongitude);
            }
        });

        Log.e("AR", targetBearing + " azimuthReal " + currentAzimuth + " latitude " + userLatitude + " longitude " + userLongitude);


    }

    protected void onResume() {
        super.onResume();
        Log.e("AR", "On activity resume.");
        // onPause clears the location callback, so it is set again here.
        FoboApplication.instance.getGpsHelper().setLocationCallback(locationCallback);

        // Stops the current scan before starting one with this activity's callback; onPause
        // reverses this with a fresh scan.
        FoboApplication.instance.getBluetoothHelper().stopScan();
        // API 21 and later use the ScanCallback scanner, older releases the LeScanCallback one,
        // with the same arrow logic in both.
        if (FoboApplication.instance.isLollipopOrLater()) {
            FoboApplication.instance.getBluetoothHelper().startScanWithCallback(new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().replace(":", "").equals(targetAddress)) {
                        synchronized (azimuth) {

                            if (previousAzimuth != null) {
                                // Arrows change only when the signal has weakened since the last
                                // result. diff is the heading change since then: a turn of more
                                // than 5 degrees clockwise, such as 90 to 100 (diff 10) or 350 to
                                // 10 across north (diff -340), selects -1; a turn of more than 5
                                // degrees the other way selects 1; smaller changes hide both
                                // arrows.
                                if (result.getRssi() < rssi) {
                                    double diff = azimuth - previousAzimuth;

                                    if (diff > 5.0 && diff <= 180 || diff < -180) {
                                        updateArrows(-1);
                                    } else if (diff < -5 && diff >= -180 || diff > 180) {
                                        updateArrows(1);
                                    } else {
                                        updateArrows(0);
                                    }
                                }
                                Log.e("AR", "Azimuth " + String.valueOf(azimuth) + ", prev azimuth " + String.valueOf(previousAzimuth) + ", rssi " + result.getRssi());
                            }
                            // The baseline for the next result is updated on every match, whether
                            // or not the arrows changed.
                            previousAzimuth = azimuth;
                            rssi = result.getRssi();
                        }
                    }
                }
            });
        } else {
            FoboApplication.instance.getBluetoothHelper().startLeScan(new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getAddress().replace(":", "").equals(targetAddress)) {
                        synchronized (azimuth) {
                            if (previousAzimuth != null) {
                                // The parameter rssi shadows the field, so the stored value is
                                // reached through ARActivity.this.
                                if (rssi < ARActivity.this.rssi) {
                                    double diff = azimuth - previousAzimuth;

                                    if (diff > 5 && diff <= 180 || diff < -180) {
                                        updateArrows(-1);
                                    } else if (diff < -5 && diff >= -180 || diff > 180) {
                                        updateArrows(1);
                                    } else {
                                        updateArrows(0);
                                    }
                                }
                                Log.e("AR", "Azimuth " + String.valueOf(azimuth) +
                                        ", prev azimuth " + String.valueOf(previousAzimuth) +
                                        ", rssi " + rssi);
                            }
                            previousAzimuth = azimuth;
                            ARActivity.this.rssi = rssi;
                        }
                    }
                }
            });
        }


        // The fallback sensors use a 500000-microsecond sampling period, half a second; the
        // rotation vector uses the game rate.
        if (rotationSensor == null) {
            sensorManager.registerListener(this, accelerometer,
                    500000);

            sensorManager.registerListener(this, magnetometer,
                    500000);
        }
        sensorManager.registerListener(this,
                rotationSensor,
                SensorManager.SENSOR_DELAY_GAME);

        // Camera.open with no argument opens the first back-facing camera; the preview image is
        // then rotated 90 degrees clockwise.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        cameraPreview = new CameraPreview(this, camera);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        // A new camera and preview are attached on every resume, matching the removal and release
        // in onPause.
        cameraContainer.addView(cameraPreview);


        // A cancelled Timer cannot be rescheduled, so each resume creates a new one; the task
        // fires after 500 ms and then every 500 ms.
        refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        refreshTimer.schedule(refreshTask, 500, 500);
    }

    protected void onPause() {
        super.onPause();
        Log.e("AR", "On activity pause.");
        // Teardown mirrors onResume: sensors and timer stop, the preview leaves the layout before
        // the camera is released, scanning returns to a fresh scan without this activity's
        // callback, and location updates stop reaching this screen.
        sensorManager.unregisterListener(this);
        refreshTimer.cancel();
        cameraContainer.removeView(cameraPreview);
        camera.release();
        FoboApplication.instance.getBluetoothHelper().stopScan();
        FoboApplication.instance.getBluetoothHelper().startFreshScan();
        FoboApplication.instance.getGpsHelper().clearLocationCallback();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        // The previous heading is captured before either sensor path updates the field. It is
        // kept local: the field holds the heading at the last scan result of the target.
        Double previousAzimuth = azimuth;
        if (rotationSensor == null) {

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values;
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = sensorEvent.values;
            }


            // A rotation matrix needs both readings; getRotationMatrix returns false, and the
            // heading stays unchanged, when they cannot give one, such as in free fall.
            if (accelerometerValues != null && magneticValues != null) {
                float[] R = new float[9];
                float[] I = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    synchronized (azimuth) {
                        // getOrientation gives the azimuth in radians from -pi to pi; after
                        // conversion -30 degrees becomes 330, so headings lie in 0 to 360.
                        azimuth = Math.toDegrees(orientation[0]);
                        azimuth = (azimuth < 0) ? (azimuth + 360) : azimuth;
                        updateAzimuth(previousAzimuth, azimuth);
                    }
                }
                Log.e("AR", "Azimuth Sensor: " + azimuth + " vs " + previousAzimuth);
            }

        } else {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] orientation = new float[3];
                float[] rotationMatrix = new float[9];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

                SensorManager.getOrientation(rotationMatrix, orientation);
                // Adding 360 and then taking the remainder maps the same range: -30 gives 330 and
                // 30 stays 30.
                azimuth = (Math.toDegrees(orientation[0]) + 360) % 360;
                updateAzimuth(previousAzimuth, azimuth);
            }
        }

    }

    /**
     * Surface view that runs the camera preview while its surface exists and keeps refocusing it
     * on a timer.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private Camera camera;

        private Timer focusTimer;
        private TimerTask focusTask;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            this.holder = getHolder();
            this.holder.addCallback(this);
        }

        /**
         * Once the surface exists the preview starts, and autofocus runs after 1 second and then
         * every 5 seconds.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();

                focusTimer = new Timer();
                focusTask = new AutoFocusTask();
                focusTimer.schedule(focusTask, 1000, 5000);
            } catch (IOException e) {
                Log.e("AR", "Error setting camera preview: " + e.getMessage());
            }
        }

        /**
         * Stops autofocus and the preview when the surface goes, such as when onPause removes this
         * view; failures are ignored.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {

            try {
                focusTimer.cancel();
                camera.cancelAutoFocus();
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (this.holder.getSurface() == null) {
                return;
            }

            // The preview is stopped before the surface is set again and restarted; a new focus
            // timer replaces the cancelled one.
            try {
                focusTimer.cancel();
                camera.cancelAutoFocus();
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
                focusTimer = new Timer();
                focusTask = new AutoFocusTask();
                focusTimer.schedule(focusTask, 1000, 5000);
            } catch (Exception e) {
                Log.e("AR", "Error starting camera preview: " + e.getMessage());
            }
        }

        /**
         * Runs on the Timer thread; the focus result is only logged.
         */
        class AutoFocusTask extends TimerTask {
            @Override
            public void run() {
                Log.e("AR", "Auto focus task.");
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.e("AR", "Auto focus " + ((success) ? "success" : "failed") + ".");
                    }
                });
            }


        }

    }

    /**
     * Called for each new heading: stores it, recomputes the bearing, derives the view range, and
     * shows the overlay with this heading only when isTargetInView agrees.
     */
    public void updateAzimuth(double previousAzimuth, double currentAzimuth) {
        this.currentAzimuth = currentAzimuth;

        targetBearing = computeBearing();

        double minAngle = getAngleRange(targetBearing).get(0);
        double maxAngle = getAngleRange(targetBearing).get(1);

        Log.e("AR", this.currentAzimuth + " (MinAngle: " + minAngle + ",MaxAngle:" + maxAngle + ")");

        if (isTargetInView(minAngle, maxAngle, this.currentAzimuth)) {
            if (targetView != null) {
                targetView.setVisibility(View.VISIBLE);
                targetView.setAzimuth((float) currentAzimuth);
                targetView.invalidate();
            }
        } else {
            targetView.setVisibility(View.GONE);
        }

    }

    // Shows the turn arrows and reports whether the azimuth lies inside the target's view range.
    private boolean isTargetInView(double minAngle, double maxAngle, double currentAzimuth) {

        // A range that crosses north, such as 310 to 30, is unwrapped to 310 to 390.
        if (minAngle > maxAngle) {
            maxAngle += 360;
        }

        // Arrows point by the heading's offset from the centre of the range: bearing 90 gives 50
        // to 130 and centre 90; heading 200 gives diff 110 and selects -1, while heading 20 gives
        // -70 and selects 1. Offsets within 5 degrees leave the arrows as they were.
        double averageAngle = (minAngle + maxAngle) / 2;
        double diff = currentAzimuth - averageAngle;

        if (diff > 5 && diff <= 180 || diff < -180) {
            updateArrows(-1);
        } else if (diff < -5 && diff >= -180 || diff > 180) {
            updateArrows(1);
        }

        // Bounds are exclusive. A heading past north is shifted up 360 to test the unwrapped
        // range: bearing 350 gives 310 to 390, and heading 10 becomes 370, which is inside, so the
        // arrows hide and true is returned.
        if (currentAzimuth > minAngle && currentAzimuth < maxAngle) {
            updateArrows(0);
            return true;
        } else if (currentAzimuth < minAngle && currentAzimuth < maxAngle) {
            currentAzimuth += 360;
            if (currentAzimuth > minAngle && currentAzimuth < maxAngle) {
                updateArrows(0);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns [min, max] as the bearing minus and plus viewAngle, each wrapped into 0 to 360:
     * bearing 20 gives 340 and 60, so min exceeds max when the range crosses north.
     */
    private List<Double> getAngleRange(double bearing) {
        double minAngle = bearing - viewAngle;
        double maxAngle = bearing + viewAngle;

        List<Double> angleList = new ArrayList<Double>();
        minAngle = (minAngle < 0) ? minAngle + 360 : minAngle;
        maxAngle = (maxAngle >= 360) ? maxAngle - 360 : maxAngle;
        angleList.clear();
        angleList.add(Double.valueOf(minAngle));
        angleList.add(Double.valueOf(maxAngle));
        return angleList;
    }

    // Bearing from the user to the target in degrees, measured from north.
    public double computeBearing() {
        double Y = targetLatitude - userLatitude;
        double X = targetLongitude - userLongitude;

        // Y of zero divides to infinity, giving 90; a target on an axis falls in the quadrant that
        // follows it clockwise (due south 180, due west 270).
        double degree = Math.toDegrees(Math.atan(Math.abs(X / Y)));

        // Quadrants come from the raw coordinate differences, with north as 0: Y 1, X 1 gives 45;
        // Y -1, X 1 gives 135; Y -1, X -1 gives 225; Y 1, X -1 gives 315; Y positive with X zero
        // matches no branch and stays 0.
        if (Y > 0 && X > 0) {
            degree = degree;
        } else if (Y < 0 && X >= 0) {
            degree = 180 - degree;
        } else if (Y <= 0 && X < 0) {
            degree = 180 + degree;
        } else if (Y > 0 && X < 0) {
            degree = 360 - degree;
        }

        return degree;
    }

    public void updateDistance(double latA, double longA, double latB, double longB) {
        Location locationA = new Location("locationA");
        locationA.setLatitude(latA);
        locationA.setLongitude(longA);


        Location locationB = new Location("locationB");
        locationB.setLatitude(latB);
        locationB.setLongitude(longB);

        // distanceTo returns metres. Above 1000 the label is in km with up to two decimals, 1234.5
        // m giving "1.23 km"; otherwise it shows whole metres, 456.6 giving "457 m".
        double distance = locationA.distanceTo(locationB);

        if (targetView != null) {
            if (distance > 1000) {
                distanceFormat.applyPattern("##.##");
                targetView.setTarget(targetLatitude, targetLongitude, distanceFormat.format(distance / 1000) + " km");
            } else {
                distance = Math.round(distance);
                targetView.setTarget(targetLatitude, targetLongitude, String.valueOf((int) distance) + " m");
            }
        }
    }

    /**
     * Callers may run off the UI thread, so the alpha change is posted to it. -1 shows only the
     * right arrow at half opacity, 1 only the left, and 0 hides both; any other value changes
     * nothing.
     */
    private void updateArrows(final int direction) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(direction) {
                    case -1:
                        leftArrow.setAlpha((float)0.0);
                        rightArrow.setAlpha((float)0.5);
                        break;
                    case 0:
                        leftArrow.setAlpha((float)0.0);
                        rightArrow.setAlpha((float)0.0);
                        break;
                    case 1:
                        leftArrow.setAlpha((float)0.5);
                        rightArrow.setAlpha((float)0.0);
                        break;
                }
            }
        });
    }
}
