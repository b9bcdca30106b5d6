// Stand-in for Google Maps' marker icon factory (not served here).
package com.google.android.gms.maps.model;

public class b_2 {

    /** An icon from a drawable resource. */
    public static a_2 a(int resourceId) {
        return new a_2(resourceId);
    }
}
