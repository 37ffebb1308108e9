/*
 * Runs before each request is sent and adds one header when the caller has not set one.
 */
package app.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Asks for gzip-compressed answers on every request of the shared client, as the media uploads
 * do. ResponseHeaderInterceptor unpacks such answers before they are read.
 */
public class RequestHeaderInterceptor implements HttpRequestInterceptor {

	@Override
	public void process(HttpRequest request, HttpContext context) {
		// An Accept-Encoding the caller already set is kept, so a request can still ask for a
		// different encoding.
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
