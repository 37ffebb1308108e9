/*
 * Fills a dialog list with strings, inflating item_text for each row and showing the string as its
 * title. Each row keeps an ItemHolder in its view tag, so recycled rows skip the view lookups.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;

import java.util.List;

public class DialogItemAdapter extends ArrayAdapter<String> {

    public Context context;

    public DialogItemAdapter(Context context, int resourceId, List<String> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /* view holder class */
    public static class ItemHolder {
        public ImageView icon;
        public TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        String rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // With a null parent, layout parameters from item_text's root are not applied to the
            // row.
            convertView = mInflater.inflate(R.layout.item_text, null);
            holder = new ItemHolder();
            holder.title = convertView.findViewById(R.id.title_dialog);
            holder.icon = convertView.findViewById(R.id.icon_dialog);
            convertView.setTag(holder);
        } else
            holder = (ItemHolder) convertView.getTag();

        holder.title.setText(rowItem);

        // Icons follow position, not text. Item 0 gets the camera icon and item 1 the gallery
        // icon. Later positions set no icon here, so they show whatever icon the view already had.
        if (position == 0) {
            holder.icon.setImageResource(R.drawable.ic_image_camera);
        } else if (position == 1) {
            holder.icon.setImageResource(R.drawable.ic_image_gallery);
        }
        return convertView;
    }
}
