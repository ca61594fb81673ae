// Stands in for com.google.android.gms.maps.GoogleMap (Google Maps Android API): no renderer can be had, so this
// map draws no world. It keeps what is added to it (markers, circles, camera) and calls the callbacks
// the app sets: loaded once its view is laid out, camera idle after each move, info windows shown in its view.
// The host plays the user's taps on markers with performMarkerClick.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final FrameLayout view;
    private final FrameLayout infoWindowFrame;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean loaded;
    private boolean idlePending;
    private View infoWindow;
    private Marker infoWindowMarker;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(FrameLayout view) {
        this.view = view;
        infoWindowFrame = new FrameLayout(view.getContext());
        infoWindowFrame.setBackgroundColor(Color.WHITE);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (loaded || view.getWidth() == 0) {
                    return;
                }
                loaded = true;
                cameraMoved();
                if (onMapLoadedCallback != null) {
                    OnMapLoadedCallback callback = onMapLoadedCallback;
                    onMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    /**
     * Does nothing, unlike the library, which throws SecurityException without location permission
     * and shows the user's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view);
        cameraMoved();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        // The options are ignored here; the library builds the circle from them.
        Circle circle = new Circle(this);
        circles.add(circle);
        return circle;
    }

    /**
     * The listener is dropped; there is no location button to tap.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The listener is dropped and never called, unlike the library, which reports taps on the map.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Called once the map has been laid out; at once if it already has.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded) {
            callback.onMapLoaded();
        } else {
            onMapLoadedCallback = callback;
        }
    }

    /**
     * Host side: the markers now on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Host side: the circles now on the map, oldest first.
     */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /**
     * Host side: the user taps the marker. Unless the listener consumes it, the camera centers on the marker and
     * its info window opens.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        showInfoWindow(marker);
    }

    /**
     * Shows the adapter's window, or else its contents in a plain frame, over the map.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            // With no adapter, or one that gives no view, nothing shows. The library draws a
            // default window from the marker's title and snippet.
            if (contents == null) {
                return;
            }
            infoWindowFrame.addView(contents);
            window = infoWindowFrame;
        }
        infoWindow = window;
        infoWindowMarker = marker;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void remove(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    public void remove(Circle circle) {
        circles.remove(circle);
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindowFrame.removeAllViews();
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /**
     * The camera settles after the current main-thread work: one idle call however many moves came before.
     */
    private void cameraMoved() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
