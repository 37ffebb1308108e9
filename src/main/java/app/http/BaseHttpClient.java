/*
 * Shared request path for the HTTP executors, all on one DefaultHttpClient. Subclasses add their
 * headers and then call execute2. execute2 attaches the process-wide PrefsCookieStore, sends the
 * request, turns every status other than 200 into an exception and returns either the parsed body
 * or the raw body wrapped as a success. createHttpClient builds the client with fixed timeouts and
 * no redirects. createPost and filterParams build form posts that leave out parameters whose value
 * is null.
 */
package app.http;

import app.exception.ServiceException;
import app.exception.UnauthorizedException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.ui.dialog.LoginResponseParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class BaseHttpClient implements HttpExecutor {


	public final DefaultHttpClient httpClient;
	public final String userAgent;

	@SuppressWarnings("all")
	public BaseHttpClient(DefaultHttpClient httpClient, String userAgent) {
		this.httpClient = httpClient;
		// A null userAgent is replaced by a fixed default, so the User-Agent header set by
		// createPost is never null.
		if (userAgent != null) {
			this.userAgent = userAgent;
		} else {
			this.userAgent = "com.jallenor.androidlib";
		}
	}

	public HttpPost createPost(String url, NameValuePair... nameValuePairs) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("User-Agent", userAgent);

		try {
			// The form body holds only pairs with non-null values: (a,"1") and (b,null) encode as
			// a=1.
			httpPost.setEntity(new UrlEncodedFormEntity(filterParams(nameValuePairs), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// The checked encoding exception is rethrown unchecked, so callers of createPost need
			// not catch it.
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		return httpPost;
	}

	@SuppressWarnings("unchecked")
	public ResponseType execute2(HttpRequestBase request, SettingsParser<? extends ResponseType> parser)
			throws ServiceException, IOException {
		HttpResponse execute = null;
		try {
			// Each call gets a fresh context, but the cookie store is the shared singleton, so
			// cookies persist across requests and across executors.
			HttpContext context = new BasicHttpContext();
			PrefsCookieStore cookieStore = PrefsCookieStore.getInstance();
			context.setAttribute(org.apache.http.client.protocol.ClientContext.COOKIE_STORE, cookieStore);
			// Stale checking is turned off in createHttpClient, so expired pooled connections are
			// closed here before each request.
			httpClient.getConnectionManager().closeExpiredConnections();
			execute = httpClient.execute(request, context);
		} catch (IOException e) {
			// Aborting releases the connection held by a request that failed with an I/O error
			// before the error is rethrown.
			request.abort();
			throw e;
		}
		int statusCode = execute.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			// Any status other than 200 is turned into an exception with a
			// message for the consuming application.
			if (statusCode == 404) {
				// The body is consumed so the pooled connection goes back to the manager before
				// the exception leaves.
				execute.getEntity().consumeContent();
				throw new ServiceException(execute.getStatusLine().toString());
			} else if (statusCode == 500) {
				execute.getEntity().consumeContent();
				throw new ServiceException("Rediff.com is down. Try again later.");
			} else if (statusCode == 400) {
				// For 400 the body is kept: the status line becomes the exception message and the
				// body text becomes errorMessage.
				throw new ServiceException(execute.getStatusLine().toString(), EntityUtils.toString(execute.getEntity()));
			} else if (statusCode == 401) {
				execute.getEntity().consumeContent();
				// A 401 gets its own subclass, so callers can catch unauthorized responses apart
				// from other failures.
				throw new UnauthorizedException(execute.getStatusLine().toString());
			} else {
				execute.getEntity().consumeContent();
				// Any other code lands here; a 503, for example, gives a message that contains
				// 503.
				throw new ServiceException("Error connecting to Rediff.com: " + statusCode + ". Try again later.");
			}
		}
		String response = EntityUtils.toString(execute.getEntity());

		if (parser != null) {
			// With a parser, the body string is handed to LoginResponseParser, which produces the
			// returned value.
			return LoginResponseParser.parseResponse(parser, response);
		}

		// Without a parser the raw body is returned as a successful response.
		@SuppressWarnings("rawtypes")
		ServerResponse responseType = new ServerResponse();
		responseType.success = true;
		responseType.resMessage = response;

		return responseType;
	}

	/**
	 * Get a list of all the parameters that need to be sent in this request.
	 * This list will already exclude all parameters that have {@code null}
	 * values.
	 * 
	 * @return parameters to be sent to the server in this request.
	 */
	public final List<NameValuePair> filterParams(NameValuePair... nameValuePairs) {
		List<NameValuePair> validParams = new ArrayList<NameValuePair>();
		// Empty varargs give an empty list, and the order of the kept pairs is the order they were
		// passed in.
		for (int i = 0; i < nameValuePairs.length; i++) {
			NameValuePair item = nameValuePairs[i];
			if (item.getValue() != null)
				validParams.add(item);
		}
		return validParams;
	}

	@SuppressWarnings("deprecation")
	public static final DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		/*
		 * Create the default HTTP parameter settings for a client connection.
		 */
		BasicHttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both 60000 ms, and sockets use an 8192-byte buffer.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		/*
		 * Do not follow redirects automatically.
		 */
		HttpClientParams.setRedirecting(params, false);

		/*
		 * Create the connection manager and the HttpClient to be used.
		 */
		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
		return new DefaultHttpClient(ccm, params);
	}

	static {
		Logger.getLogger(BaseHttpClient.class.getCanonicalName());
	}
}
