// Stand-in for Google Maps' camera position (not served here).
package com.google.android.gms.maps.model;

public class CameraPosition {

    /** Target. */
    public final LatLng a;
    /** Zoom. */
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.b = zoom;
    }

    /** Builder. */
    public static class a_2 {
        private LatLng target;
        private float zoom;

        public a_2 a(LatLng target) {
            this.target = target;
            return this;
        }

        public a_2 a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition a() {
            return new CameraPosition(target, zoom);
        }
    }
}
