/*
 * Robolectric tests for the push receiver: each launches the map, waits for the stored
 * registration id, then sends an ordered receive broadcast with token, station_id and available
 * extras. It then reads the notifications the shadow NotificationManager holds. A matching push
 * for a known station gives a notification whose text names the station and counts the bikes, in
 * singular or plural, and whose tap opens MapActivity. Pushes with a foreign token, a non-numeric
 * field or an unknown station give none.
 */
package com.landania.android.univelo.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.landania.android.univelo.AppTestBase;
import com.landania.android.univelo.activity.MapActivity;

import org.junit.Test;

import java.util.List;

public class GcmBroadcastReceiverTest extends AppTestBase {

    private List<Notification> push(MapActivity activity, String token, String stationId, String available) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("token", token)
                .putExtra("station_id", stationId).putExtra("available", available);
        // Idling the main looper lets the receiver run before the notifications are read, and the
        // list holds every notification posted so far.
        activity.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private SharedPreferences preferences(MapActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void anAlertPushShowsANotificationOpeningTheMap() {
        MapActivity activity = launchLoaded();
        until(() -> preferences(activity).getString("registration_id", null) != null);
        List<Notification> notifications = push(activity, preferences(activity).getString("registration_id", null), "1", "1");
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Place Stanislas : 1 vélo disponible", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MapActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the push, the alert stations preference reads "1", though the test itself set no
        // alert.
        assertEquals("1", preferences(activity).getString("alert stations", null));

        // A count of 3 switches the text to the plural form.
        assertEquals("Place Stanislas : 3 vélos disponibles",
                push(activity, preferences(activity).getString("registration_id", null), "1", "3").get(0)
                        .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushesWithAnotherTokenUnreadableNumbersOrAnUnknownStationAreIgnored() {
        MapActivity activity = launchLoaded();
        until(() -> preferences(activity).getString("registration_id", null) != null);
        String token = preferences(activity).getString("registration_id", null);
        // Each push changes a single field from a valid one: another token, a non-numeric station
        // id, a non-numeric count, or station 99, which does not exist.
        assertTrue(push(activity, "another", "1", "3").isEmpty());
        assertTrue(push(activity, token, "un", "3").isEmpty());
        assertTrue(push(activity, token, "1", "trois").isEmpty());
        assertTrue(push(activity, token, "99", "3").isEmpty());
    }
}
