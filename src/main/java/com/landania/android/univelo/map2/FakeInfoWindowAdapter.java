/*
 * Gives every map marker the same info window, a layout inflated from resources whatever the
 * marker. Because getInfoWindow returns a view, the map uses it as the whole window and
 * getInfoContents is not consulted.
 */
package com.landania.android.univelo.map2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.landania.android.univelo.nancy.R;

/**
 * Fake Google Map info window, just showing a fake window
 *
 */
public class FakeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
	private Context context = null;
	
	public FakeInfoWindowAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getInfoWindow(Marker marker) {
        // The context must be an Activity, or this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		return inflater.inflate(R.layout.fake_info_window, null);
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null is harmless here, since getInfoWindow already supplies the full window.
		return null;
	}

}
