package com.jallenor.android.journalism.provider;

import app.journal.location.LocationPicker;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Option that clears the picked location instead of snapping to one.
 */
public class LocationHelperImpl$3
    extends LocationOption
{

    public final LocationPicker helper;

    public LocationHelperImpl$3(LocationPicker locationpicker, String title, String subtitle, int imageResId)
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
