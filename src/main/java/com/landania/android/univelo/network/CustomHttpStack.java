package com.landania.android.univelo.network;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP stack not following redirects: the server answers 302 when the database is up to date,
 * and this status must reach the request's error listener.
 *
 */
public class CustomHttpStack extends HurlStack {

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = super.createConnection(url);
		// Set for each connection. If redirects were followed, the 302 would be replaced by the
		// target's answer.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}
}
