// Stand-in for the analytics tracker (not served here): logs activity starts and stops only.
package com.google.b.a.a;

import android.app.Activity;
import android.util.Log;

public class j {

    private static final j INSTANCE = new j();

    public static j a() {
        return INSTANCE;
    }

    public void a(Activity activity) {
        Log.d("Tracker", "start " + activity.getClass().getSimpleName());
    }

    public void b(Activity activity) {
        Log.d("Tracker", "stop " + activity.getClass().getSimpleName());
    }
}
