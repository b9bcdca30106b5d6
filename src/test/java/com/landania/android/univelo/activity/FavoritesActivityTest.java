/*
 * Tests FavoritesActivity through the whole app. Two stations are starred from the map, and the
 * favorites screen is opened with the intent the map started. A row is swiped away and the
 * remaining one tapped, and the result is then fed back to the map. A second test checks that the
 * up button alone returns the set the screen was given.
 */
package com.landania.android.univelo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.landania.android.univelo.AppTestBase;
import com.landania.android.univelo.nancy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Set;

public class FavoritesActivityTest extends AppTestBase {

    /**
     * Sends one touch at the given x and a fixed y of 20, on the first row, then lets 50 ms of
     * looper time pass so posted work and animations advance.
     */
    private static void touch(ListView list, int action, float x) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void listsTheFavouritesRemovesSwipedOnesAndReturnsTheTappedStation() {
        MapActivity map = launchLoaded();
        for (long id : new long[] { 1, 3 }) {
            tap(map, id);
            map.findViewById(R.id.add_favorites_button).performClick();
        }
        map.findViewById(R.id.bottom_favorites_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();

        FavoritesActivity favorites = launch(FavoritesActivity.class, request.intent);
        ListView list = (ListView) favorites.findViewById(R.id.list);
        until(() -> list.getChildCount() == 2);
        // The task sorts by name, so Cathédrale is expected in the first row.
        assertEquals("Cathédrale", ((TextView) list.getChildAt(0).findViewById(R.id.jauge_view_title)).getText());
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.jauge_view_available_text)).getText());

        // The finger moves 240 px to the right: the first move passes the slop and starts the
        // swipe, and the up event at the same x dismisses if the drag exceeds half the row width
        // or counts as a fling.
        touch(list, MotionEvent.ACTION_DOWN, 20);
        touch(list, MotionEvent.ACTION_MOVE, 120);
        touch(list, MotionEvent.ACTION_MOVE, 260);
        touch(list, MotionEvent.ACTION_UP, 260);
        // Two seconds covers the slide and collapse animations, so onDismiss has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> list.getAdapter().getCount() == 1);
        // Only id 1 is left, stored as a comma-joined list of one id.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(favorites).getString("favorite stations", null));

        // Tapping the remaining row ends the activity with the favorites set as its result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(favorites.isFinishing());
        Intent result = shadowOf(favorites).getResultIntent();
        // The extra holds the set of ids left after the swipe, here only 1.
        assertEquals(Set.of(1L), result.getExtras().get("favorite stations"));

        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The map handles the result by showing Place Stanislas in the top left panel, with the
        // camera at zoom 16.
        until(() -> text(map, R.id.top_left_station_title).equals("Place Stanislas"));
        assertEquals(16f, map(map).getCameraPosition().zoom, 0f);
    }

    @Test
    public void upReturnsTheFavourites() {
        // Started directly with a one-id set, with no map activity involved.
        Intent intent = new Intent().putExtra("favorite stations", new java.util.HashSet<>(Set.of(2L)));
        FavoritesActivity favorites = launch(FavoritesActivity.class, intent);
        // Home on the action bar finishes the activity and returns the given set unchanged.
        shadowOf(favorites).clickMenuItem(android.R.id.home);
        assertTrue(favorites.isFinishing());
        assertEquals(Set.of(2L), shadowOf(favorites).getResultIntent().getExtras().get("favorite stations"));
    }
}
