/*
 * Binds cursor rows into list cards for a RecyclerView through the bindViewHolder and
 * onCreateViewHolder hooks of CursorAdapterBase. Each new holder also queries ContexMenuProvider
 * for rows whose parent equals the id given to the constructor, and records in hasChildren whether
 * any exist. A bind fills the headline from abstract_report, a relative time from utime and an
 * image from the first comma-separated image_url value. It also tags the item layout with the row
 * position and baseUrl, which the click handler reads back.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.ContexMenuProvider;
import com.jallenor.androidlib.ui.utils.imageutils.CropImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.helpers.AppUtils;
import app.chat.message2.AppConstants;
import app.res.view.CursorAdapterBase;
import app.res.view.ViewHolder;

public class BlogAdapter extends CursorAdapterBase {
	public final Context context;

	public boolean hasChildren;
	public String parentId;
	public String selectionClause = "parent=?";

	public String[] selectionArgs = new String[1];
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm:ss");
	/**
	 * Read once per adapter from a string resource through the application helper's context, then
	 * stored on every item layout as its cursor tag.
	 */
	public String baseUrl = RediffApplication.appHelper.context.getString(R.string.host_news_site);

	public BlogAdapter(Context context, Cursor objects, String id) {
		super(context, objects);
		this.context = context;
		this.parentId = id;
		// The single placeholder in selectionClause takes this id; the array is filled only here,
		// so assigning parentId later does not change what the holder query matches.
		selectionArgs[0] = parentId;
	}

	public void setCallback(BlogCallback mCallback) {
	}

	public class BlogViewHolder extends ViewHolder implements
			View.OnClickListener {

		public final RelativeLayout itemLayout;
		public final TextView senderLabel;
		public final TextView timeLabel;
		public final CropImageView downloadIcon;
		public TextView sourceLabel;
		public View breakingNewsIndicator;
		public ImageView authorIcon;
		public final TextView tagButton;

		public BlogViewHolder(View v) {
			super(v);

			itemLayout = (RelativeLayout) v
					.findViewById(R.id.listitem_layout);
			senderLabel = (TextView) v
					.findViewById(R.id.senderLabel);
			timeLabel = (TextView) v.findViewById(R.id.timeLabel);
			downloadIcon = (CropImageView) v
					.findViewById(R.id.downloadIcon);
			itemLayout.setOnClickListener(this);
			authorIcon = (ImageView) v.findViewById(R.id.authorIcon);
			tagButton = (TextView) v.findViewById(R.id.tagbutton);
			sourceLabel = (TextView) v.findViewById(R.id.source);
			breakingNewsIndicator = v
					.findViewById(R.id.breaking_news_indicator);
			breakingNewsIndicator.setVisibility(View.GONE);
			// Runs once per created holder, not per bind, and hasChildren is shared by the whole
			// adapter, so the most recent holder's query sets it; only the count is needed, so the
			// cursor is closed straight away.
			Cursor cursor = context.getContentResolver().query(
					ContexMenuProvider.contentUri, null, selectionClause,
					selectionArgs, null);
			if (cursor != null) {
				hasChildren = cursor.getCount() > 0;
				cursor.close();
			}
		}

		@Override
		public void onClick(View v) {
			if (v instanceof RelativeLayout) {
				v.getTag(R.string.view_tag_listitem);
				v.getTag(R.string.cursor_tag_listitem);
			}
		}

	}

	public interface BlogCallback {
	}

	@Override
	public void bindViewHolder(ViewHolder holder, Cursor cursor, int position) {
		BlogViewHolder viewHolder = (BlogViewHolder) holder;
		viewHolder.authorIcon.setVisibility(View.GONE);
		cursor.getString(cursor.getColumnIndex("abstract_report"));

		viewHolder.itemLayout.setTag(R.string.view_tag_listitem,
				Integer.valueOf(position));
		viewHolder.itemLayout.setTag(R.string.cursor_tag_listitem, baseUrl);
		// The headline is filled only when the inflated layout shows senderLabel; otherwise the
		// label is left as it is.
		if (viewHolder.senderLabel.getVisibility() == View.VISIBLE) {
			String label = cursor
					.getString(cursor
							.getColumnIndex("abstract_report"));
			if (label != null) {
				// Html.fromHtml turns markup into plain text, so an abstract such as "<b>Rain</b>
				// today" shows as "Rain today".
				String b = Uri.decode(Uri.encode(label));

				label = Html.fromHtml(b).toString();
			}
			viewHolder.senderLabel.setText(label);
		}

		viewHolder.timeLabel.setVisibility(View.VISIBLE);
		viewHolder.tagButton.setVisibility(View.GONE);
		// timeLabel was made visible just above, so this branch runs on every bind.
		if (viewHolder.timeLabel.getVisibility() == View.VISIBLE) {
			long epoch = cursor.getLong(cursor
					.getColumnIndex("utime"));
			Date date = new Date(epoch);
			// utime is taken as milliseconds since the epoch; a value 90 seconds before now gives
			// a string such as "1 minute ago", counted in whole seconds at the finest.
			String time = DateUtils.getRelativeTimeSpanString(date.getTime(),
					new Date().getTime(), DateUtils.SECOND_IN_MILLIS)
					.toString();
			if (time != null) {
				try {
					time = URLDecoder.decode(time, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			viewHolder.timeLabel.setText(time);
			viewHolder.sourceLabel.setVisibility(View.GONE);
		}

		SharedPreferences settings = context.getSharedPreferences(
				AppConstants.settingsName, Context.MODE_PRIVATE);
		// The image setting defaults to true, so images load until the user turns them off.
		if (settings.getBoolean("image_enabled", true)) {
			String image_urls = cursor.getString(cursor
					.getColumnIndex("image_url"));
			// A null column becomes "" so split cannot fail; "a.jpg,b.jpg" gives "a.jpg", while
			// "," splits to an empty array and the else branch passes the raw ",".
			String[] urlArray = (image_urls != null ? image_urls : "").split(",");
			String url = "";
			if (urlArray.length > 0) {
				url = urlArray[0];
			} else {
				url = image_urls;
			}
			ImageLoader.getInstance().displayImage(url, viewHolder.downloadIcon);
		} else {
			viewHolder.downloadIcon.setVisibility(View.GONE);
		}
		viewHolder.timeLabel.setTextColor(context.getResources().getColor(
				R.color.black));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		View newView = AppUtils.inflateView(viewGroup, R.layout.blog_home_item_new, viewGroup,
				false);
		return new BlogViewHolder(newView);
	}

}
