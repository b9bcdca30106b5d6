/*
 * Queries, off the UI thread, the stations whose latitude and longitude both fall within the
 * ranges spanned by the two corners given at construction. It then gives the list, or null after a
 * failed read, to the MapActivity on the UI thread unless the task has been detached.
 */
package com.landania.android.univelo.geocode;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.model.gen.StationDao;

import java.util.List;

/**
 * Stations task reading the stations inside the visible bounds from the database.
 * 
 */
public class StationsTask extends MapAsyncTask {

   private final LatLng southwest;

   private final LatLng northeast;

   public StationsTask(final MapActivity argActivity, final LatLng argSouthwest, final LatLng argNortheast) {
      super(argActivity);
      southwest = argSouthwest;
      northeast = argNortheast;
   }

   /**
    * Runs off the UI thread and returns null when the database cannot be read.
    */
   @Override
   protected Object doInBackground(final Object[] argObj) {
      try {
         // SQL between is inclusive at both ends and needs the lower bound first, so bounds whose
         // southwest longitude is greater than the northeast one give an empty list.
         return DatabaseManager.getInstance().getSession().getStationDao().queryBuilder()
            .where(StationDao.Properties.Latitude.between(southwest.latitude, northeast.latitude),
               StationDao.Properties.Longitude.between(southwest.longitude, northeast.longitude)).list();
      } catch (final Exception e) {
         Log.e(getClass().getName(), "Cannot read stations", e);
         return null;
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void onPostExecute(final Object result) {
      // Null once MapAsyncTask.cancelTask has detached the task, so a map that has gone receives
      // no result.
      if (activity != null) {
         ((MapActivity) activity).onStationsLoaded((List<Station>) result);
      }
   }
}
