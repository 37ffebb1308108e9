/*
 * Lets the user pick a location from the LOCATION_LIST argument with a case-insensitive substring
 * filter, then hands the chosen index to BlogPostFragment. Each text change recomputes
 * filteredNames and swaps the list between the full LocationOptionAdapter and a plain string
 * adapter of matching titles. The click handler reads the title from whichever adapter is showing
 * and maps it back to an index in locations. Both the text watcher and the click handler iterate
 * locations, so the fragment expects that argument to be set.
 */
package app.chat.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.LocationOption;
import com.jallenor.android.journalism.ui.BloggerActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationPickerFragment extends Fragment {


    public View rootView;
    /**
     * Full list from the arguments; the click handler looks up positions for selectLocationIndex
     * in this list.
     */
    public List<LocationOption> locations;
    public EditText searchText;
    /**
     * Titles matching the current query, rebuilt on each text change. The click handler reads it
     * when the filtered adapter is showing.
     */
    public ArrayList<String> filteredNames = new ArrayList<String>();
    public int filterLength;
    public BloggerActivity bloggerActivity;
    public ListView locationList;

    public LocationPickerFragment() {

    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        bloggerActivity = (BloggerActivity) getActivity();
        rootView = inflater.inflate(R.layout.location_chooser, null);
        Bundle args = getArguments();

        if (args != null) {
            locations = args.getParcelableArrayList("LOCATION_LIST");
        }

        locationList = (ListView) rootView.findViewById(R.id.filtered_locations);
        searchText = (EditText) rootView.findViewById(R.id.location_search_text);
        // Created once and reused whenever the query is cleared.
        final LocationOptionAdapter locationOptionAdapter = new LocationOptionAdapter(this, locations);
        locationList.setAdapter(locationOptionAdapter);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterLength = searchText.getText().length();
                filteredNames.clear();
                for (int i = 0; i < locations.size(); i++) {

                    String value = locations.get(i).getTitle();
                    // A title shorter than the query cannot contain it, so the length check skips
                    // it before matchesFilter runs. For example, with query "par", "Paris" matches
                    // at index 0 and "Oslo" does not.
                    if (filterLength <= value.length()
                            && matchesFilter(value)) {
                        filteredNames.add(value);
                    }
                }
                // An empty query restores the full adapter. Every title matches an empty query, so
                // filteredNames then holds all titles and the no-results view is hidden.
                if (searchText.length() > 0) {
                    locationList.setAdapter(new ArrayAdapter<String>(bloggerActivity, R.layout.simple_autocomplete_dropdown_item, filteredNames));
                } else {
                    locationList.setAdapter(locationOptionAdapter);
                }

                View noLocationView = rootView.findViewById(R.id.no_location_results);

                // The no-results view is shown only when no title matched.
                int visibility = filteredNames.isEmpty() ? View.VISIBLE : View.GONE;
                noLocationView.setVisibility(visibility);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View locationTitle = view.findViewById(R.id.locationTitle);
                String title = locationTitle != null
                        ? ((TextView) locationTitle).getText().toString()
                        : filteredNames.get(position);
                // Rows from the full adapter carry locationTitle; filtered rows take their name
                // from filteredNames. position then becomes the index of the first location with
                // that name.
                if (title != null) {
                    // If no title is equal, position keeps the tapped row's index.
                    int i = 0;
                    for (i = 0; i < locations.size(); i++) {
                        if (locations.get(i).getTitle().equals(title)) {

                            position = i;
                            break;
                        }
                    }
                    // End position retrieve
                }

                // The picker is removed, BlogPostFragment is shown and given the index only when
                // that fragment is hidden; otherwise an empty transaction is committed.
                // selectLocationIndex runs before the commit.
                FragmentTransaction t = getFragmentManager().beginTransaction();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                BlogPostFragment blogPostFragment = (BlogPostFragment) fm.findFragmentByTag("BlogPostFragment");
                LocationPickerFragment operatingLocationPickerFragment = (LocationPickerFragment) fm.findFragmentByTag("LocationPickerFragment");
                if (blogPostFragment.isHidden()) {
                    t.show(blogPostFragment);
                    t.remove(operatingLocationPickerFragment);
                    blogPostFragment.selectLocationIndex(position);
                }
                t.commit();
            }
        });


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    public final boolean matchesFilter(String value) {
        // Case-insensitive substring test against the live search text; an empty query matches any
        // value.
        return value.toLowerCase().indexOf(
                searchText.getText().toString().toLowerCase()) != -1;
    }


}
