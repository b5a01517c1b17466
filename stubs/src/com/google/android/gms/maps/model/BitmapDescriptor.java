// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API): a marker
// icon, here only the hue of the default mark.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
