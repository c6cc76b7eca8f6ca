/*
 * Keeps an in-memory cookie jar for one download. beforeConnect copies the cookies that match a
 * connection's URL into its request headers, and afterResponse stores whatever cookies the
 * response sets. Every request has to pass through beforeConnect before it connects and through
 * afterResponse after its headers arrive.
 */
package app.browser.util;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * One per download, shared by all its PageLoaders: the cookies a site sets during the download
 * are sent on its later requests.
 */
class DownloadState {
	/**
	 * A null store makes the manager use its own in-memory store, so cookies last only as long as
	 * this object.
	 */
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	void beforeConnect(HttpURLConnection connection) throws IOException, URISyntaxException {
		Map<String, List<String>> headers = cookies.get(connection.getURL().toURI(),
				connection.getRequestProperties());
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				connection.addRequestProperty(header.getKey(), value);
			}
		}
	}

	void afterResponse(HttpURLConnection connection) throws IOException, URISyntaxException {
		cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
	}
}
