// Stand-in for Google Maps' visible region (a renderer, not served here).
package com.google.android.gms.maps.model;

public class VisibleRegion {

    /** The visible bounds. */
    public final LatLngBounds e;

    public VisibleRegion(LatLngBounds bounds) {
        this.e = bounds;
    }
}
