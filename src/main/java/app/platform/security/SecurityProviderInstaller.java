/*
 * One static method: it checks that Conscrypt works on this device, then inserts it ahead of every
 * other provider unless it is already first.
 */
package app.platform.security;

import android.content.Context;

import org.conscrypt.Conscrypt;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

/**
 * Puts the Conscrypt security provider, the one Play services' ProviderInstaller installs, first
 * in the provider list so TLS connections use it. Installing twice leaves the list as it is.
 */
public final class SecurityProviderInstaller {

	private SecurityProviderInstaller() {
	}

	/**
	 * Throws when Conscrypt cannot run on this device; nothing is changed then.
	 */
	public static synchronized void install(Context context) throws GeneralSecurityException {
		if (!Conscrypt.isAvailable()) {
			throw new GeneralSecurityException("Conscrypt security provider is not available");
		}
		Provider[] providers = Security.getProviders();
		// Only position 0 is checked, so a Conscrypt provider further down the list still gets a
		// new instance put at the front.
		if (providers.length > 0 && Conscrypt.isConscrypt(providers[0])) {
			return;
		}
		// Positions in insertProviderAt start at 1, so 1 is the front of the list.
		Security.insertProviderAt(Conscrypt.newProvider(), 1);
	}
}
