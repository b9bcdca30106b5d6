package com.landania.android.univelo.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Volley request delivering the stations states answer as a string
 *
 */
public class StationStatesRequest extends StringRequest {

	public StationStatesRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// This constructor of StringRequest sends a GET.
		super(url, listener, errorListener);
	}
}
