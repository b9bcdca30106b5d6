// Stand-in for Google Play Services' availability check (not served here): always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** 0 means Play Services is available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
