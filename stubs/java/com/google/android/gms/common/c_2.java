// Stand-in for Google Play Services' client callbacks (not served here).
package com.google.android.gms.common;

import android.os.Bundle;

public interface c_2 {

    /** Connection callbacks: connected, disconnected. */
    interface a_2 {
        void a(Bundle data);

        void a();
    }

    /** Connection failure callback. */
    interface b_2 {
        void a(com.google.android.gms.common.a_2 result);
    }
}
