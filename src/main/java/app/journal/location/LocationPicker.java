/*
 * Drives the blog post's location button through fetching, unavailable, not-set and snapped
 * states, and builds the list of places shown in a separate picker fragment. showLocationOptions
 * fills locationOptions with anonymous LocationOption objects, each of whose execute hands a
 * Suggestion, or null, to host.bindSnappedLocation. selectOption(i) later runs the option at that
 * index, so the list must be built first. The host fragment's locationInfo is shared state:
 * showSnappedLocation sets it, while showNotSetState and the hide option clear it. The activity
 * and button are looked up once in the constructor, so the host must already be attached to its
 * activity.
 */
package app.journal.location;

import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.chat.message.ItemHolder;
import app.chat.message.Size;
import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;
import app.chat.ui.BlogPostFragment;
import app.chat.ui.LocationPickerFragment;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.LocationOption;
import com.jallenor.android.journalism.ui.LocationButton;

import java.util.ArrayList;

public class LocationPicker implements LocationAction {

  /**
   * Options in the exact order the picker shows them, so an index passed to selectOption maps
   * straight onto this list; it stays null until showLocationOptions runs.
   */
  public ArrayList<LocationOption> locationOptions;
  public final FragmentActivity activity;

  /**
   * Last list handed to showSnappedLocation; within this class it is only stored.
   */
  public SuggestionList nearbyLocations;
  public final BlogPostFragment host;
  public final LocationButton locationButton;

  public LocationPicker(BlogPostFragment host) {
    this.host = host;
    this.activity = host.getActivity();
    locationButton = (LocationButton) activity.findViewById(R.id.blogger_location_button);
  }

  public void showFetchingState() {

    /* Disable and set to dimmed */
    locationButton.setEnabled(false);

    /* Hide icon and show progress */
    locationButton.setTopText(activity.getString(R.string.location_fetching_progress));
    // Clear the second line so a stale address or nearby-place count is not left under the
    // progress text.
    locationButton.setBottomText("");
    activity.findViewById(R.id.progress_fetching_location).setVisibility(View.VISIBLE);
    activity.findViewById(R.id.location_on_off_icon).setVisibility(View.GONE);
  }

  /**
   * Leaves the on/off icon and host.locationInfo as they were and only disables the button with a
   * not-available message.
   */
  public void showUnavailableState() {

    locationButton.setTopText(activity.getString(R.string.location_not_available));
    locationButton.setBottomText("");
    locationButton.setEnabled(false);

    activity.findViewById(R.id.progress_fetching_location).setVisibility(View.GONE);
  }

  /**
   * Re-enables the button so a tap can add a location, and shows the off icon in place of the
   * spinner.
   */
  public void showNotSetState() {
    locationButton.setEnabled(true);
    locationButton.setTopText(activity.getString(R.string.location_not_set));
    locationButton.setBottomText(activity.getString(R.string.location_tap_to_add));

    ImageView locationOnOffView = (ImageView) activity.findViewById(R.id.location_on_off_icon);
    locationOnOffView.setImageResource(R.drawable.location_off);
    locationOnOffView.setVisibility(View.VISIBLE);

    activity.findViewById(R.id.progress_fetching_location).setVisibility(View.GONE);

    // No location is attached to the post in this state.
    host.locationInfo = null;
  }

