/*
 * A list adapter over LocationOption items that inflates one row per item and lets each option
 * fill its own title, subtitle and icon views through bindViews. Rows are inflated with the host
 * LocationPickerFragment's bloggerActivity as context, and a row passed back by the list is reused
 * instead of inflating a new one.
 */
package app.chat.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.LocationOption;

import java.util.List;

public class LocationOptionAdapter extends BaseAdapter {

    public final LocationPickerFragment host;
    /**
     * Raw list: every element must be a LocationOption, or the casts in getItem and getView throw
     * ClassCastException.
     */
    public final List items;
       public LocationOptionAdapter(LocationPickerFragment host, List options) {
        this.host = host;
           this.items = options;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        final LocationOption result;
        LocationOption option = (LocationOption) items.get(position);

        result = option;

        return result.getPayload();

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(host.bloggerActivity).inflate(
                    R.layout.snap_to_place_list_item, parent, false);
        } else {
            view = convertView;
        }

        final LocationOption presenter = (LocationOption) items.get(position);

        final TextView title = (TextView) view
                .findViewById(R.id.locationTitle);
        final TextView subtitle = (TextView) view
                .findViewById(R.id.subtitle);
        final ImageView imageView = (ImageView) view
                .findViewById(androidx.media.R.id.icon);


        // The option decides what each of the three views shows, including when a reused row still
        // holds an earlier item's content.
        presenter.bindViews(title, subtitle, imageView);

        return view;
    }
}
