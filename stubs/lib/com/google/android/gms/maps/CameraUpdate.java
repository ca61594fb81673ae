// Stands in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API): a camera move, worked out
// against the map's current camera and size the way the real map does (Web Mercator, 256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, View mapView) {
        if (bounds == null) {
            return new CameraPosition(target, current.zoom);
        }
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        double width = (mapView.getWidth() - 2 * padding) / density / 256;
        double height = (mapView.getHeight() - 2 * padding) / density / 256;
        // The span is northeast minus southwest longitude with no wrap, unlike the real map, which
        // takes bounds whose southwest lies east of northeast as crossing the 180th meridian.
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double fit = Math.min(Math.log(width / spanX), Math.log(height / spanY)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, fit)));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
