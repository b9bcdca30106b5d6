// Stand-in for Google Maps' marker icon (not served here): the drawable it shows.
package com.google.android.gms.maps.model;

public class a_2 {

    public final int resourceId;

    a_2(int resourceId) {
        this.resourceId = resourceId;
    }
}
