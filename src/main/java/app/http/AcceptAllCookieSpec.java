/*
 * Plugs into the Apache HttpClient cookie machinery as both the spec and its factory. Parsing and
 * matching come unchanged from BrowserCompatSpec; only validation is replaced.
 */
package app.http;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;

/**
 * The "accept_all" cookie policy that HttpClientHolder registers and selects: browser-compatible
 * cookie handling that accepts every cookie a server sets, so each cookie of a response reaches
 * PrefsCookieStore even when its domain or path would fail the browser checks. Which stored
 * cookies go out with a request is still decided by the browser matching rules. It is its own
 * factory.
 */
public class AcceptAllCookieSpec extends BrowserCompatSpec implements CookieSpecFactory {

	@Override
	public CookieSpec newInstance(HttpParams params) {
		// Each call returns a fresh spec, so no state is shared between instances.
		return new AcceptAllCookieSpec();
	}

	/**
	 * Because the body is empty, a parsed cookie is never refused, whatever its domain or path.
	 */
	@Override
	public void validate(Cookie cookie, CookieOrigin origin) {
		// Nothing is rejected.
	}
}
