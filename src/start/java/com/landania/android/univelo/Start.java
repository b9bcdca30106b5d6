/*
 * Runs the app once under Robolectric against a local BikeServer fed from the stubs station file,
 * reached through the HTTP proxy system properties. It launches MapActivity with the launcher
 * intent and runs the main looper until markers exist and the state bar no longer contains an
 * ellipsis. It then prints the state bar, whether the banner view is visible, and each marker's
 * station with its counts and icon name. The proxy properties are cleared and the server stopped
 * even when a step throws.
 */
package com.landania.android.univelo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.model.gen.StationDao;
import com.landania.android.univelo.nancy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import bikeserver.BikeServer;

/**
 * Starts the app under Robolectric, its host here: the stand-in bike server on this machine,
 * MapActivity launched as Android's launcher does, its main looper run until the database and the
 * first states are in; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BikeServer server = new BikeServer(new File("stubs/stations.csv"));
        // From here on, every plain HTTP connection of the process goes to the local server,
        // whatever host the app's URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup takes the activity through create, start and resume, as a normal launch would.
            MapActivity activity = Robolectric.buildActivity(MapActivity.class, launch).setup().get();
            TextView state = (TextView) activity.findViewById(R.id.state_textview);
            SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
            long deadline = System.currentTimeMillis() + 30000;
            // After 30 seconds the loop stops without failing, and the screen is printed as it
            // stands then.
            while (System.currentTimeMillis() < deadline
                    && (map.getMap().markers.isEmpty() || state.getText().toString().contains("…"))) {
                // Runs the main thread work posted so far, such as task results; the short sleep
                // leaves time to background threads and the server.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }

            System.out.println("State bar: " + state.getText());
            System.out.println("Banner shown: " + (activity.findViewById(R.id.velivelo_view).getVisibility() == View.VISIBLE));
            StationDao stations = DatabaseManager.getInstance().getSession().getStationDao();
            for (Marker marker : map.getMap().markers) {
                // Markers are matched to rows by exact coordinates; unique throws if two stations
                // share a position, and the print below fails if none matches.
                Station station = stations.queryBuilder().where(StationDao.Properties.Latitude.eq(marker.position.latitude),
                        StationDao.Properties.Longitude.eq(marker.position.longitude)).unique();
                System.out.println("Marker: " + station.getName() + " (" + station.getAvailableBikes() + " vélos, "
                        + station.getFreePlaces() + " places) icon "
                        + activity.getResources().getResourceEntryName(marker.icon.resourceId));
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
