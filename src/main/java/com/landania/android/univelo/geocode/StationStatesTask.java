/*
 * Parses a stations states answer off the UI thread, copies each listed station's bike and free
 * place counts onto its stored row, and writes the changed rows back in one transaction. Back on
 * the UI thread, control returns to the DatabaseUpdater: a failure makes it abort, a success tells
 * its map activity that the states changed. setUpdater can replace or clear the updater, and a
 * cleared updater makes the task drop its result.
 */
package com.landania.android.univelo.geocode;

import android.os.AsyncTask;
import android.util.Log;

import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.data.DatabaseUpdater;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.model.gen.StationDao;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations states task parsing the states answer and storing the bikes and free places counts.
 * The answer is a JSON array of {"id", "available", "free"} objects.
 * 
 */
public class StationStatesTask extends AsyncTask<Object, Object, Boolean> {

   private DatabaseUpdater updater;

   private final String response;

   public StationStatesTask(final DatabaseUpdater argUpdater, final String argResponse) {
      updater = argUpdater;
      response = argResponse;
   }

   /**
    * Passing null detaches the task, so onPostExecute ignores the outcome.
    */
   public void setUpdater(final DatabaseUpdater argUpdater) {
      updater = argUpdater;
   }

   /**
    * Runs off the UI thread and returns false when the answer cannot be read or stored.
    */
   @Override
   protected Boolean doInBackground(final Object... argObj) {
      try {
         final JSONArray states = new JSONArray(response);
         final StationDao dao = DatabaseManager.getInstance().getSession().getStationDao();
         final List<Station> stations = new ArrayList<Station>();
         for (int i = 0; i < states.length(); i++) {
            final JSONObject state = states.getJSONObject(i);
            // Ids the database does not hold are skipped rather than inserted, so an answer can
            // only update stations already stored.
            final Station station = dao.load(state.getLong("id"));
            if (station != null) {
               station.setAvailableBikes(state.getInt("available"));
               station.setFreePlaces(state.getInt("free"));
               stations.add(station);
            }
         }
         // Rows are changed only in memory until this call, so a parsing error or a missing key
         // anywhere in the answer means nothing is stored.
         dao.updateInTx(stations);
         return true;
      } catch (final Exception e) {
         Log.e(getClass().getName(), "Cannot read stations states", e);
         return false;
      }
   }

   @Override
   protected void onPostExecute(final Boolean result) {
      if (updater == null) {
         return;
      }
      // Never null here, since doInBackground only returns true or false.
      if (!result) {
         updater.abort();
         return;
      }
      final MapActivity activity = updater.getMapActivity();
      if (activity != null) {
         activity.onStationsStatesUpdated();
      }
   }
}
