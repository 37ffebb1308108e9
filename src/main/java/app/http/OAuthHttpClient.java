package app.http;

import app.exception.ServiceException;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import com.jallenor.androidlib.RediffApplication;

import java.io.IOException;
import java.util.logging.Logger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.signature.SignatureMethod;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Executes requests with the app headers and signs them with the consumer key
 * and secret.
 */
public class OAuthHttpClient extends BaseHttpClient {

	/**
	 * Stays null unless both the consumer key and the secret are given.
	 */
	public OAuthConsumer signer;

	/**
	 * Constructor class to create a new instance of {@link OAuthHttpClient}
	 * class.
	 * 
	 * @param httpClient
	 *            DefaultHttpClient httpClient to be passed an parameter.
	 * @param userAgent
	 *            String userAgent to be passed an parameter.
	 * @param consumerKey
	 *            String consumerKey to be passed an parameter.
	 * @param consumerSecret
	 *            String consumerSecret to be passed an parameter.
	 */
	@SuppressWarnings("all")
	public OAuthHttpClient(DefaultHttpClient httpClient, String userAgent,
			String consumerKey, String consumerSecret) {
		super(httpClient, userAgent);
		if (consumerKey != null && consumerSecret != null) {
			// Requests are signed with HMAC-SHA1 using the consumer key and secret.
			this.signer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret,
					SignatureMethod.HMAC_SHA1);
		}
	}

	@Override
	public ResponseType execute(HttpRequestBase request, SettingsParser<? extends ResponseType> parser)
			throws ServiceException, IOException {
		// The app headers are added before signing, so the signed request already carries them.
		request.addHeader("Cookie", RediffApplication.appLabel);
		request.addHeader("X-REQUESTED-WITH","com.jallenor.android.enterprisechat");
		request.addHeader("X_APP_UID",RediffApplication.getAndroidIdKey());
		request.addHeader("X_APP_VER",RediffApplication.appVersion);

		try {
			if (signer != null) {
				signer.sign(request);
			}
		} catch (OAuthMessageSignerException e) {
			// Signing errors become unchecked, so callers see a RuntimeException rather than a
			// ServiceException.
			throw new RuntimeException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new RuntimeException(e);
		}
		return execute2(request, parser);
	}

	static{
		Logger.getLogger(OAuthHttpClient.class.getCanonicalName());
	}
}
