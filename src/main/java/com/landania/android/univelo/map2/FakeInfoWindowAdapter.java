package com.landania.android.univelo.map2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.h;
import com.landania.android.univelo.nancy.R;

/**
 * Fake Google Map info window, just showing a fake window
 *
 */
public class FakeInfoWindowAdapter implements c_2.a_2 {
	
	private Context context = null;
	
	public FakeInfoWindowAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View a(h marker) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		return inflater.inflate(R.layout.fake_info_window, null);
	}

	@Override
	public View b(h marker) {
		return null;
	}

}
