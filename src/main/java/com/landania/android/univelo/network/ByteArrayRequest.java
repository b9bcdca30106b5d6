/*
 * A Volley request whose result is the response body bytes as received, with a cache entry taken
 * from the HTTP headers, handed to the listener given at construction.
 */
package com.landania.android.univelo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request delivering the raw response body
 *
 */
public class ByteArrayRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> listener;

	public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// There is no decoding step, so any body, empty included, succeeds here.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		listener.onResponse(response);
	}
}
