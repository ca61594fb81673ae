// Stands in for com.google.android.gms.maps.model.Circle (Google Maps Android API): a circle kept by the
// stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void remove() {
        map.remove(this);
    }
}
