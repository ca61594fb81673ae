// Stands in for com.google.android.gms.maps.model.Circle (Google Maps Android API): a circle kept by the
// stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;

    public Circle(GoogleMap map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