  public void showLocationOptions(SuggestionList nearbyLocations, Suggestion showAlwaysOption,
                                  final Address currentLocation) {

    locationOptions = new ArrayList();

    /**
     * Offer the current address and its city when the address is complete enough
     */
    if(currentLocation != null && currentLocation.getAddressLine(0) != null &&
        currentLocation.getSubAdminArea() != null) {
      // Both current-location options share this one ItemHolder, and each passes it to
      // bindSnappedLocation, whereas the nearby-place options pass null.
      final Size dummy_size = new Size();
      final double lat = currentLocation.getLatitude();
      final double lon = currentLocation.getLongitude();

      final ItemHolder itemHolder = new ItemHolder();
      itemHolder.section = dummy_size;

      locationOptions.add(new LocationOption(activity.getString(R.string.current_location_label),
          currentLocation.getAddressLine(0) + ", " +
              currentLocation.getSubAdminArea() + ", " +
              currentLocation.getAdminArea() + " , " +
              currentLocation.getCountryName(),
          R.drawable.big_pin) {
        // The address and holder are copied into fields so that execute, which runs later from
        // selectOption, still has them.
        private Address address = currentLocation;
        private ItemHolder item = itemHolder;

        @Override
        public void execute() {
          Suggestion s = new Suggestion();
          // The point is written longitude first, then latitude, as WKT orders x and y.
          s.label = "POINT(" + Fmt.geo(address.getLongitude()) + " " + Fmt.geo(address.getLatitude()) + ")";
          s.title = address.getAddressLine(0) + ", " + address.getSubAdminArea();
          s.url = address.getAdminArea() + " , " + address.getCountryName();
          // Both current-location options send the same point and differ only in title and in this
          // type value.
          s.type = "coordinate";
          host.bindSnappedLocation(item, s);
        }
      });

      locationOptions.add(new LocationOption(activity.getString(R.string.city_location_label),
          currentLocation.getSubAdminArea(),
          R.drawable.big_pin) {
        private Address address = currentLocation;
        private ItemHolder item = itemHolder;

        @Override
        public void execute() {
          Suggestion s = new Suggestion();
          // The city option reuses the exact address coordinates, not a separate point for the
          // city.
          s.label = "POINT(" + Fmt.geo(address.getLongitude()) + " " + Fmt.geo(address.getLatitude()) + ")";
          s.title = address.getSubAdminArea();
          s.url = address.getAdminArea() + " , " + address.getCountryName();
          s.type = "city";
          host.bindSnappedLocation(item, s);
        }
      });


    }
    // Label of the entry that must not be listed twice; the empty default is never compared,
    // because the loop also checks that showAlwaysOption is non-null.
    String currentLocationString = "";

    if(showAlwaysOption != null) {
      currentLocationString = showAlwaysOption.label;
    }

    for (Suggestion s : nearbyLocations.items) {
      if(showAlwaysOption != null &&
          s.label.equals(currentLocationString)) {
        continue;
      }
      locationOptions.add(new LocationOption(s.title, s.url, R.drawable.big_pin) {
        // Each anonymous option keeps its own suggestion from this iteration.
        private Suggestion placeRequestItem = s;

        public void execute() {
          host.bindSnappedLocation(null, placeRequestItem);
        }
      });
    }
    // Choosing hide clears the attached location and binds null for both the item and the
    // suggestion.
    locationOptions.add(new LocationOption(activity.getString(R.string.location_hide), activity.getString(R.string.location_hide_message), R.drawable.location_off) {
      @Override
      public void execute() {
        host.locationInfo = null;

        host.bindSnappedLocation(null, null);
      }
    });

    // The list reaches the picker fragment through its arguments under "LOCATION_LIST", which
    // requires LocationOption to be Parcelable. The host is hidden rather than removed, so it
    // keeps its state while the picker covers content_frame.
    Fragment f = new LocationPickerFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList("LOCATION_LIST",
        locationOptions);
    f.setArguments(args);
    activity.getSupportFragmentManager().beginTransaction()
        .hide(host)
        .add(R.id.content_frame, f, "LocationPickerFragment").commit();

  }

  /**
   * Runs the option the user picked. A NullPointerException from an unbuilt list or from inside
   * execute puts the button into an enabled, location-disabled state. An out-of-range index throws
   * IndexOutOfBoundsException, which is not caught here.
   */
  public void selectOption(int i) {
    try {
      locationOptions.get(i).execute();
    } catch (NullPointerException npe) {
      locationButton.setEnabled(true);
      locationButton.setTopText(activity.getString(R.string.location_disabled));
      // The views are null-checked here, unlike in the other state methods, before their
      // visibility is changed.
      View v = activity.findViewById(R.id.progress_fetching_location);
      if(v != null) {
        v.setVisibility(View.GONE);
      }

      ImageView locationOnOffView = (ImageView) activity.findViewById(R.id.location_on_off_icon);
      if(locationOnOffView != null) {
        locationOnOffView.setVisibility(View.VISIBLE);
        locationOnOffView.setImageResource(R.drawable.location_off);
      }

      locationButton.setBottomText("");
    }
  }

  /**
   * s must be non-null, since its title is read for the log. The button top line becomes "title,
   * url". The bottom line gets the nearby count minus one: 5 items format the string with 4, 1
   * item with 0, while a null or empty list leaves the line blank.
   */
  public void showSnappedLocation(Suggestion s, SuggestionList nearbyLocations) {
    Log.d("Blogger", new StringBuilder().append("Snapped to: ").append(s.title).toString());
    this.nearbyLocations = nearbyLocations;
    host.locationInfo = s;

    int locCount = (nearbyLocations != null) ? nearbyLocations.items.size() : 0;


    /* Enable button and show address */
    locationButton.setEnabled(true);
    locationButton.showAttachedIcon();
    locationButton.setTopText(s.title + ", " + s.url);
    activity.findViewById(R.id.location_on_off_icon).setVisibility(View.VISIBLE);

    if (locCount == 0) {
      locationButton.setBottomText("");
    } else {
      locationButton.setBottomText(activity.getString(R.string.location_places_nearby, locCount - 1));
    }
  }

}
