package com.jallenor.android.journalism.provider;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;
import app.chat.message2.ServiceHelper;
import app.chat.ui.BlogPostFragment;
import app.journal.location.LocationPicker;
import app.response.ResponseType;
import app.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where the user of the story editor is: the device's latest location fix, its address
 * (Geocoder) and the places near it (GET_LOCATION, read by MapFeaturesParser). The result becomes
 * the editor's lastAddress and nearby list (draft), after which the editor snaps the nearest place
 * to its location button. Without a stored fix it waits for the first one a provider gives; with no
 * provider (or no permission) the button shows that no location is available.
 */
public class LocationHelperImpl implements LocationListener {
    private static final String TAG = "LocationHelperImpl";

    public final BlogPostFragment host;
    public LocationManager manager;

    public LocationHelperImpl(BlogPostFragment host) {
        this.host = host;
    }

    public void fetch() {
        Context context = host.getActivity().getApplicationContext();
        Location fix = lastFix(context);
        if (fix != null) {
            lookUp(context, fix);
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            providers = new ArrayList<String>();
        }
        if (providers.isEmpty()) {
            ((LocationPicker) host.presenter).showUnavailableState();
        }
    }

    /** The first fix after fetch found none stored. */
    @Override
    public void onLocationChanged(Location fix) {
        if (manager == null) {
            return;
        }
        manager.removeUpdates(this);
        manager = null;
        if (host.isAdded()) {
            lookUp(host.getActivity().getApplicationContext(), fix);
        }
    }

    /** The address of the fix and the places near it, handed to the editor on the main thread. */
    private void lookUp(final Context context, final Location fix) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Lambdas, not anonymous classes: the option classes LocationHelperImpl$1..$4 hold those names.
        new Thread(() -> {
            Address address = null;
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "no address for the location", e);
            }
            SuggestionList places = null;
            try {
                Bundle bundle = new Bundle();
                bundle.putDouble("getLatitude", fix.getLatitude());
                bundle.putDouble("getLongitude", fix.getLongitude());
                ResponseType result = ServiceHelper.getService().openSession(SyncAdapter.SyncType.GET_LOCATION.ordinal(), bundle, true);
                if (result instanceof SuggestionList) {
                    places = (SuggestionList) result;
                }
            } catch (Exception e) {
                Log.w(TAG, "no places near the location", e);
            }
            final Address lastAddress = address;
            final SuggestionList nearby = places != null ? places : new SuggestionList();
            if (nearby.items == null) {
                nearby.items = new ArrayList<Suggestion>();
            }
            main.post(() -> {
                if (!host.isAdded()) {
                    return;
                }
                host.lastAddress = lastAddress;
                host.draft = nearby;
                if (nearby.items.isEmpty()) {
                    ((LocationPicker) host.presenter).showNotSetState();
                } else {
                    host.toggleLocation();
                }
            });
        }, "location-fetch").start();
    }

    /** The newest fix any enabled provider holds, or null. */
    private static Location lastFix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        return best;
    }
}
