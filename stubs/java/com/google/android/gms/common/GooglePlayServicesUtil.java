// Stand-in for Google Play Services' availability check (not served here): always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the library, which checks the device.
        return ConnectionResult.SUCCESS;
    }
}
