/*
 * Keeps the local station database and live station states in step with a remote API through one
 * Volley request queue. checkDatabase skips the network if a check succeeded in the previous six
 * hours. Otherwise it sends the city name and the local database creation time, then either
 * overwrites the database file with the returned bytes or treats HTTP 302 as no newer version.
 * updateStationStates fetches JSON and hands it to a StationStatesTask that holds this updater;
 * abort and cancelStatesTask detach it. release cancels the task, stops the queue and drops the
 * MapActivity.
 */
package com.landania.android.univelo.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.landania.android.univelo.Application;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.geocode.StationStatesTask;
import com.landania.android.univelo.network.ByteArrayRequest;
import com.landania.android.univelo.network.CustomHttpStack;
import com.landania.android.univelo.network.StationStatesRequest;
import com.landania.android.univelo.nancy.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Database updater class
 * 
 * - Check the database by making an HTTP request (sending the local database creation timestamp)
 * - Update stations states realizing an HTTP request parsing a JSON result
 * - Abort the current stations states task
 * - Release operation
 *
 */
public class DatabaseUpdater {
	
	/**
	 * Owner notified by abort; it is null after release, so users of getMapActivity must check it.
	 */
	private MapActivity mapActivity;	
	private RequestQueue requestQueue;	
	private SharedPreferences preferences;
	/**
	 * At most one parse task is kept; it is replaced on each states response.
	 */
	private StationStatesTask statesTask;
	
	/**
	 * Interface for callback of database updater methods
	 * 
	 */
	public interface DatabaseCheckCallback {
		public void onSuccess();
		public void onError();
	}
	
	/**
	 * Interface for callback of states updater methods
	 * 
	 */
	public interface StatesCallback {
		public void onFinished();
	}

	/**
	 * @param mapActivity
	 */
	public DatabaseUpdater(MapActivity mapActivity) {
		this.mapActivity = mapActivity;		
		
		// One queue per updater, built with a custom HTTP stack and stopped in release.
		requestQueue = Volley.newRequestQueue(Application.getInstance(), new CustomHttpStack());
		preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
	} 
	
	/**
	 * Copy received database content to the Android one
	 * 
	 * @param input
	 * @throws IOException
	 */
	private void copyDatabase(InputStream input) throws IOException {
		// Writes straight over the file DatabaseManager opens, since both use DATABASE_NAME.
		File file = Application.getInstance().getDatabasePath(DatabaseManager.DATABASE_NAME);
		File dbParentFolder = file.getParentFile();
		
		FileOutputStream output = null;
		
		try {
			// Creates the databases folder when it does not exist yet, for example on a first run.
			if (!dbParentFolder.exists()) {
				dbParentFolder.mkdirs();
			}
			
			output = new FileOutputStream(file);			
			org.apache.commons.io.IOUtils.copy(input, output);			
		} finally {
			if (input != null) {
				org.apache.commons.io.IOUtils.closeQuietly(input);
			}
			if (output != null) {
				org.apache.commons.io.IOUtils.closeQuietly(output);
			}
		}
		Log.d(getClass().getName(), "Copy database is done successfully");		
	}
	
