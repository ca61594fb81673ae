// Stands in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API): names the image of a
// marker; a plain map draws none, so it only keeps the drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
