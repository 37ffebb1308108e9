/*
 * Binds topic rows from a cursor into cards for a RecyclerView and reports the chosen topic to the
 * hosting fragment. Each bind shows the name as a hashtag and the description as HTML whose images
 * download in the background. The thumbnail comes from the disk cache, or else from a stored
 * base64 preview while ImageLoader fetches the URL. The bind also tags the item layout with a
 * Product built from the row, and a click passes that Product with index to the listener cast to
 * BlogHomeFragment. Radio-button changes go through handler instead, which delivers message 1
 * after 300 ms.
 */
package app.ui.adapter;

import app.chat.ui.BlogHomeFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.ui.utils.imageutils.CropImageView;
import com.balysv.materialripple.MaterialRippleLayout;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import app.chat.message.Product;
import app.chat.message2.AppConstants;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.res.view.CursorAdapterBase;
import app.res.view.ViewHolder;

public class TopicAdapter extends CursorAdapterBase implements
		CompoundButton.OnCheckedChangeListener {

	public ArrayList<Product> selectedTopics;
	public WeakReference<TopicListener> listener;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm:ss");
	public Handler handler;
	/**
	 * Static and reset to the same singleton by every constructor, so all instances share one
	 * loader.
	 */
	public static ImageLoader imageLoader;
	/**
	 * Identifies which list this adapter serves and is passed back with every selected topic.
	 */
	public int index;
	public Context context = null;

	public TopicAdapter(Context context, Cursor objects, int i) {
		super(context, objects);
		this.context = context;
		this.index = i;
		selectedTopics = new ArrayList<Product>();
		// A Handler built without a looper uses the creating thread's looper, so the adapter must
		// be constructed on a thread that has one, such as the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Skips delivery once the listener has been collected; the held object must be
					// a BlogHomeFragment for the cast to work.
					if (listener.get() != null) {

						((BlogHomeFragment) listener.get()).onTopicSelected(
								(Product) msg.obj, index);
					}
				}
			}
		};
		imageLoader = ImageLoader.getInstance();

	}

	public class TopicViewHolder extends ViewHolder implements
			View.OnClickListener {

		public final RelativeLayout itemLayout;
		public final TextView senderLabel;
		public final TextView timeLabel;
		public final CropImageView downloadIcon;
		public TextView sourceLabel;
		public final ImageView authorIcon;
		public final TextView authorName;
		public final MaterialRippleLayout authorButton;
		public final MaterialRippleLayout tagButton;
		public final LinearLayout bottomLayout;

		public TopicViewHolder(View v) {
			super(v);
			itemLayout = (RelativeLayout) v.findViewById(R.id.listitem_layout);
			Button cardView = (Button) v.findViewById(R.id.tagbutton);
			senderLabel = (TextView) v.findViewById(R.id.senderLabel);
			downloadIcon = (CropImageView) v
					.findViewById(R.id.downloadIcon);
			bottomLayout = (LinearLayout) v
					.findViewById(R.id.bottom_layout);
			authorIcon = (ImageView) v.findViewById(R.id.authorIcon);
			authorName = (TextView) v.findViewById(R.id.authorName);
			timeLabel = (TextView) v.findViewById(R.id.timeLabel);
			itemLayout.setOnClickListener(this);
			authorButton = (MaterialRippleLayout) v
					.findViewById(R.id.authorButtonRipplelayout);
			tagButton = (MaterialRippleLayout) v
					.findViewById(R.id.tagButtonRipplelayout);
			sourceLabel = (TextView) v.findViewById(R.id.source);
		}

		@Override
		public void onClick(View v) {

			if (v instanceof RelativeLayout) {
				Product clickTag = (Product) v
						.getTag(R.string.cursor_tag_listitem);

				if (listener != null) {
					((BlogHomeFragment) listener.get()).onTopicSelected(
							clickTag, index);
				}
			}
		}
	}

	@Override
	public void bindViewHolder(ViewHolder holder, Cursor cursor, int position) {
		TopicViewHolder viewHolder = (TopicViewHolder) holder;
		// The base binding runs first; the lines below then hide the parts this card does not use,
		// with INVISIBLE keeping their space in the layout and GONE removing it.
		super.bindViewHolder(holder, cursor, position);

		viewHolder.sourceLabel.setVisibility(View.GONE);
		viewHolder.bottomLayout.setVisibility(View.INVISIBLE);
		viewHolder.authorIcon.setVisibility(View.GONE);
		viewHolder.timeLabel.setVisibility(View.GONE);
		viewHolder.tagButton.setVisibility(View.GONE);
		viewHolder.authorButton.setVisibility(View.INVISIBLE);

		if (viewHolder.authorName.getVisibility() == View.VISIBLE) {
			String name = cursor
					.getString(cursor
							.getColumnIndex("topicname"));
			if (name != null) {
				// Html.fromHtml turns entities into plain text, so a name "C&amp;C" shows as
				// "#C&C".
				String b = Uri.decode(Uri.encode(name));

				name = Html.fromHtml(b, null, null).toString();
			}
			viewHolder.authorName.setText("#" + name);
		}

		if (viewHolder.senderLabel.getVisibility() == View.VISIBLE) {
			String desc = cursor
					.getString(cursor
							.getColumnIndex("topicdescription"));
			if (desc != null) {
				Spanned spanned = null;

				// A new getter per bind; its constructor registers itself as senderLabel's tag,
				// replacing any earlier getter, which is how late downloads meant for a recycled
				// view are recognised.
				TopicImageGetter imageGetter = new TopicImageGetter(
						viewHolder.senderLabel, context);
				// Each img tag in the description calls getDrawable, which returns an empty
				// placeholder at once and starts a download that fills it later.
				spanned = Html.fromHtml(desc.trim(), imageGetter, null);
				viewHolder.senderLabel.setText(spanned);
			}
		}
		SharedPreferences sp = context.getSharedPreferences(
				AppConstants.settingsName, Context.MODE_PRIVATE);

		String thumbUrl = cursor.getString(cursor
				.getColumnIndex("topicthumburl"));
		Bitmap bitmap = null;
		// The stored preview is base64 text; it is decoded to bytes and then to a bitmap, and
		// decodeByteArray gives null when the bytes are not an image.
		byte[] bytes = cursor.getBlob(cursor
				.getColumnIndex("image_small"));
		if (bytes != null) {
			byte[] base64decodebytes = Base64.decode(bytes, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(base64decodebytes, 0,
					base64decodebytes.length);
		}

		SharedPreferences settings = context.getSharedPreferences(
				AppConstants.settingsName, Context.MODE_PRIVATE);
		if (settings.getBoolean("image_enabled", true)) {
			if (thumbUrl != null && !thumbUrl.isEmpty()) {
				viewHolder.downloadIcon.setVisibility(View.VISIBLE);
				final File f = JournalUtils.getCachedFile(thumbUrl,
						ImageLoader.getInstance().getDiskCache());
				// With nothing cached, the base64 preview shows first and ImageLoader replaces it
				// once the thumbnail arrives; a cached file is shown straight from disk.
				if (f == null) {
					viewHolder.downloadIcon.setImageBitmap(bitmap);
					imageLoader.displayImage(thumbUrl, viewHolder.downloadIcon);
				} else {
					viewHolder.downloadIcon.setImageURI(Uri.parse(f
							.getAbsolutePath()));
				}
			} else {
				viewHolder.downloadIcon.setVisibility(View.GONE);
			}
		} else {
			viewHolder.downloadIcon.setVisibility(View.GONE);
		}
		// Carries topicname_link as label and topicid as category; onClick reads this object back
		// from the item layout.
		Product topic = new Product();
		topic.label = cursor.getString(cursor
				.getColumnIndex("topicname_link"));
		topic.category = cursor.getString(cursor
				.getColumnIndex("topicid"));
		viewHolder.itemLayout.setTag(R.string.cursor_tag_listitem, topic);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// The radio button carries its Product under the view_tag_listitem key, while the check
		// box relies on its parent view's plain tag.
		case R.id.radioButton:
			Product tag = (Product) buttonView
					.getTag(R.string.view_tag_listitem);
			if (isChecked) {
				if (tag != null) {
					selectedTopics.add(tag);
				}

				// Unlike a row click, a checked radio button reaches the fragment only through the
				// handler, as message 1 after 300 ms.
				if (listener.get() != null && tag != null) {
					Message message = Message.obtain(handler, 1, tag);
					handler.sendMessageDelayed(message, 300);
				}
			} else {
				if (selectedTopics.contains(tag)) {
					selectedTopics.remove(tag);
				}
			}
			break;
		case R.id.chekbox_item:
			if (isChecked) {
				if (((View) buttonView.getParent()).getTag() != null) {
					selectedTopics
							.add((Product) ((View) buttonView
									.getParent()).getTag());
				}
			} else {
				if (selectedTopics.contains(((View) buttonView.getParent())
						.getTag())) {
					selectedTopics.remove(((View) buttonView.getParent())
							.getTag());
				}
			}
			break;
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		View newView = AppUtils.inflateView(viewGroup,
						R.layout.blog_home_item_revised, viewGroup, false);
		return new TopicViewHolder(newView);
	}

	public void setListener(TopicListener listener) {
		/**
		 * creating a weak reference so that it would be garbage collected
		 * whenever required.
		 */
		this.listener = new WeakReference<TopicListener>(listener);
	}

	public interface TopicListener {
	}

	/**
	 * A Drawable Wrapper class
	 */
	public class DrawableWrapper extends BitmapDrawable {

		/**
		 * Html.fromHtml receives this wrapper at once; it draws nothing until a download or the
		 * failure placeholder sets this field.
		 */
		public Drawable wrappedDrawable;

		@Override
		public void draw(Canvas canvas) {
			if (wrappedDrawable != null)
				wrappedDrawable.draw(canvas);
		}
	}

	public class TopicImageGetter implements Html.ImageGetter {
		public TextView textView;

		public TopicImageGetter(TextView txtView, Context context) {
			super();
			this.textView = txtView;
			// The tag key marks which getter currently owns the view, so only its downloads may
			// update it.
			this.textView.setTag(R.id.senderLabel, this);
		}

		/**
		 * An Async which will load the Image to be loaded into the DrawableWrapper passed
		 */
		public class DrawableLoader extends AsyncTask<String, Void, Drawable> {

			public DrawableWrapper holder;

			public DrawableLoader(DrawableWrapper holder) {
				this.holder = holder;
			}

			@Override
			protected Drawable doInBackground(String... params) {
				String source = params[0];
				return fetchDrawable(source);
			}

			@Override
			protected void onPostExecute(Drawable result) {
				// A newer bind has replaced this getter, so the result belongs to text that is no
				// longer shown and is dropped.
				if (textView.getTag(R.id.senderLabel) != TopicImageGetter.this) {
					return;
				}
				if (result == null) {

					// Loading failed: show a transparent placeholder
					holder.wrappedDrawable = context
							.getResources()
							.getDrawable(R.drawable.ic_rbol_transparent);
					// The wrapper's bounds are left unchanged, so the placeholder takes no extra
					// space.
					textView.invalidate();
				} else {
					// The wrapper takes the image's size. Setting the same text again re-lays out
					// the spans with the new bounds, so the TextView measures to fit the image.
					holder.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0
							+ result.getIntrinsicHeight());
					holder.wrappedDrawable = result;

					textView.invalidate();
					textView.setEllipsize(null);
					textView.setText(textView.getText());
				}
			}

			/**
			 * Fetching Drawable
			 * 
			 * @param urlString
			 * @return drawable
			 */
			private Drawable fetchDrawable(String urlString) {
				try {
					// A blocking GET on the AsyncTask's worker thread; any failure, including a
					// setBounds call on a null drawable when the stream is not an image, falls to
					// the catch and yields null.
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(urlString);
					HttpResponse response = httpClient.execute(request);
					InputStream is = response.getEntity().getContent();
					Drawable drawable = Drawable.createFromStream(is, "src");
					// Bounds match the image's own size, so a 120 by 80 image gets bounds (0, 0,
					// 120, 80).
					drawable.setBounds(0, 0,
							0 + drawable.getIntrinsicWidth(), 0
									+ drawable.getIntrinsicHeight());
					return drawable;
				} catch (Exception e) {
					return null;
				}
			}
		}

		@Override
		public Drawable getDrawable(String source) {
			DrawableWrapper holder = new DrawableWrapper();
			// AsyncTask must be started on the UI thread; this holds because Html.fromHtml calls
			// getDrawable during bindViewHolder.
			new DrawableLoader(holder).execute(source);
			return holder;
		}

	};
}
