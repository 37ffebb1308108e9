package app.http;

import app.exception.ServiceException;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import com.jallenor.androidlib.RediffApplication;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Executes requests with the app headers and preemptive basic authentication.
 */
public class AuthHttpClient extends BaseHttpClient {

	/**
	 * Attaches Basic credentials before the first request, which saves the round trip of a 401
	 * challenge.
	 */
	public HttpRequestInterceptor authInterceptor = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			AuthState authState = (AuthState) context
					.getAttribute(ClientContext.TARGET_AUTH_STATE);
			CredentialsProvider credsProvider = (CredentialsProvider) context
					.getAttribute(ClientContext.CREDS_PROVIDER);
			HttpHost targetHost = (HttpHost) context
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			// If not auth scheme has been initialized yet
			if (authState.getAuthScheme() == null) {
				// Credentials are looked up by the target's host name and port.
				AuthScope authScope = new AuthScope(targetHost.getHostName(),
						targetHost.getPort());
				// Obtain credentials matching the target host
				Credentials creds = credsProvider.getCredentials(authScope);
				// If found, generate BasicScheme preemptively
				if (creds != null) {
					// If no credentials match, nothing is set and the request goes out without
					// authorization.
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	};

	/**
	 * Constructor class to create a new instance of {@link AuthHttpClient}
	 * class.
	 * 
	 * @param httpClient
	 *            DefaultHttpClient httpClient to be passed as a parameter.
	 * @param userAgent
	 *            String userAgent to be passed as a parameter.
	 */
	public AuthHttpClient(DefaultHttpClient httpClient, String userAgent) {
		super(httpClient, userAgent);
		// Position 0 makes this run before the other request interceptors on the shared client.
		this.httpClient.addRequestInterceptor(authInterceptor, 0);
	}

	@Override
	public ResponseType execute(HttpRequestBase request, SettingsParser<? extends ResponseType> parser)
			throws ServiceException, IOException {
		// addHeader appends, so sending the same request object again repeats each header.
		// execute2 adds no headers of its own.
		request.addHeader("Cookie", RediffApplication.appLabel);
		request.addHeader("X-REQUESTED-WITH", "com.jallenor.android.enterprisechat");
		request.addHeader("X_APP_UID", RediffApplication.getAndroidIdKey());
		request.addHeader("X_APP_VER", RediffApplication.appVersion);
		return execute2(request, parser);
	}
}
