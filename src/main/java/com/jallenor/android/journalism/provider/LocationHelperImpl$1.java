package com.jallenor.android.journalism.provider;

import app.journal.location.LocationPicker;
import app.chat.message.ItemHolder;
import app.chat.message.Suggestion;

import android.location.Address;

/**
 * Option that snaps to a geocoded address, using its first line and sub-admin area.
 */
public class LocationHelperImpl$1
    extends LocationOption
{

    public final LocationPicker helper;
    public final Address address;
    public final ItemHolder listener;

    public LocationHelperImpl$1(LocationPicker locationpicker, String title, String subtitle, int imageResId, Address address, ItemHolder listener)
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
	    location.title=( address).getAddressLine(0);
	    location.url=( address).getSubAdminArea();
	    location.category=listener;
	    helper.showSnappedLocation(location,  helper.nearbyLocations);
    }
}
