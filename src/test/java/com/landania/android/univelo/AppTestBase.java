/*
 * A base for the app's Robolectric tests. Before each test it copies the stubs station file to a
 * temporary file, starts a BikeServer on that copy, points the HTTP proxy properties at it and
 * clears the DatabaseManager singleton. After each test it pauses, stops and destroys every
 * activity launched through launch, stops the server, clears the properties and deletes the copy.
 * Helpers run the main looper until a condition holds and find a station's row, marker or icon;
 * editStation changes the served data during a test.
 */
package com.landania.android.univelo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.landania.android.univelo.activity.MapActivity;
import com.landania.android.univelo.database.DatabaseManager;
import com.landania.android.univelo.model.gen.Station;
import com.landania.android.univelo.nancy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bikeserver.BikeServer;

/** Plays the host: the stand-in bike server through the proxy setting, launches, the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BikeServer server;
    protected File stations;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        stations = File.createTempFile("stations", ".csv");
        // Each test gets its own copy, so editStation never alters the shared stubs file.
        Files.write(stations.toPath(), Files.readAllBytes(Paths.get("stubs/stations.csv")));
        serve();
        // The process of each test is new: so is its database session
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The next getInstance builds a new manager, so the session opens this test's database
        // rather than one cached by an earlier test.
        instance.set(null, null);
    }

    /**
     * Can be called again to serve the same data file from a new server; it does not stop any
     * server already running.
     */
    protected void serve() throws Exception {
        server = new BikeServer(stations);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDownHost() {
        for (ActivityController<?> controller : controllers) {
            try {
                // Any step may throw for an activity the test already finished; that is swallowed
                // so the rest of the teardown still runs.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stations.delete();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that tearDownHost can take the activity down.
        controllers.add(controller);
        return controller.get();
    }

    protected MapActivity launch() {
        return launch(MapActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launched, with the database and the first states in. */
    protected MapActivity launchLoaded() {
        MapActivity activity = launch();
        // The activity counts as ready once at least one marker is drawn and the state bar starts
        // with the updated text.
        until(() -> !map(activity).markers.isEmpty() && text(activity, R.id.state_textview).startsWith("Mis à jour"));
        return activity;
    }

    protected static void until(BooleanSupplier condition) {
        // 20 seconds in nanoseconds; nanoTime does not move with wall clock changes.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition met just at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static GoogleMap map(MapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Station station(long id) {
        return DatabaseManager.getInstance().getSession().getStationDao().load(id);
    }

    /** The marker of the station, or null. */
    protected static Marker marker(MapActivity activity, long id) {
        Station station = station(id);
        for (Marker marker : map(activity).markers) {
            // The first marker exactly at the station's position wins; an id missing from the
            // database makes station return null, and this line then throws.
            if (marker.position.latitude == station.getLatitude() && marker.position.longitude == station.getLongitude()) {
                return marker;
            }
        }
        return null;
    }

    protected static String icon(MapActivity activity, long id) {
        // Throws when the station has no marker.
        return activity.getResources().getResourceEntryName(marker(activity, id).icon.resourceId);
    }

    protected static void tap(MapActivity activity, long id) {
        // Calls the map's click listener directly, as a tap on the marker would.
        map(activity).markerClickListener.onMarkerClick(marker(activity, id));
    }

    /** Rewrites a station's line of the data file. */
    protected void editStation(long id, String line) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String old : Files.readAllLines(stations.toPath(), StandardCharsets.UTF_8)) {
            // Lines match on the leading id followed by a semicolon, so editing id 1 leaves the
            // line of id 12 untouched.
            lines.add(old.startsWith(id + ";") ? line : old);
        }
        Files.write(stations.toPath(), lines, StandardCharsets.UTF_8);
    }
}
