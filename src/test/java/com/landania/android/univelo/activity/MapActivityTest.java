/*
 * Robolectric tests for the map screen, built on AppTestBase helpers such as launch, map, marker,
 * tap, editStation and server. They cover the first camera view and the station database, the
 * timed state refresh with its error and reconnection paths, markers for each mode and zoom, and
 * the station bar with its gauge, favourite and alert buttons. They also cover address search,
 * device location and the banner's display counts. Shared state sits in the default
 * SharedPreferences, which the tests seed and read with the keys the activity uses, and in the
 * shadow geocoder's static answer.
 */
package com.landania.android.univelo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.landania.android.univelo.AppTestBase;
import com.landania.android.univelo.nancy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Config(shadows = MapActivityTest.ShadowBoundedGeocoder.class)
public class MapActivityTest extends AppTestBase {

    /** The geocoder's answer: Robolectric does not cover the bounded search. */
    @Implements(Geocoder.class)
    public static class ShadowBoundedGeocoder {
        /**
         * This field is static and mutable, and search() puts a fresh list here before each
         * lookup, so an earlier answer is not returned again; an empty list means no match.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Always reports a geocoder as available on the simulated device.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double swLat, double swLng, double neLat,
                double neLng) {
            // The name, the result limit and the bounding box are all ignored, so the caller's
            // bounds do not filter anything. The test must put in only the address it wants
            // returned.
            return answer;
        }
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * An image button carries its picture as its drawable and any other view carries it as its
     * background. Either way, the shadow reports the resource id it was built from, so tests can
     * compare it with R.drawable constants.
     */
    private static int drawableOf(View view) {
        return shadowOf(view instanceof ImageButton ? ((ImageButton) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void moveCamera(MapActivity activity, double latitude, double longitude, float zoom) {
        map(activity).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom)));
    }

    /**
     * Latitude and longitude allow 1e-9 for floating-point noise, but zoom must match exactly; the
     * zoom levels checked here are whole values such as 15 and 16.
     */
    private static void assertCamera(MapActivity activity, double latitude, double longitude, float zoom) {
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(latitude, camera.target.latitude, 1e-9);
        assertEquals(longitude, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0f);
    }

    @Test
    public void opensOnTheCityAndLoadsTheStationDatabase() {
        MapActivity activity = launch();
        // With no device location set, launch centres on 48.6921, 6.1844 at zoom 15.
        assertCamera(activity, 48.6921, 6.1844, 15f);
        // The favourites button turning enabled marks the end of loading, after which the
        // stations.db file must exist and be non-empty.
        until(activity.findViewById(R.id.bottom_favorites_button)::isEnabled);
        assertTrue(activity.getDatabasePath("stations.db").length() > 0);
    }

