/*
 * Builds one HTTP client and picks an OAuth-signing or basic-auth executor for it, storing that
 * executor in a static field that each new holder overwrites. The client is configured after the
 * executor is created, and because the executor keeps the same client, these settings still reach
 * its requests.
 */
package app.http;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHolder {

	public static HttpExecutor	executor;

	@SuppressWarnings("all")
	public HttpClientHolder(String userAgent, boolean isOAuth, String consumerKey, String consumerSecret) {
		DefaultHttpClient httpClient = BaseHttpClient.createHttpClient();
		if (isOAuth) {
			executor = new OAuthHttpClient(httpClient, userAgent, consumerKey, consumerSecret);
		} else {
			executor = new AuthHttpClient(httpClient, userAgent);
		}
		// Register the cookie policy that accepts all cookies
		AcceptAllCookieSpec csf = new AcceptAllCookieSpec();
		// The custom spec is registered before the cookie-policy parameter names it, so the client
		// can find accept_all.
		httpClient.getCookieSpecs().register("accept_all", csf);
		//Now edit the parameters
		httpClient.getParams().setParameter("http.protocol.cookie-policy","accept_all");

		httpClient.addRequestInterceptor(new RequestHeaderInterceptor());
		httpClient.addResponseInterceptor(new ResponseHeaderInterceptor());
	}
}
