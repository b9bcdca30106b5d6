/*
 * Shows the user's favorite stations in a list, loaded asynchronously from the station ids that
 * the launching intent passes under "favorite stations". onStart starts a FavoritesTask, which
 * hands its result back through showStations, and onStop cancels it. Tapping a row puts that
 * station into the intent and finishes. On API 12 and above, swiping rows removes those stations
 * from the list and from the id set, and saves the set to shared preferences. Back, home and row
 * taps all leave through finishWithResult, which returns the possibly reduced id set with
 * RESULT_OK.
 */
package com.landania.android.univelo.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.landania.android.univelo.adapter.StationAdapter;
import com.landania.android.univelo.listener.DismissTouchListener;
import com.landania.android.univelo.data.PreferencesWriter;
import com.landania.android.univelo.geocode.FavoritesTask;
import com.landania.android.univelo.geocode.MapAsyncTask;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Favorites activity displaying favorites stations in a list
 * Each station is deletable with swiping a row
 *
 */
public class FavoritesActivity extends SherlockFragmentActivity {
	
	/**
	 * Backing list shared with the adapter; it is changed in place and the adapter is notified, so
	 * the adapter must keep wrapping this same instance.
	 */
	private List<Station> stations;
	/**
	 * Filled from the intent in onCreate, it shrinks as rows are dismissed and is handed back in
	 * the result; the cast in finishWithResult requires the caller to have passed a HashSet.
	 */
	private Set<Long> favoriteIds;
	private ListView listView;
	private StationAdapter adapter;
	private SharedPreferences preferences;
	private PreferencesWriter stationPrefs;
	private FavoritesTask favoritesTask;
	
	/**
	 * Set the result and finish the activity
	 * 
	 */
	private void finishWithResult() {
		// Reuses the launching intent as the result, so an extra such as "station" set on a row
		// click travels back with the id set.
		getIntent().putExtra("favorite stations", (HashSet<Long>)favoriteIds);
		setResult(RESULT_OK, getIntent());
        finish();
        // Replaces the default exit animation with a slide-down; it is called after finish() so it
        // applies to this activity's exit.
        overridePendingTransition(0, R.anim.slide_out_down);
	}
	
	/**
	 * Load favorite stations asynchronously
	 * 
	 */
	public void loadFavorites() {
		// Cancels any earlier load so only one task runs, then builds a new one, since an
		// AsyncTask instance can be executed only once.
		MapAsyncTask.cancelTask(favoritesTask);
		favoritesTask = new FavoritesTask(this, favoriteIds);
		favoritesTask.execute();
	}
	
	/**
	 * Show stations after retrieving them asynchronously
	 * 
	 * @param stations Stations found, or null on failure
	 */
	public void showStations(List<Station> stations) {
		// The task has delivered its result, so it is released through cancelTask and the field
		// takes the returned value, as in onStop.
		favoritesTask = MapAsyncTask.cancelTask(favoritesTask);
		// On failure the list keeps whatever it already showed.
		if (stations == null) {
			Log.w(getClass().getName(), "Cannot get stations from favorites stations task");
			return;
		}
		// Clearing and refilling the existing list, rather than assigning a new one, keeps the
		// adapter bound to the data it displays.
		this.stations.clear();
		this.stations.addAll(stations);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through finishWithResult instead of a plain finish, so dismissed favorites
		// reach the caller.
		finishWithResult();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        
        listView = (ListView) findViewById(R.id.list);        
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.favorites_activity_title);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	stationPrefs = new PreferencesWriter(preferences);
        
        stations = new ArrayList<Station>();
		adapter = new StationAdapter(this, stations);	
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Station station = adapter.getItem(position);
				getIntent().putExtra("station", station);
				finishWithResult();
			}
		});
		
    	// Swipe-to-dismiss is wired only on API level 12 and above; on older devices rows cannot
    	// be removed here.
    	if (Build.VERSION.SDK_INT >= 12) {
	    	DismissTouchListener touchListener = new DismissTouchListener(listView, new DismissTouchListener.DismissCallbacks() {
				
				@Override
				public boolean canDismiss(int position) {
					// Accepts only positions inside the adapter; with 3 rows, positions 0 to 2
					// pass and 3 is refused.
					return position <= adapter.getCount() - 1;
				}
				
				@Override
				public void onDismiss(ListView listView, int[] positions) {					
					// Each dismissed station is removed from the list by object and its id from
					// the favorite set.
					for (int position : positions) {
						Station station = adapter.getItem(position);
						stations.remove(station);
						favoriteIds.remove(station.getId());
					}
					adapter.notifyDataSetChanged();
					
					// Saving after every dismissal keeps the stored favorites current even if the
					// activity never reaches finishWithResult.
					stationPrefs.writeIds("favorite stations", favoriteIds);
				}
			});			
			listView.setOnTouchListener(touchListener);
			listView.setOnScrollListener(touchListener.makeScrollListener());
        }		
        
		// Read last, yet before any listener or onStart's loadFavorites uses it; the activity must
		// be started with extras, or getExtras() returns null here.
		favoriteIds = (Set<Long>) getIntent().getExtras().get("favorite stations");
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithResult();
				handled = true;
				break;
							
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
				
		// Reloads the stations each time the activity becomes visible.
		loadFavorites();		
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		
		// Cancels any pending load when the activity leaves the screen; onStart starts a fresh
		// one.
		favoritesTask = MapAsyncTask.cancelTask(favoritesTask);
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
}
