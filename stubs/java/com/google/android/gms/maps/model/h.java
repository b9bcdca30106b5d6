// Stand-in for Google Maps' marker (a renderer, not served here): its position and icon.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c_2;

public class h {

    private final c_2 map;
    public final LatLng position;
    public a_2 icon;

    public h(c_2 map, LatLng position, a_2 icon) {
        this.map = map;
        this.position = position;
        this.icon = icon;
    }

    /** Removes the marker. */
    public void a() {
        map.markers.remove(this);
    }

    /** Sets the icon. */
    public void a(a_2 icon) {
        this.icon = icon;
    }

    /** Shows the info window. */
    public void b() {
        map.showInfoWindow(this);
    }
}
