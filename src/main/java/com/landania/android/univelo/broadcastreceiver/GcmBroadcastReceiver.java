/*
 * Handles an incoming push message that reports the availability of a station. The message is
 * ignored unless its token equals the stored "registration_id" and its station id and count parse
 * and match a station in the database. Every failing step logs and returns without setting a
 * result. On success it adds the station id to the "alert stations" preference, posts a
 * notification that opens MapActivity, and sets RESULT_OK on the ordered broadcast.
 */
package com.landania.android.univelo.broadcastreceiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.data.PreferencesWriter;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

/**
 * Receiver for GCM alert messages
 * 
 * - Check if registration id is the same as the stored one
 * - Insert station in alert stations shared preferences
 * - Show notification
 * - Set the result (this is an ordered broadcast intent)
 *
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	
	/**
     * Show notification
     * 
	 * @param context Context value
	 * @param content Notification text
	 */
    private void showNotification(Context context, String content) {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MapActivity.class);
        // REORDER_TO_FRONT brings an existing MapActivity to the front instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and no flags, so each notification builds the same PendingIntent for
        // MapActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder  = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(context.getString(R.string.app_name))    
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setContentText(content)
            .setAutoCancel(true)
            ;
        
        builder.setContentIntent(pendingIntent);
        // The fixed id 1 makes each new alert replace the previous notification rather than add
        // another.
        notificationManager.notify(1, builder.build());
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getExtras() == null) {
    		return;
    	}
    	
    	String token = intent.getExtras().getString("token");
    	if (token == null) {
    		Log.w(getClass().getName(), "Notification - Token is null");
    		return;
    	}
    		
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	// Calling equals on the token also covers the case where no id is stored: getString
    	// returns null, equals(null) is false, and the message is dropped.
    	if (!token.equals(preferences.getString("registration_id", null))) {
    		Log.w(getClass().getName(), "Notification - Reg id does not match");
    		return;
    	}
    	
    	long stationId, available;
        try {
        	// Both values arrive as strings; a missing or non-numeric value makes Long.valueOf
        	// throw, and the catch drops the message.
        	stationId = Long.valueOf(intent.getExtras().getString("station_id"));
        	available = Long.valueOf(intent.getExtras().getString("available"));
        } catch (Exception e) {
        	Log.w(getClass().getName(), "Notification - Cannot parse values from bundle", e);
        	return;
        }
        

    	// Get station from database and its content
    	Station station;
        try {
        	station = DatabaseManager.getInstance().getSession().getStationDao().load(stationId);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error in get station by id gcm broadcast receiver request", e);
            return;
        }
        
        // Reached when the load found no station row for this id.
        if (station == null) {
        	Log.w(getClass().getName(), "Notification - Station is null for id " + stationId);
        	return;
        }
    	
    	// Plural suffix for the message: available 1 gives "" and 3 gives "s", while 0 also gives
    	// ""; it is passed twice to fill two placeholders.
    	String plurial = available > 1 ? "s" : "";
    	String content = context.getString(R.string.alert_notification_content, station.getName(), available, plurial, plurial);
    	
        PreferencesWriter stationPrefs = new PreferencesWriter(preferences);
        // The station is recorded as alerted before the notification is shown.
        stationPrefs.addId("alert stations", station.getId());
        
    	// Create the notification
        showNotification(context, content);
        // Reached only when every check passed; the early returns leave the result code unchanged.
        setResultCode(Activity.RESULT_OK);        
    }
}
