// Stand-in for Google Maps' UI settings (a renderer, not served here): nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {

    /** Zoom controls. */
    public void a(boolean enabled) {
    }

    /** My location button. */
    public void b(boolean enabled) {
    }
}
