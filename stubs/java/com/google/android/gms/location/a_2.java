// Stand-in for Google Play Services' location client (not served here): reads the device's last
// known location from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.c_2;

public class a_2 {

    private final Context context;
    private final c_2.a_2 callbacks;
    private boolean connected;

    public a_2(Context context, c_2.a_2 callbacks, c_2.b_2 failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The most recent last known location of all providers, or null. */
    public Location a() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Connects, then calls back connected. */
    public void b() {
        connected = true;
        callbacks.a((android.os.Bundle) null);
    }

    /** Disconnects. */
    public void c() {
        connected = false;
    }

    public boolean d() {
        return connected;
    }
}
