/*
 * Cookie store for the HTTP client that keeps cookies in a concurrent map and mirrors them into
 * app settings. The setting names holds the comma-joined map keys, and cookie_<key> holds each
 * cookie as a JSON object. execute2 reaches the store through the lazily created singleton.
 * getCookies and getCookieValue reload from settings whenever the map is empty, and every load
 * makes sure a RuW cookie for the configured cookie domain exists.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import app.helpers.AppUtils;

import app.ui.dialog.SettingsCache;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.android.enterprisechat.R;

import j.b.JsonException;
import j.b.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Strategy: Keep all cookies in memory. If memory fails, read from disk.
 * 
 */
public class PrefsCookieStore implements CookieStore {

	public static PrefsCookieStore instance;

	/**
	 * Keys are cookie name plus domain. A cookie named sid with a null domain is stored under
	 * sidnull, because string concatenation turns null into the text null.
	 */
	public ConcurrentHashMap<String, Cookie> cookies;

	public PrefsCookieStore() {
		// Loading in the constructor guarantees that cookies is non-null before any other method
		// runs.
		loadCookies();
	}

	/**
	 * Returns the instance for store of the cookies. If already some instance
	 * is created while calling {@link PrefsCookieStore} constructor, use the
	 * same instance.
	 * 
	 * @return reference of {@link PrefsCookieStore} to access the cookies by
	 *         using this reference.
	 */
	public static PrefsCookieStore getInstance() {
		if (instance == null) {
			instance = new PrefsCookieStore();
		}
		return instance;
	}

	public void loadCookies() {
		cookies = new ConcurrentHashMap<String, Cookie>();
		String id = RediffApplication.appHelper.getString("names", null);
		if (id != null) {
			// A listed key with no stored JSON, or with JSON that parseCookie rejects, is skipped,
			// so partial data never puts a null into the map.
			for (String name : TextUtils.split(id, ",")) {
				String value = RediffApplication.appHelper.getString("cookie_"
						+ name, null);
				if (value != null) {
					Cookie cookie = parseCookie(value);
					if (cookie != null) {
						this.cookies.put(name, cookie);
					}
				}
			}
		}
		// The presence check uses the same name-plus-domain key that addCookie builds, so RuW is
		// added only once. Adding it through addCookie also persists it.
		if (!cookies.containsKey("RuW" + RediffApplication.appHelper.context.getString(R.string.cookie_domain))) {
			BasicClientCookie ruwCookie = new BasicClientCookie("RuW", AppUtils.newBuilderWith("A_").append(RediffApplication.deviceId).toString());
			ruwCookie.setDomain(RediffApplication.appHelper.context.getString(R.string.cookie_domain));
			ruwCookie.setPath("/");
			this.addCookie(ruwCookie);
		}
		new Date();
		{
			ConcurrentHashMap<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();
			{
				String id2 = RediffApplication.appHelper.getString("names",
						null);
				if (id2 != null) {
					for (String name : TextUtils.split(id2, ",")) {
						String value = RediffApplication.appHelper.getString(
								"cookie_" + name, null);
						if (value != null) {
							Cookie cookie = parseCookie(value);
							if (cookie != null) {
								cookies.put(name, cookie);
								Log.d("COOKIES", "Name = " + cookie.getName());
							}
						}
					}
				}
			}
		}

	}

