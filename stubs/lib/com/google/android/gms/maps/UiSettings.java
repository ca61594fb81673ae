// Stands in for com.google.android.gms.maps.UiSettings (Google Maps Android API): the stand-in map shows no
// toolbar, so the setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