    @Test
    public void downloadsTheStatesAtOnceThenEvery45Seconds() throws Exception {
        MapActivity activity = launchLoaded();
        // The state line reports a fresh update straight after launch, with no simulated time
        // advanced, so the first download does not wait for the 45-second period.
        assertEquals("Mis à jour il y a moins d'une minute", text(activity, R.id.state_textview));
        assertEquals("pin_5", icon(activity, 1));
        // The edited line's fifth field is 1, and after the next 45-second tick station 1's icon
        // is expected to change from pin_5 to pin_1.
        editStation(1, "1;Place Stanislas;48.6935;6.1832;1;14");
        idleFor(45);
        until(() -> icon(activity, 1).equals("pin_1"));

        // With the server stopped, the next tick fails and the state line switches to the error
        // text.
        server.stop();
        idleFor(45);
        until(() -> text(activity, R.id.state_textview).startsWith("Erreur de mise à jour"));

        // Regaining the network after the failed update restarts the loop at once
        serve();
        // The network drops to none and then comes back as connected Wi-Fi, as in a real
        // reconnect. Each setNetwork call broadcasts CONNECTIVITY_ACTION and idles the looper so
        // the receiver runs.
        setNetwork(activity, null);
        setNetwork(activity, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        until(() -> text(activity, R.id.state_textview).startsWith("Mis à jour"));
    }

    @Test
    public void aMapDestroyedWithoutFinishingStopsItsUpdates() {
        // As on rotation: the activity is destroyed while not finishing
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        until(() -> text(controller.get(), R.id.state_textview).equals("Mis à jour il y a moins d'une minute"));
        // The destroyed activity's own view is read after 45 more simulated seconds, and its text
        // must still be the one set before destroy.
        controller.pause().stop().destroy();
        idleFor(45);
        assertEquals("Mis à jour il y a moins d'une minute", text(controller.get(), R.id.state_textview));
    }

    private static void setNetwork(MapActivity activity, NetworkInfo network) {
        // A null NetworkInfo simulates having no active network at all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tellsHowLongAgoTheLastUpdateWas() throws Exception {
        // The database check is stamped as just done and the server is stopped, so the states
        // download fails and the text depends only on the stored last-update time.
        server.stop();
        preferences().edit().putLong("database_check_timestamp", System.currentTimeMillis())
                .putLong("last_stations_states_update_ms", System.currentTimeMillis() - 5 * 60000).commit();
        MapActivity activity = launch();
        until(() -> text(activity, R.id.state_textview).equals(
                "Erreur de mise à jour (dernière mise à jour : il y a 5 minutes)"));

        preferences().edit().putLong("last_stations_states_update_ms", System.currentTimeMillis() - 3 * 3600000).commit();
        // A second launch rereads the preference, so the age it shows comes from the new
        // timestamp.
        MapActivity later = launch();
        until(() -> text(later, R.id.state_textview).endsWith("il y a 3 heures)"));
    }

    @Test
    public void anUnreadableStatesAnswerShowsTheUpdateError() throws Exception {
        MapActivity activity = launchLoaded();
        // A word in place of the fifth field makes the states answer unreadable. The error text
        // then appears, and station 1 keeps its last good icon, pin_5.
        editStation(1, "1;Place Stanislas;48.6935;6.1832;beaucoup;14");
        idleFor(45);
        until(() -> text(activity, R.id.state_textview).startsWith("Erreur de mise à jour"));
        assertEquals("pin_5", icon(activity, 1));
    }

    @Test
    public void showsTheVisibleStationsForTheModeAndClearsThemZoomedOut() {
        MapActivity activity = launchLoaded();
        // Only five markers exist at the start view; station 6 has none until the camera moves
        // toward it later.
        assertEquals(5, map(activity).markers.size());
        assertNull(marker(activity, 6));
        assertEquals("pin_0", icon(activity, 2));

        // In the free mode, the free button shows its pushed drawable and the available button
        // goes back to its normal one.
        activity.findViewById(R.id.bottom_free_button).performClick();
        assertEquals(R.drawable.free_pushed, drawableOf(activity.findViewById(R.id.bottom_free_button)));
        assertEquals(R.drawable.avail, drawableOf(activity.findViewById(R.id.bottom_available_button)));
        // These are the expected icons for stations 1 to 5 in order, and index id - 1 maps each
        // station id to its entry.
        String[] freePlaces = { "pin", "pin", "pin_8", "pin_3", "pin_0" };
        for (int id = 1; id <= 5; id++) {
            assertEquals(freePlaces[id - 1], icon(activity, id));
        }
        activity.findViewById(R.id.bottom_available_button).performClick();
        assertEquals("pin_0", icon(activity, 2));

        // At zoom 13 every marker is removed, even though the centre is unchanged.
        moveCamera(activity, 48.6921, 6.1844, 13f);
        assertTrue(map(activity).markers.isEmpty());
    }

    @Test
    public void tappingAMarkerShowsItsStationBar() {
        MapActivity activity = launchLoaded();
        // One second of looper time lets the bar slide into place at Y 0. After a deselect it ends
        // above the screen, with a negative Y.
        tap(activity, 1);
        idleFor(1);
        View bar = activity.findViewById(R.id.top);
        assertEquals(0f, bar.getY(), 0f);
        assertEquals("Place Stanislas", text(activity, R.id.top_left_station_title));
        // For station 1 the gauge reads 5 on the left and 10 on the right.
        assertEquals("5", text(activity, R.id.top_left_jauge_left_text));
        assertEquals("10", text(activity, R.id.top_left_jauge_right_text));
        assertEquals("pin_5", icon(activity, 1));
        // While a station is selected, the other markers switch to their _alpha icon, and they
        // switch back once it is deselected.
        assertEquals("pin_0_alpha", icon(activity, 2));

        View hint = activity.findViewById(R.id.show_station_first_time_view);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Back hides the first-time hint and stores show_station_first_time as false.
        activity.onBackPressed();
        idleFor(1);
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(preferences().getBoolean("show_station_first_time", true));

        // The map click listener is called directly with a point that is no marker, and this
        // deselects the station.
        map(activity).mapClickListener.onMapClick(new LatLng(48.69, 6.18));
        idleFor(1);
        assertTrue(bar.getY() < 0);
        assertEquals("pin_0", icon(activity, 2));

        // Moving the selected station off screen deselects it too
        tap(activity, 2);
        moveCamera(activity, 48.6898, 6.1740, 16f);
        until(() -> marker(activity, 6) != null);
        assertEquals("pin_7", icon(activity, 6));
    }

    @Test
    public void theGaugeColourFollowsTheBikeCount() {
        MapActivity activity = launchLoaded();
        View gauge = activity.findViewById(R.id.top_left_jauge_left);
        View fill = activity.findViewById(R.id.top_left_jauge_background_fill);
        // Stations 2, 3 and 5 give the red, orange and green gauges; the red case pairs with the
        // empty fill.
        tap(activity, 2);
        assertEquals(R.drawable.jauge_background_left_red, drawableOf(gauge));
        assertEquals(R.drawable.jauge_background_repeat_empty, drawableOf(fill));
        tap(activity, 3);
        assertEquals(R.drawable.jauge_background_left_orange, drawableOf(gauge));
        assertEquals(R.drawable.jauge_background_repeat_orange, drawableOf(fill));
        tap(activity, 5);
        assertEquals(R.drawable.jauge_background_left_green, drawableOf(gauge));
        assertEquals(R.drawable.jauge_background_repeat_green, drawableOf(fill));
    }

    @Test
    public void theStarTogglesTheSelectedStationInTheFavourites() {
        MapActivity activity = launchLoaded();
        tap(activity, 1);
        View star = activity.findViewById(R.id.add_favorites_button);
        // Favourites are stored as a string of station ids: the first click stores "1" and the
        // second leaves an empty string.
        star.performClick();
        assertEquals("1", preferences().getString("favorite stations", null));
        assertEquals(R.drawable.star, drawableOf(star));
        star.performClick();
        assertEquals("", preferences().getString("favorite stations", null));
        assertEquals(R.drawable.star_disabled, drawableOf(star));
    }

    @Test
    public void theBellRegistersAndRemovesTheAlertOnTheServer() {
        MapActivity activity = launchLoaded();
        // The test reads the registration id once it is stored, so it can look for that id in the
        // server's alert list for station 1.
        until(() -> preferences().getString("registration_id", null) != null);
        String registrationId = preferences().getString("registration_id", null);
        tap(activity, 1);
        View bell = activity.findViewById(R.id.alert_button);
        bell.performClick();
        assertEquals(R.drawable.alert, drawableOf(bell));
        // The server's alert list for station 1 first gains the id and empties after the second
        // click, and the stored alert stations string also ends up empty.
        until(() -> server.alerts(1).contains(registrationId));
        bell.performClick();
        until(() -> server.alerts(1).isEmpty());
        assertEquals(R.drawable.alert_disabled, drawableOf(bell));
        assertEquals("", preferences().getString("alert stations", null));
    }

    @Test
    public void aRefusedAlertChangeIsUndone() throws Exception {
        // Station 1 starts with an alert, so the two bell clicks test both a refused enable
        // (station 3) and a refused disable (station 1).
        preferences().edit().putString("alert stations", "1").commit();
        MapActivity activity = launchLoaded();
        // After the served lines for stations 1 and 3 are emptied, their alert changes fail. Each
        // failure shows a toast naming the station, and the bell icon and the stored list return
        // to their earlier state.
        editStation(1, "");
        editStation(3, "");
        View bell = activity.findViewById(R.id.alert_button);
        tap(activity, 3);
        bell.performClick();
        until(() -> "Impossible d'activer l'alerte pour Cathédrale".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.alert_disabled, drawableOf(bell));
        assertEquals("1", preferences().getString("alert stations", null));

        tap(activity, 1);
        bell.performClick();
        until(() -> "Impossible de désactiver l'alerte pour Place Stanislas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.alert, drawableOf(bell));
        assertEquals("1", preferences().getString("alert stations", null));
    }

    private static void search(MapActivity activity, String text, double latitude, double longitude) {
        // The fake geocoder answers with the given point only for text containing "Place"; any
        // other text gets an empty list.
        ShadowBoundedGeocoder.answer = new ArrayList<>();
        if (text.contains("Place")) {
            Address address = new Address(Locale.FRANCE);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            ShadowBoundedGeocoder.answer.add(address);
        }
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_layout).getVisibility());
        EditText field = (EditText) activity.findViewById(R.id.search_edit_text);
        field.setText(text);
        // IME_ACTION_SEARCH simulates the keyboard's search key, and after it the search layout
        // must be hidden.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
    }

