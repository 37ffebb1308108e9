/*
 * Gets a device location for the story editor, turns it into an address and a list of nearby
 * places, and hands both to the host fragment. fetch takes the newest stored fix from lastFix when
 * one exists. Otherwise it registers this listener with every enabled provider, and
 * onLocationChanged takes the first fix that arrives and unregisters. Either way, lookUp does the
 * geocoding and the GET_LOCATION request on a worker thread and posts the result to the main
 * thread, where the host's lastAddress and draft are set and the picker state is chosen. The
 * nested option classes are the picker's rows, each snapping or clearing the location on execute.
 */
package com.jallenor.android.journalism.provider;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.message.ItemHolder;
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

    /**
     * The editor that receives the result; its isAdded is checked after each asynchronous step
     * before it is used.
     */
    public final BlogPostFragment host;
    /**
     * Non-null only while updates are registered; onLocationChanged uses it as the flag that a fix
     * is still awaited.
     */
    public LocationManager manager;

    public LocationHelperImpl(BlogPostFragment host) {
        this.host = host;
    }

    public void fetch() {
        // The application context serves the location service, the geocoder and the worker thread,
        // so none of them refers to the activity.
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
                // Updates arrive on the main looper with no minimum time or distance, so the first
                // fix of any provider reaches onLocationChanged. All providers share this one
                // listener.
                manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            // A missing permission is treated like having no provider at all, so the unavailable
            // state is shown below.
            providers = new ArrayList<String>();
        }
        // When a provider is registered, the button is left as it is until a fix arrives.
        if (providers.isEmpty()) {
            ((LocationPicker) host.presenter).showUnavailableState();
        }
    }

    /** The first fix after fetch found none stored. */
    @Override
    public void onLocationChanged(Location fix) {
        // A second provider's fix can arrive after the first one already unregistered. The null
        // manager makes that call do nothing, so lookUp runs only once per fetch.
        if (manager == null) {
            return;
        }
        // removeUpdates with this listener ends the updates of every provider registered in fetch.
        manager.removeUpdates(this);
        manager = null;
        // If the editor was removed while waiting, the fix is dropped.
        if (host.isAdded()) {
            lookUp(host.getActivity().getApplicationContext(), fix);
        }
    }

    /** The address of the fix and the places near it, handed to the editor on the main thread. */
    private void lookUp(final Context context, final Location fix) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Address address = null;
            try {
                // Geocoder may use the network, hence the worker thread. maxResults 1 gives at
                // most one address. Any failure, such as no network or no geocoder backend, leaves
                // address null.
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
                // A blocking request through the app's service, with the coordinates under these
                // two keys. A result of any other type leaves places null.
                ResponseType result = ServiceHelper.getService().openSession(SyncAdapter.SyncType.GET_LOCATION.ordinal(), bundle, true);
                if (result instanceof SuggestionList) {
                    places = (SuggestionList) result;
                }
            } catch (Exception e) {
                Log.w(TAG, "no places near the location", e);
            }
            final Address lastAddress = address;
            // A failed request becomes an empty list, and a null items list becomes an empty one.
            // This lets the main-thread code call isEmpty without null checks.
            final SuggestionList nearby = places != null ? places : new SuggestionList();
            if (nearby.items == null) {
                nearby.items = new ArrayList<Suggestion>();
            }
            // The host's fields and views are only touched on the main thread, through this
            // handler.
            main.post(() -> {
                // The fragment may have been detached during the network work; in that case the
                // result is discarded.
                if (!host.isAdded()) {
                    return;
                }
                host.lastAddress = lastAddress;
                host.draft = nearby;
                // No places means nothing to snap to, even when an address was found, so the
                // button shows not set.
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
                // The newest fix time wins across providers: a network fix at time 2000 beats a
                // gps fix at 1000. Equal times keep the fix seen first.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        return best;
    }

    /**
     * Option that snaps to a geocoded address, using its first line and sub-admin area.
     */
    public static class AddressOption
        extends LocationOption
    {

        public final LocationPicker helper;
        public final Address address;
        public final ItemHolder listener;

        public AddressOption(LocationPicker locationpicker, String title, String subtitle, int imageResId, Address address, ItemHolder listener)
        {
            super(title, subtitle, imageResId);
            helper = locationpicker;
            this.address = address;
            this.listener = listener;
        }

    	@Override
    	public void execute()
        {
    	    Suggestion location=new Suggestion();
    	    // An Address with no line at index 0 gives a null title here.
    	    location.title=( address).getAddressLine(0);
    	    location.url=( address).getSubAdminArea();
    	    location.category=listener;
    	    helper.showSnappedLocation(location,  helper.nearbyLocations);
        }
    }

    /**
     * Option that snaps to the sub-admin area alone, not the full street address.
     */
    public static class AreaOption
        extends LocationOption
    {

        public final LocationPicker helper;
        public final Address address;
        public final ItemHolder listener;

        public AreaOption(LocationPicker locationpicker, String title, String subtitle, int imageResId, Address address, ItemHolder listener)
        {
            super(title, subtitle, imageResId);
            helper = locationpicker;
            this.address = address;
            this.listener = listener;
        }

    	/**
    	 * Only the area name is used as title; url is an empty string, not null, so readers of url get
    	 * a value.
    	 */
    	@Override
    	public void execute()
        {
    		Suggestion location=new Suggestion();
    		// getSubAdminArea returns null for an address without that field, which gives a null
    		// title.
    		location.title=( address).getSubAdminArea();
    		location.url="";
    		location.category=listener;
    	    helper.showSnappedLocation(location,  helper.nearbyLocations);
        }
    }

    /**
     * Option that clears the picked location instead of snapping to one.
     */
    public static class NotSetOption
        extends LocationOption
    {

        public final LocationPicker helper;

        public NotSetOption(LocationPicker locationpicker, String title, String subtitle, int imageResId)
        {
            super(title, subtitle, imageResId);
            helper = locationpicker;
        }

    	/**
    	 * Puts the picker back in its not-set state, so this option carries no payload.
    	 */
    	@Override
    	public void execute()
    	{
    		helper.showNotSetState();
    	}

    	@Override
        public Object getPayload()
        {
            return null;
        }

    	/**
    	 * Like the base binding, but also resets the title to the default typeface.
    	 */
    	@Override
        public void bindViews(TextView titleview, TextView subtitleview, ImageView imageview)
        {
    	    titleview.setText(getTitle());
    	    Typeface typeface = Typeface.DEFAULT;
    	    ( titleview).setTypeface(typeface);
    	    subtitleview.setText(getSubtitle());
    	    imageview.setImageResource(getImageResId());
        }
    }

    /**
     * Option that wraps a Suggestion already built by the caller.
     */
    public static class SuggestionOption
        extends LocationOption
    {

        public final LocationPicker helper;
        public final Suggestion payload;

        public SuggestionOption(LocationPicker locationpicker, String title, String subtitle, int imageResId, Suggestion location)
        {
            super(title, subtitle, imageResId);
            helper = locationpicker;
            payload = location;
        }

        @Override
        public void execute()
        {
            // Snaps to the same Suggestion instance that getPayload returns, without copying it.
            helper.showSnappedLocation(payload,  helper.nearbyLocations);
        }

    	/**
    	 * Reads through the getters rather than the fields, so subclass overrides of them apply, and
    	 * resets the title typeface.
    	 */
    	@Override
    	public void bindViews(TextView titleView, TextView subtitleview, ImageView imageview)
        {
    	    titleView.setText(getTitle());
    	    Typeface typeface = Typeface.DEFAULT;
    	    ( titleView).setTypeface(typeface);
    	    subtitleview.setText(getSubtitle());
    	    imageview.setImageResource(getImageResId());
        }

    	@Override
        public Object getPayload()
        {
            return payload;
        }
    }
}
