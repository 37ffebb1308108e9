/*
 * Holds the title, subtitle and image resource id of one option, copies them onto two text views
 * and an image view, and moves them through a Parcel. writeToParcel and CREATOR must use the same
 * string, string, int order, because parcel values carry no names.
 */
package com.jallenor.android.journalism.provider;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationOption
    implements Parcelable
{

    public String title;
    public String subtitle;
    public int imageResId;
    /**
     * This is a raw Creator, so both methods return Object and callers get a LocationOption only
     * after a cast.
     */
    public static final Parcelable.Creator<LocationOption> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel parcel)
        {
            // Read back in the order written by writeToParcel
            return new LocationOption(parcel.readString(), parcel.readString(), parcel.readInt());
        }

        @Override
        public Object[] newArray(int size)
        {
            return new LocationOption[size];
        }

    };

    public LocationOption(String title, String subtitle, int imageResId)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.imageResId = imageResId;
    }

    /**
     * All three views must be non-null, and each one is filled from the fields' current values.
     */
    public void bindViews(TextView titleView, TextView subtitleview, ImageView imageview)
    {
	    titleView.setText(title);
	    subtitleview.setText(subtitle);
	    imageview.setImageResource(imageResId);
    }

    public void execute()
    {
    }

    public int getImageResId()
    {
        return imageResId;
    }

    public Object getPayload()
    {
        return null;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Keep this order in step with createFromParcel: a new field has to be written and read at
        // the same position in both.
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeInt(imageResId);
    }

    /**
     * Leaves title and subtitle null and imageResId 0 until the fields are set directly.
     */
    public LocationOption()
    {
    }

}
