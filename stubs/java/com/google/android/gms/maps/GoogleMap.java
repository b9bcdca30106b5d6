// Stand-in for Google Maps' map (a renderer, not served here): keeps the camera, the padding, the
// markers and the listeners, draws nothing. The host (a run or a test) taps through the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraListener;
    public OnMapClickListener mapClickListener;
    public OnMarkerClickListener markerClickListener;
    public final List<Marker> markers = new ArrayList<Marker>();

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Does nothing here, whereas Google Maps shows its my-location layer and throws a
     * SecurityException when the app lacks location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /** Here the animation reaches its end at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The projection: the visible area, from the camera and the view's size (Web Mercator, 256 dp tiles). */
    public Projection getProjection() {
        View view = fragment.getView();
        float density = view.getResources().getDisplayMetrics().density;
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * worldSize;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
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

    /** Nothing is drawn, so it changes nothing. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.icon);
        markers.add(marker);
        return marker;
    }

    /** Shows a marker's info window through the adapter. */
    public void showInfoWindow(Marker marker) {
        // Only getInfoWindow is called, and the view it returns is dropped; Google Maps calls
        // getInfoContents when getInfoWindow returns null and shows a default window when no
        // adapter is set, whereas here a missing adapter throws a NullPointerException.
        infoWindowAdapter.getInfoWindow(marker);
    }
}
