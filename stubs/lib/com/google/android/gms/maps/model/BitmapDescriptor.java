// Stands in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API): names the image of a
// marker; a plain map draws none, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
