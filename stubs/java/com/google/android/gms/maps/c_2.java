// Stand-in for Google Maps' map (a renderer, not served here): keeps the camera, the padding, the
// markers and the listeners, draws nothing. The host (a run or a test) taps through the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.h;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** Info window adapter. */
    public interface a_2 {
        View a(h marker);

        View b(h marker);
    }

    /** Camera change listener. */
    public interface b_2 {
        void a(CameraPosition position);
    }

    /** Map click listener. */
    public interface c_3 {
        void a(LatLng position);
    }

    /** Marker click listener. */
    public interface d {
        boolean a(h marker);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private a_2 infoWindowAdapter;
    private b_2 cameraListener;
    public c_3 mapClickListener;
    public d markerClickListener;
    public final List<h> markers = new ArrayList<h>();

    c_2(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /** My location layer. */
    public void a(boolean enabled) {
    }

    public UiSettings c() {
        return uiSettings;
    }

    public void a(a_2 adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(b_2 listener) {
        cameraListener = listener;
    }

    public void a(c_3 listener) {
        mapClickListener = listener;
    }

    public void a(d listener) {
        markerClickListener = listener;
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.a(camera);
        }
    }

    /** Animates the camera: here it reaches the end at once. */
    public void b(CameraUpdate update) {
        a(update);
    }

    public CameraPosition b() {
        return camera;
    }

    /** The projection: the visible area, from the camera and the view's size (Web Mercator, 256 dp tiles). */
    public Projection d() {
        View view = fragment.getView();
        float density = view.getResources().getDisplayMetrics().density;
        double worldSize = 256 * Math.pow(2, camera.b);
        double x = (camera.a.longitude + 180) / 360 * worldSize;
        double sin = Math.sin(Math.toRadians(camera.a.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        double halfWidth = view.getWidth() / density / 2;
        double halfHeight = view.getHeight() / density / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(
                point(x - halfWidth, y + halfHeight, worldSize), point(x + halfWidth, y - halfHeight, worldSize))));
    }

    private static LatLng point(double x, double y, double worldSize) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360 - 180);
    }

    /** Padding: nothing is drawn, so it changes nothing. */
    public void a(int left, int top, int right, int bottom) {
    }

    public h a(MarkerOptions options) {
        h marker = new h(this, options.position, options.icon);
        markers.add(marker);
        return marker;
    }

    /** Shows a marker's info window through the adapter. */
    public void showInfoWindow(h marker) {
        infoWindowAdapter.a(marker);
    }
}