	/**
	 * Copy database from given byte array
	 * 
	 * @param bytes Content to insert in database file
	 * @return True if copy succeed
	 */
	private boolean copyDatabaseFromBytes(byte[] bytes) {
		Log.d(getClass().getName(), "Copy database from remote");
		
		try {
			copyDatabase(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			Log.e(getClass().getName(), "Cannot copy database from byte array", e);
			return false;
		}						
		
		// Stored in seconds, unlike database_check_timestamp, which is kept in milliseconds;
		// checkDatabase sends it as the v parameter.
		long timestamp = System.currentTimeMillis() / 1000;
		preferences.edit().putLong("database_creation_timestamp", timestamp).commit();
		
		return true;		
	}
		
	/**
	 * Cancel stations states AsyncTask
	 * 
	 */
	private void cancelStatesTask() {
		// Only an unfinished task is cancelled and detached; a finished one stays in the field.
		if (statesTask != null && statesTask.getStatus() != AsyncTask.Status.FINISHED) {
			statesTask.cancel(true);
			
			statesTask.setUpdater(null);
			statesTask = null;
		}
	}
	
	/**
	 * Release operation, cancelling the task, stopping the request queue and dropping the activity
	 * 
	 */
	public void release() {
		cancelStatesTask();		
		
		requestQueue.stop();
		mapActivity = null;
	}
		
	/**
	 * Check database (via HTTP request)
	 * 
	 * @param callback Interface notified when success or error is raised
	 */
	public void checkDatabase(final DatabaseCheckCallback callback) {
		 
		// Defaults to 0, so the first run always goes to the network.
		long lastCheckTimestamp = preferences.getLong("database_check_timestamp", 0);
		// 6 hours in milliseconds
		if (lastCheckTimestamp + 21600000L >= System.currentTimeMillis()) {
			Log.d(getClass().getName(), "Database already checked in previous 6 hours, exit");
			callback.onSuccess();
			return;
		}
		
		// Stays 0 until a database has been copied from the server.
		long creationTimestamp = preferences.getLong("database_creation_timestamp", 0);        
        
        String url = String.format("http://bikes.example/api/checkdb.php?c=%s&v=%s", Application.getInstance().getString(R.string.city_name), creationTimestamp);        
        ByteArrayRequest byteRequest = new ByteArrayRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
			
			@Override
			public void onResponse(byte[] response) {
				Log.d(getClass().getName(), "Success from database request");
												
				// An empty body counts as failure; the check timestamp is not updated, so the next
				// call tries again.
				if (response.length == 0 || !copyDatabaseFromBytes(response)) {
					try {
						callback.onError();
					} catch (Exception e) {
						Log.e(getClass().getName(), "Cannot notify load error callback", e);
					}
					return;
				}						
								
				// The six-hour window starts only after a successful copy.
				preferences.edit().putLong("database_check_timestamp", System.currentTimeMillis()).commit();

				try {
					callback.onSuccess();
				} catch (Exception e) {
					Log.e(getClass().getName(), "Cannot notify load success callback", e);
				}				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.w(getClass().getName(), "Error from database request");					                    				
				
				// A null error, or any status other than 302, falls through to onError.
				if (error != null) {
					// A 302 counts as success with nothing to copy, and it also starts the
					// six-hour window.
					if (error.networkResponse != null && error.networkResponse.statusCode == 302) {
						preferences.edit().putLong("database_check_timestamp", System.currentTimeMillis()).commit();										
						
						try {
							callback.onSuccess();
						} catch (Exception e) {
							Log.e(getClass().getName(), "Cannot notify load success callback", e);
						}
						
						Log.d(getClass().getName(), "There is no new database version");					
						return;
					}
					Log.w(getClass().getName(), "Error = " + error.getMessage(), error.getCause());
				}				
				
				try {
					callback.onError();
				} catch (Exception e) {
					Log.e(getClass().getName(), "Cannot notify load error callback", e);
				}
			}
		});
      
		requestQueue.add(byteRequest);
	}
	
	/**
	 * Update stations states (via HTTP request)
	 * 
	 * @param callback Interface notified when success or error is raised
	 */
	public void updateStationStates(final StatesCallback callback) {	
				
		// Drops any queued states request with the same tag, so only the latest request is
		// answered.
		requestQueue.cancelAll("stations states");
		
		String url = String.format("http://bikes.example/api?json&c=%s", Application.getInstance().getString(R.string.city_name));        
		Log.d(getClass().getName(), "Stations states request : " + url);		
        
		StationStatesRequest stationsRequest = new StationStatesRequest(url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(final String response) {
				Log.d(getClass().getName(), "Update stations states request response");
				// On this path the callback is not called.
				if (response == null) {
					Log.d(getClass().getName(), "Response is null, abort");
					return;
				}
				
				// Cancels an earlier unfinished parse task before starting a new one.
				cancelStatesTask();					
				
				// The task gets this updater but not the callback.
				statesTask = new StationStatesTask(DatabaseUpdater.this, response);
				statesTask.execute();
			}
		}, new Response.ErrorListener() {
            
            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.w(getClass().getName(), "Update stations states request error : " + error.getMessage());
            	if (error.networkResponse != null) {
                	Log.w(getClass().getName(), "Update stations states request error status code : " + error.networkResponse.statusCode);
            	} else {
            		Log.w(getClass().getName(), "Update stations states request error network response null");
            	}
            	
				try {
					// The callback is notified on error too, so the caller can stop waiting.
					callback.onFinished();
				} catch (Exception e) {
					Log.e(getClass().getName(), "Cannot notify load success callback", e);
				}           	
            }
        });
		stationsRequest.setTag("stations states");
		requestQueue.add(stationsRequest);
	}
	
	public MapActivity getMapActivity() {
		return mapActivity;
	}

	/**
	 * Detach the stations states task and notify the map activity
	 * 
	 */
	public void abort() {
		// Unlike cancelStatesTask, this only detaches the task and does not cancel it.
		if (statesTask != null) {
			statesTask.setUpdater(null);
			statesTask = null;
		}
		
		// After release mapActivity is null, so an abort then notifies no one.
		if (mapActivity != null) {
			mapActivity.onUpdateAborted();
		}
	}
}
