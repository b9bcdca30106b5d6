package com.landania.android.univelo.sync;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.landania.android.univelo.Application;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

/**
 * Alert manager
 * 
 * - Get this device's push registration id once, and keep it in the preferences
 * - Register and unregister alerts on the server, notifying the map activity on failure
 *
 */
public class AlertManager {
	
	private static final String SENDER_ID = "000000000000";
	
	private MapActivity mapActivity;
	private SharedPreferences preferences;
	private RequestQueue requestQueue;
	private AsyncTask<Object, Object, String> registrationTask;
	
	public AlertManager(MapActivity mapActivity, SharedPreferences preferences) {
		this.mapActivity = mapActivity;
		this.preferences = preferences;
		
		requestQueue = Volley.newRequestQueue(Application.getInstance());
	}
	
	/**
	 * Ask the push service for a registration id if none is stored
	 * 
	 */
	public void start() {
		// A stored id is never replaced by this class. Once one exists, start does nothing.
		if (preferences.getString("registration_id", null) != null) {
			return;
		}
		
		registrationTask = new AsyncTask<Object, Object, String>() {
			
			@Override
			protected String doInBackground(Object... params) {
				try {
					// register does network work and blocks, so it runs off the UI thread.
					return GoogleCloudMessaging.getInstance(Application.getInstance()).register(SENDER_ID);
				} catch (Exception e) {
					Log.e(getClass().getName(), "Cannot get the push registration id", e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String registrationId) {
				// On failure nothing is stored, so the next start tries again.
				if (registrationId != null) {
					preferences.edit().putString("registration_id", registrationId).commit();
				}
			}
		};
		registrationTask.execute();
	}
	
	/**
	 * Cancel the pending registration and requests
	 * 
	 */
	public void stop() {
		if (registrationTask != null) {
			// A cancelled task skips onPostExecute, so an id that arrives after stop is not
			// stored.
			registrationTask.cancel(true);
		}
		// After stop, requests added later are queued but not sent until the queue is started
		// again.
		requestQueue.stop();
		// The error listeners check this, so failures that come late do not reach an activity that
		// is gone.
		mapActivity = null;
	}
	
	/**
	 * Register an alert for the station on the server
	 * 
	 * @param station Station to be alerted of
	 */
	public void register(final Station station) {
		send(Request.Method.POST, station, true);
	}
	
	/**
	 * Remove the alert for the station on the server
	 * 
	 * @param station Station not to be alerted of anymore
	 */
	public void unregister(final Station station) {
		send(Request.Method.DELETE, station, false);
	}
	
	private void send(int method, final Station station, final boolean register) {
		// Only the registration id is URL-encoded. The city name from resources is inserted as it
		// is.
		String url = String.format("http://bikes.example/api/alert.php?c=%s&s=%s&r=%s",
				Application.getInstance().getString(R.string.city_name), station.getId(),
				Uri.encode(preferences.getString("registration_id", "")));
		
		// Every parameter is in the query string and no body is sent. A success is only logged.
		requestQueue.add(new StringRequest(method, url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Log.d(getClass().getName(), "Alert request done for station " + station.getId());
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.w(getClass().getName(), "Alert request error for station " + station.getId());
				// null after stop.
				if (mapActivity == null) {
					return;
				}
				if (register) {
					mapActivity.onAlertRegisterError(station);
				} else {
					mapActivity.onAlertUnregisterError(station);
				}
			}
		}));
	}
}
