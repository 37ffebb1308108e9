package com.jallenor.android.journalism.provider;

import app.journal.location.LocationPicker;
import app.chat.message.ItemHolder;
import app.chat.message.Suggestion;

import android.location.Address;

/**
 * Option that snaps to the sub-admin area alone, not the full street address.
 */
public class LocationHelperImpl$2
    extends LocationOption
{

    public final LocationPicker helper;
    public final Address address;
    public final ItemHolder listener;

    public LocationHelperImpl$2(LocationPicker locationpicker, String title, String subtitle, int imageResId, Address address, ItemHolder listener)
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
		location.title=( address).getSubAdminArea();
		location.url="";
		location.category=listener;
	    helper.showSnappedLocation(location,  helper.nearbyLocations);
    }
}
