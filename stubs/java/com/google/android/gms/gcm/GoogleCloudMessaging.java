// Stand-in for Google Cloud Messaging (a push service, not served here): hands out a registration id
// for a sender id, and nothing more.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String instance = UUID.randomUUID().toString();

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new instance on every call, so each gets its own id; the library shares one instance.
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return senderIds[0] + ":" + instance;
    }
}
