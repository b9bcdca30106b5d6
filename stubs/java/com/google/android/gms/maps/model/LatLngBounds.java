// Stand-in for Google Maps' bounds (not served here).
package com.google.android.gms.maps.model;

public class LatLngBounds {

    /** South-west corner. */
    public final LatLng a;
    /** North-east corner. */
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = southwest;
        this.b = northeast;
    }

    /** Contains. */
    public boolean a(LatLng point) {
        return point.latitude >= a.latitude && point.latitude <= b.latitude
                && point.longitude >= a.longitude && point.longitude <= b.longitude;
    }
}
