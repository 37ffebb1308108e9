package com.jallenor.android.journalism.provider;

import app.journal.location.LocationPicker;
import app.chat.message.Suggestion;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Option that wraps a Suggestion already built by the caller.
 */
public class LocationHelperImpl$4
    extends LocationOption
{

    public final LocationPicker helper;
    public final Suggestion payload;

    public LocationHelperImpl$4(LocationPicker locationpicker, String title, String subtitle, int imageResId, Suggestion location)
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
