/*
 * Loads the stations whose ids are in the set given at construction, on a background thread and
 * sorted by name, and hands the list to the FavoritesActivity that started it; a failed read hands
 * it null. The activity reference comes from MapAsyncTask, so a task detached through cancelTask
 * delivers nothing.
 */
package com.landania.android.univelo.geocode;

import android.util.Log;

import com.landania.android.univelo.activity.FavoritesActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.model.gen.StationDao;

import java.util.List;
import java.util.Set;

/**
 * Favorites task reading the favorite stations from the database.
 * 
 */
public class FavoritesTask extends MapAsyncTask {

   private final Set<Long> ids;

   public FavoritesTask(final FavoritesActivity argActivity, final Set<Long> argIds) {
      super(argActivity);
      ids = argIds;
   }

   /**
    * Runs off the UI thread and returns null when the database cannot be read.
    */
   @Override
   protected Object doInBackground(final Object[] argObj) {
      try {
         // The in clause simply leaves out ids with no matching row, so a stored favorite id that
         // is no longer in the database yields no entry.
         return DatabaseManager.getInstance().getSession().getStationDao().queryBuilder()
            .where(StationDao.Properties.Id.in(ids)).orderAsc(StationDao.Properties.Name).list();
      } catch (final Exception e) {
         Log.e(getClass().getName(), "Cannot read favorite stations", e);
         return null;
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void onPostExecute(final Object result) {
      // Null once MapAsyncTask.cancelTask has detached the task; a null result is still passed on
      // as it is.
      if (activity != null) {
         ((FavoritesActivity) activity).showStations((List<Station>) result);
      }
   }
}