    @Test
    public void searchMovesTheCameraToTheAddress() {
        MapActivity activity = launchLoaded();
        search(activity, "Place Stanislas", 48.6935, 6.1832);
        // A found address moves the camera to its point at zoom 16.
        until(() -> map(activity).getCameraPosition().zoom == 16f);
        assertCamera(activity, 48.6935, 6.1832, 16f);
    }

    @Test
    public void searchWarnsWhenNothingOrAPlaceOutsideTheCityIsFound() {
        MapActivity activity = launchLoaded();
        // No result leaves the camera on the start view and shows a toast. A result outside the
        // city still moves the camera there, but warns.
        search(activity, "Nulle part", 0, 0);
        until(() -> "Aucune adresse trouvée".equals(ShadowToast.getTextOfLatestToast()));
        assertCamera(activity, 48.6921, 6.1844, 15f);

        search(activity, "Place de la Concorde", 48.8656, 2.3212);
        until(() -> "Cette position est en dehors de la ville".equals(ShadowToast.getTextOfLatestToast()));
        assertCamera(activity, 48.8656, 2.3212, 16f);

        // The toast record is cleared so that the blank query can be shown to produce no toast at
        // all, not just no new text.
        ShadowToast.reset();
        search(activity, "   ", 0, 0);
        idleFor(1);
        assertNull(ShadowToast.getLatestToast());
    }

