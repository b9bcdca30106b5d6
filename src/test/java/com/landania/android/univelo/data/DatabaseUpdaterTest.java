/*
 * Robolectric tests for the station database check done at launch, driven by the
 * database_check_timestamp preference and the test server. A check stamped five hours ago is
 * skipped even with the server down. One stamped seven hours ago runs again and writes a newer
 * stamp. A failed first check shows a loading failure, keeps the favourites button disabled and
 * leaves the stamp at 0.
 */
package com.landania.android.univelo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.landania.android.univelo.AppTestBase;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.nancy.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseUpdaterTest extends AppTestBase {

    /**
     * These are the same default preferences the app writes, so the tests can seed and inspect the
     * check stamp.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aCheckWithinSixHoursIsSkipped() {
        server.stop();
        // 5 * 3600000 ms is five hours, inside the six-hour window, so loading still completes
        // with the server stopped, and the state line reports no update ever.
        preferences.edit().putLong("database_check_timestamp", System.currentTimeMillis() - 5 * 3600000).commit();
        MapActivity activity = launch();
        until(activity.findViewById(R.id.bottom_favorites_button)::isEnabled);
        until(() -> text(activity, R.id.state_textview).equals("Erreur de mise à jour (dernière mise à jour : jamais)"));
    }

    @Test
    public void afterSixHoursA302KeepsTheDatabase() {
        launchLoaded();
        // Station 7 is deleted locally and the stamp is set seven hours back, so the next launch
        // checks again. A newer stamp with 7 still missing and 6 present shows that the check ran
        // but kept the local database.
        DatabaseManager.getInstance().getSession().getStationDao().deleteByKey(7L);
        long checked = System.currentTimeMillis() - 7 * 3600000;
        preferences.edit().putLong("database_check_timestamp", checked).commit();

        MapActivity activity = launch();
        until(activity.findViewById(R.id.bottom_favorites_button)::isEnabled);
        assertTrue(preferences.getLong("database_check_timestamp", 0) > checked);
        assertNull(station(7));
        assertNotNull(station(6));
    }

    @Test
    public void aFailedCheckShowsTheLoadingFailure() {
        server.stop();
        MapActivity activity = launch();
        until(() -> text(activity, R.id.state_textview).equals("Échec du chargement des stations"));
        // An extra idle lets pending main-thread work finish first, so a late enable of the button
        // would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.bottom_favorites_button).isEnabled());
        // A failed check writes no stamp, so the preference still reads its default of 0.
        assertEquals(0, preferences.getLong("database_check_timestamp", 0));
    }
}