	@SuppressWarnings("null")
	@Override
	public void addCookie(Cookie cookie) {
		String name = cookie.getName();
		String domain = cookie.getDomain();
		name = name + domain;
		// An expired cookie deletes both its map entry and its stored JSON and rewrites names, so
		// a server can remove a cookie by sending it already expired.
		if (cookie.isExpired(new Date())) {
			cookies.remove(name);
			RediffApplication.appHelper.remove("cookie_" + name);
			String id = TextUtils.join(",", ((AbstractMap<String, Cookie>) cookies).keySet());
			RediffApplication.appHelper.stringCache.put("names", id);
			RediffApplication.appHelper.saveValue("names", id);
		} else {
			cookies.put(name, cookie);
			// Each field is put in its own try block, so a failure on one field does not lose the
			// others. E holds the expiry in epoch milliseconds, and a cookie without an expiry
			// stores no E.
			JsonObject obj = new JsonObject();
			try {
				if (cookie.getName() != null) {
					obj.put("N", cookie.getName());
				}
			} catch (JsonException e) {
			}
			try {
				if (cookie.getValue() != null) {
					obj.put("V", cookie.getValue());
				}
			} catch (JsonException e) {
			}
			try {
				if (cookie.getComment() != null) {
					obj.put("C", cookie.getComment());
				}
			} catch (JsonException e) {
			}
			try {
				if (cookie.getDomain() != null) {
					obj.put("D", cookie.getDomain());
				}
			} catch (JsonException e) {
			}
			try {
				if (cookie.getExpiryDate() != null) {
					obj.putLong("E", cookie.getExpiryDate().getTime());
				}
			} catch (JsonException e) {
			}
			try {
				if (cookie.getPath() != null) {
					obj.put("P", cookie.getPath());
				}
			} catch (JsonException e) {
			}
			try {
				obj.putInt("U", cookie.getVersion());
			} catch (JsonException e) {
			}
			try {
				obj.putBoolean("S", cookie.isSecure());
			} catch (JsonException e) {
			}
			String s = obj.toString();
			SettingsCache c = RediffApplication.appHelper;
			// names is rebuilt from the whole key set on every add, so it always lists the current
			// keys.
			String value = TextUtils.join(",", ((AbstractMap<String, Cookie>) cookies).keySet());
			c.stringCache.put("names", value);
			c.saveValue("names", value);
			RediffApplication.appHelper.setString("cookie_" + name, s);
		}

	}

	@Override
	public void clear() {
		// Only the cookie_ entries are removed and names is left as it was. A later load finds no
		// JSON for those keys and skips them.
		for (String name : ((AbstractMap<String, Cookie>) cookies).keySet()) {
			RediffApplication.appHelper.remove("cookie_" + name);
		}
		this.cookies.clear();
	}

	@Override
	public boolean clearExpired(final Date d) {
		// Expired cookies are not purged here.
		return false;
	}

	@Override
	public List<Cookie> getCookies() {
		// After clear() the map is empty, so the next call reloads from settings, which re-adds
		// the RuW cookie.
		if (cookies.isEmpty()) {
			this.loadCookies();
		}
		return new ArrayList<Cookie>(this.cookies.values());
	}

	public String getCookieValue(String name){
		String value = null;
		if (cookies.isEmpty()) {
			this.loadCookies();
		}
		for(Cookie cookie : this.cookies.values()){
			// Matching is by plain name, ignoring domain, so with two same-named cookies on
			// different domains the result depends on the map's iteration order. It returns null
			// when nothing matches.
			if(cookie.getName().equals(name)){
				value = cookie.getValue();
				break;
			}
		}
		return value;
	}
	
	public Cookie parseCookie(String value) {
		try {
			JsonObject obj = new JsonObject(value);
			String name = null;
			String value2 = null;
			if (obj.map.containsKey("N")) {
				name = obj.get("N").toString();
			}
			if (obj.map.containsKey("V")) {
				value2 = obj.get("V").toString();
			}
			BasicClientCookie cookie = null;
			// Both N and V are required. Without either one the method returns null and the caller
			// skips the entry.
			if (name != null && value2 != null) {
				cookie = new BasicClientCookie(obj.get("N").toString(),
						obj.get("V").toString());
			}
			if (cookie != null) {
				cookie.setComment(obj.optString("C"));
				cookie.setDomain(obj.optString("D"));
				cookie.setPath(obj.optString("P"));
				cookie.setSecure(obj.optBoolean("S", false));
				cookie.setVersion(obj.optInt("U", 0));
				final long e = obj.optLong("E", -1L);
				// -1 marks a missing E, which leaves the cookie with no expiry date.
				if (e != -1L) {
					cookie.setExpiryDate(new Date(e));
				}
				return cookie;
			}
		} catch (JsonException e1) {
		}
		return null;
	}
}