    private static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void theLocationButtonCentresOnTheDevice() {
        MapActivity activity = launchLoaded();
        locate(48.6900, 6.1800);
        activity.findViewById(R.id.bottom_location_button).performClick();
        assertCamera(activity, 48.6900, 6.1800, 16f);

        locate(48.8656, 2.3212);
        activity.findViewById(R.id.bottom_location_button).performClick();
        // A position outside the city is still centred on, and the outside-city toast is shown.
        assertCamera(activity, 48.8656, 2.3212, 16f);
        assertEquals("Cette position est en dehors de la ville", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onConnectionTheMapCentresOnlyOnADeviceInsideTheCity() {
        // At launch, a device outside the city leaves the zoom-15 default view, while one inside
        // gets a zoom-16 view centred on it.
        locate(48.8656, 2.3212);
        assertCamera(launch(), 48.6921, 6.1844, 15f);
        locate(48.6900, 6.1800);
        assertCamera(launch(), 48.6900, 6.1800, 16f);
    }

    @Test
    public void theBannerShowsOnFirstOpeningAndHidesOnLaterOrNoThanks() {
        MapActivity activity = launch();
        View banner = activity.findViewById(R.id.velivelo_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(text(activity, R.id.velivelo_content).contains("Véli Vélo"));
        activity.findViewById(R.id.velivelo_download).performClick();
        assertEquals("market://details?id=io.velivelo",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // "Later" hides the banner and leaves opening_count at 1, and "No thanks" raises
        // no_thanks_count to 1.
        activity.findViewById(R.id.velivelo_later).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, preferences().getInt("velivelo.opening_count", 0));

        activity.findViewById(R.id.velivelo_no).performClick();
        assertEquals(1, preferences().getInt("velivelo.no_thanks_count", 0));
    }

    @Test
    public void theBannerFollowsTheOpeningAndRefusalCounts() {
        // opening count, refusals, shown
        int[][] cases = { { 5, 0, 1 }, { 7, 0, 0 }, { 50, 1, 1 }, { 55, 1, 0 }, { 100, 2, 1 }, { 50, 2, 0 }, { 100, 3, 0 } };
        // Each case seeds both counts, then builds a new activity. A shown banner leaves
        // opening_count as it was, while a hidden one adds 1: for example, 7/0 is hidden and
        // becomes 8, while 5/0 and 50/1 are shown.
        for (int[] c : cases) {
            preferences().edit().putInt("velivelo.opening_count", c[0]).putInt("velivelo.no_thanks_count", c[1]).commit();
            // Only create() runs, so the banner's visibility and the count write happen during
            // onCreate.
            MapActivity activity = Robolectric.buildActivity(MapActivity.class).create().get();
            boolean shown = activity.findViewById(R.id.velivelo_view).getVisibility() == View.VISIBLE;
            // The message gives the case as count/refusals, so a failure names the pair that
            // broke.
            assertEquals(c[0] + "/" + c[1], c[2] == 1, shown);
            assertEquals(c[0] + (shown ? 0 : 1), preferences().getInt("velivelo.opening_count", 0));
        }
    }
}
