// Stand-in for the analytics event client (not served here): logs custom events only.
package com.b.a.a;

import android.util.Log;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 c() {
        return INSTANCE;
    }

    public void a(k event) {
        Log.d("Analytics", "event " + event.name);
    }
}
