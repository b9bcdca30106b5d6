package com.landania.android.univelo.geocode;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Base of the tasks reporting their result to an activity. The activity is dropped when the
 * task is cancelled, so that no result reaches an activity that is gone.
 */
public abstract class MapAsyncTask extends AsyncTask<Object, Object, Object> {

   protected Activity activity;

   public MapAsyncTask(final Activity argActivity) {
      activity = argActivity;
   }

   public void setActivity(final Activity argActivity) {
      activity = argActivity;
   }

   /**
    * @return true if the task was still running and has been cancelled
    */
   public boolean cancelIfRunning() {
      // Cancelling a finished or already cancelled task would do nothing, so false tells the
      // caller nothing was stopped.
      if (getStatus() == Status.FINISHED || isCancelled()) {
         return false;
      }
      // true interrupts the background thread. A cancelled AsyncTask gets onCancelled instead of
      // onPostExecute.
      cancel(true);
      return true;
   }

   /**
    * Cancels the given task if any and detaches its activity.
    *
    * @return null, to clear the caller's reference
    */
   public static <T extends MapAsyncTask> T cancelTask(final T argTask) {
      // A null task is allowed. Null is returned in every case, so callers can write task =
      // cancelTask(task).
      if (argTask != null) {
         argTask.cancelIfRunning();
         argTask.setActivity(null);
      }
      return null;
   }
}
