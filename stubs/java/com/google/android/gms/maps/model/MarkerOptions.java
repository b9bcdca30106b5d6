// Stand-in for Google Maps' marker options (not served here).
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public LatLng position;
    public a_2 icon;

    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(a_2 icon) {
        this.icon = icon;
        return this;
    }
}
