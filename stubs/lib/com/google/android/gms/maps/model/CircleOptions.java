// Stands in for com.google.android.gms.maps.model.CircleOptions (Google Maps Android API): the stand-in map draws
// no circle, so no option is kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    /**
     * @param radius in meters
     */
    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        return this;
    }

    public CircleOptions visible(boolean visible) {
        return this;
    }
}
