/*
 * Fills location_list_item rows from a cursor. Each row's "name" column is shown in bold through
 * an HTML snippet, and the row's image view is hidden. newView inflates with the context stored at
 * construction, and bindView fills the views of the row given to it.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.jallenor.android.enterprisechat.R;

public class LocationAdapter2 extends CursorAdapter {

  public Context context;

  public LocationAdapter2(Context context, Cursor cursor){
    super(context, cursor);
    this.context = context;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView tv_location_item_title = (TextView) view.findViewById(R.id.tv_location_item_title);

    ImageView imageView = (ImageView) view.findViewById(R.id.image_loaction);
    imageView.setVisibility(View.GONE);

    int i = cursor.getColumnIndex("name");
    String locationName = cursor.getString(i);
    // The title is set only for a non-empty name; an empty name leaves the title's text unchanged.
    if (!locationName.isEmpty()) {
      tv_location_item_title.setText(Html.fromHtml(" <p> <span><b>" + locationName + "</b> </span></p>"));
    }
  }

  /**
   * Returns what CursorAdapter returns for the position, which is the cursor moved to that row.
   */
  @Override
  public Object getItem(int position) {
    return super.getItem(position);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(this.context).inflate(R.layout.location_list_item, parent, false);
  }
}
