/*
 * Renders a shared list of chat messages as ListView rows, one layout per message type: text,
 * document, image, video, audio, and two kinds of notice row. getView builds each row from
 * scratch. It fills in the sender, the sent-status icon, emoji-sized linkified text, the time, a
 * star marker and an optional preview of the message replied to. Media rows call setImage,
 * setVideo, setAudio or startAttachFetch. These either show the local file or start
 * ChatAttachService with a ChatAttachReceiver. onResult then writes progress or the finished local
 * path back into the matching message and redraws. Clicks reach onClick through view tags that
 * carry the message, holder or sibling views. Most actions cast actionListener to
 * StarredMessageActions and fragment to starredFragment.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.message2.LinkSpan;
import app.database.DatabaseManager;
import com.vanniktech.emoji.EmojiUtils;
import com.vanniktech.emoji.EmojiInformation;
import app.helpers.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import app.journalism.util.JournalUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.receiver.ChatAttachReceiver;
import com.jallenor.android.journalism.service.ChatAttachService;
import com.jallenor.android.journalism.ui.starredFragment;
import com.jallenor.android.journalism.ui.starredFragment.StarredMessageActions;
import com.jallenor.androidlib.RediffApplication;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends ArrayAdapter implements
		View.OnClickListener, View.OnLongClickListener, ChatAttachReceiver.ResultListener {

	/**
	 * Used by the reply-preview touch handler to search the rows and scroll to the replied-to
	 * message.
	 */
	public ListView listView = null;
	public int usernameColors[];
	public LayoutInflater inflater;
	public List<Message> messages;
	public Context context;
	public Fragment fragment;

	/**
	 * The empty interface type is only a holder; each call site casts this field to
	 * StarredMessageActions, so the object stored here must implement that interface before any
	 * media, retry or audio click arrives.
	 */
	public MessageActionListener actionListener;
	/**
	 * Passed to ChatUtils.linkifyMentions when a message text matches the mention pattern.
	 */
	public LinkSpan.LinkClickListener linkHelper;

	/**
	 * Keyed by message id (getTitle), filled when setImage or setAudio starts a download, so the
	 * fetch can be tied to its row holder without keeping a discarded row alive.
	 */
	public Map<String, WeakReference<ViewHolder>> holderRefs = new HashMap<>();

	/**
	 * A position counts as selected for the highlight in getView as soon as it has a key here,
	 * whatever the Boolean value; isSelected instead reads the value and treats a missing key as
	 * false.
	 */
	public HashMap<Integer, Boolean> selectedPositions = new HashMap<Integer, Boolean>();
	/**
	 * Its size is checked by UrlClickableSpan: while any message is selected, tapping a link does
	 * not open it.
	 */
	public HashMap<Integer, Message> selectedMessages = new HashMap<Integer, Message>();

	public String conversationId;
	/**
	 * Replaced by a new receiver for every fetch started, so each service intent carries its own
	 * receiver, and all of them report back to onResult.
	 */
	public ChatAttachReceiver attachReceiver;

	/**
	 * URLs for which a fetch was started. Checked before starting ChatAttachService, so a URL
	 * already in this list is not fetched again by this adapter. Also decides whether a row shows
	 * the download button or keeps its progress view.
	 */
	public List<String> pendingAttachUrls = new ArrayList<String>();
	public ImageLoader imageLoader;
	public WifiManager wifiManager;
	/**
	 * When true, a media fetch starts on its own only if Wi-Fi is switched on, or if the user
	 * asked for it with forceDownload 1. When false, a fetch starts whenever chat downloads are
	 * enabled.
	 */
	public boolean onlyWifi = true;

	/**
	 * The caller's list is kept by reference, not copied, so items the caller adds or changes show
	 * up only after notifyDataSetChanged. The layout handed to ArrayAdapter is never inflated,
	 * because getView inflates its own row layouts. The base class's internal list is unused,
	 * because getCount and getItem are overridden.
	 */
	public MessageListAdapter(Context context, List<Message> objects,
			String convId, ListView listView, Fragment fragment) {
		super(context, R.layout.chat_fragment_main);

		this.context = context;
		messages = objects;
		this.conversationId = convId;

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		usernameColors = context.getResources().getIntArray(
				R.array.username_colors);
		imageLoader = ImageLoader.getInstance();
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Read once here, so a later change to the only_wifi_enabled preference takes effect only
		// in a newly built adapter.
		onlyWifi = RediffApplication.appHelper.getBoolean(
				"only_wifi_enabled", true);
		this.listView = listView;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever messages are inserted or removed above a
		// row.
		return position;
	}

	/**
	 * A new holder is made for each row built. Only the fields that the row's type uses are
	 * filled; the rest stay null. Retry and download layouts carry it as a tag so onClick can
	 * restart a fetch for that exact row.
	 */
	public class ViewHolder {
		public RelativeLayout rootLayout;
		public TextView usernameView;
		public EmojiTextView messageView;
		public LinearLayout chatLinear;
		public ImageView mediaView;
		public ImageView sentStatusView;
		public TextView chatTimeView;

		public ProgressBar progressBar;
		public TextView progressText;
		public ImageView videoPlayIcon;
		// audio
		public TextView durationView;
		public ImageView playIcon, stopIcon;
		public SeekBar seekBar;

		public RelativeLayout imageLayout, retryLayout, downloadLayout;
		public TextView failureView;
		public ImageView starredImage;
		public ProgressBar indefProgress;
		public RelativeLayout replyLayout;
		public ImageView urlThumbnail;
		public TextView urlTitleView;
		public LinearLayout urlInfoLayout;
		public TextView convNameView;
		public LinearLayout docSection;
		public TextView docNameView;
	}

	public interface MessageActionListener {

	}

	/**
	 * The message type drives the switch in getView: 0 text, 3 document, 4 image, 5 video, 6
	 * audio, 7 and 8 notice rows; any other value produces an empty hidden row.
	 */
	@Override
	public int getItemViewType(int position) {
		return messages.get(position).getType();
	}

	/**
	 * A position with no entry, or an entry holding false, reads as not selected.
	 */
	public boolean isSelected(int position) {
		Boolean selected = selectedPositions.get(position);
		return selected == null ? false : selected.booleanValue();
	}

	// Loads a message by its id from the local database
	public final Message loadMessage(String msgId) {
		Cursor cursor;
		// Only the first matching row is read. The method returns null when the cursor is null or
		// empty, which callers treat as the replied-to message not being found.
		cursor = DatabaseManager.getInstance().database.query("conversationmessages", null,
				"messageid=?", new String[] { msgId }, null, null, null);
		Message msg = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String email = cursor.getString(cursor.getColumnIndex("sender"));
				String sendername = cursor.getString(cursor
						.getColumnIndex("senderName"));
				String message = cursor.getString(cursor
						.getColumnIndex("mtext"));
				String conversationId = cursor.getString(cursor
						.getColumnIndex("convid"));
				Integer attachment = cursor.getInt(cursor
						.getColumnIndex("attachment"));
				String messageid = cursor.getString(cursor
						.getColumnIndex("messageid"));
				String attachname = cursor.getString(cursor
						.getColumnIndex("attachment_name"));
				String attachment_type = cursor.getString(cursor
						.getColumnIndex("attachment_type"));
				String attachment_path = cursor.getString(cursor
						.getColumnIndex("attachment_path"));
				String local_attachment_path = cursor.getString(cursor
						.getColumnIndex("local_attachment_path"));
				String received_status = cursor.getString(cursor
						.getColumnIndex("received_status"));
				int retry_count = cursor.getInt(cursor
						.getColumnIndex("retry_count"));
				String visible = cursor.getString(cursor
						.getColumnIndex("visible"));
				String replyMsgId = cursor.getString(cursor
						.getColumnIndex("replymsgid"));
				int starred = cursor.getInt(cursor.getColumnIndex("starred"));
				String url = cursor.getString(cursor
						.getColumnIndex("url"));
				String urlTitle = cursor.getString(cursor
						.getColumnIndex("url_title"));
				String urlImg = cursor.getString(cursor
						.getColumnIndex("url_image"));

				long time = cursor.getLong(cursor.getColumnIndex("time"));

				// The row type comes from the attachment flag and a substring of the MIME type,
				// tested in a fixed order. For example, "image/png" gives 4, "application/pdf"
				// gives 3, and attachment 0 keeps 0 (text) whatever the type column holds.
				int type = 0;
				if (attachment == 1) {
					if (attachment_type.contains("image"))
						type = 4;
					else if (attachment_type.contains("video"))
						type = 5;
					else if (attachment_type.contains("audio"))
						type = 6;
					else if (attachment_type.contains("info"))
						type = 8;
					else
						type = 3;
				}
				// A video-type attachment whose text column is exactly "audio3gp" is shown as
				// audio. For example, "video/3gpp" with text "audio3gp" becomes type 6. The text
				// must not be null here, because equals is called on it.
				if (type == 5
						&& message.equals("audio3gp"))
					type = 6;

				// Columns go into builder fields whose names do not match their content, and the
				// adapter reads them back through getters of the same names. title holds the
				// message id, which is used as the msgid tag and for reply lookup. note holds the
				// replied-to id. messageId holds the text. body holds the local path and sender
				// the remote path. count holds the starred flag, priority the attachment flag,
				// subject the MIME type and displayName the sender email. status is fixed at 0, so
				// a loaded message never counts as the user's own.
				Message.MessageBuilder builder = new Message.MessageBuilder(type);
				builder.threadId = sendername;
				builder.date = conversationId;
				builder.time = "";
				builder.messageId = message;
				builder.status = 0;
				builder.priority = attachment;
				builder.recipient = attachname;
				builder.subject = attachment_type;
				builder.title = messageid;
				builder.sender = attachment_path;
				builder.body = local_attachment_path;
				builder.timestampSeconds = time;
				builder.offset = 0;
				builder.rank = retry_count;
				builder.read = false;
				builder.pinned = received_status;
				builder.visible = visible;
				builder.displayName = email;
				builder.count = starred;
				builder.note = replyMsgId;
				builder.attachmentUrl = url;
				builder.attachmentType = urlTitle;
				builder.attachmentName = urlImg;
				builder.label = "";
				msg = builder.build();
				cursor.close();
			}
		}
		return msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused: every call inflates a new row and a new holder, so tags and
		// listeners are always set fresh, at the cost of one inflation per call.
		View chatItemView = null;
		ViewHolder holder = null;
		// A status of 1 marks the user's own message. It gets the name "You", the sent-status icon
		// and, in the starred list, the blue flipped bubble.
		int msg_type = messages.get(position).getStatus();

		RediffApplication.appHelper.getString("email", "DefaultUser");

		int chatItemLayout = 0;

		chatItemLayout = getItemViewType(position);

		switch (chatItemLayout) {
		// Image row. The starred list inflates its own layout in place of the default one, and
		// only that layout has the conversation-name view.
		case 4: {
			holder = new ViewHolder();
			chatItemView = inflater.inflate(R.layout.chat_item_image, parent,
					false);
			if (fragment instanceof starredFragment) {
					chatItemView = inflater.inflate(R.layout.chat_starred_item_image, parent,
							false);

				holder.convNameView = (TextView) chatItemView.findViewById(R.id.conv_name);
				// The conversation name comes from getTime(). For someone else's message whose
				// conversation id contains "_1_1_", "You" is shown instead. If that id is null,
				// the name is left empty.
				String convName = messages.get(position).getTime().trim();
				if (msg_type != 1) {
					if (messages.get(position).getDate() != null) {
						if (!messages.get(position).getDate().contains("_1_1_"))
							holder.convNameView.setText(convName.trim());
						else
							holder.convNameView.setText("You");
					}
				} else {
					holder.convNameView.setText(convName.trim());
				}
			}

			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRel);
			holder.usernameView = (TextView) chatItemView
					.findViewById(R.id.username);
			holder.messageView = (EmojiTextView) chatItemView
					.findViewById(R.id.message);
			//The ImageView which will hold the preview image
			holder.mediaView = (ImageView) chatItemView.findViewById(R.id.image);

			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.sentStatusView = (ImageView) chatItemView
					.findViewById(R.id.sentStatus);

			holder.chatTimeView = (TextView) chatItemView
					.findViewById(R.id.chat_time);

			holder.progressBar = (ProgressBar) chatItemView
					.findViewById(R.id.progressBar);
			holder.progressText = (TextView) chatItemView
					.findViewById(R.id.prog_text);
			holder.retryLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.retry_layout);
			holder.downloadLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.download_layout);
			holder.starredImage = (ImageView) chatItemView
					.findViewById(R.id.starred_image);

			// The message id is stored under R.string.msgid so the reply-preview search can find
			// this row by building it and reading this tag.
			chatItemView.setTag(holder);
			chatItemView.setTag(R.string.msgid, messages.get(position)
					.getTitle());

			// getRetryCount doubles as the transfer percentage that onResult writes. The bar and
			// percentage are shown only for values 2 to 99, so 0, 1 and 100 keep them hidden; for
			// example, 45 shows the bar at "45 %".
			int progress = messages.get(position).getRetryCount();
			holder.progressBar.setProgress(progress);
			holder.progressText.setText(progress + " %");

			holder.retryLayout.setVisibility(View.GONE);
			holder.downloadLayout.setVisibility(View.GONE);

			holder.progressBar.setVisibility(View.GONE);
			holder.progressText.setVisibility(View.GONE);
			ChatUtils
					.logByLevel(ChatUtils.LogLevel.DEBUG, "messagelist",
							"progress: " + progress);
			if (progress > 1 && progress < 100) {
				holder.retryLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
			}

			// The icon for the user's own message follows a fixed precedence: archived "Y" first,
			// then pinned "Y", then read, then failed (isHidden), then pending. getArchived and
			// getPinned must not be null, because equals is called on them.
			if (msg_type == 1) {
				boolean readstatus = messages.get(position).isRead();
				boolean failed = messages.get(position).isHidden();
				int statuscode = messages.get(position).getRank();
				String pinnedStatus = messages.get(position).getPinned();
				// fetching Archive Status from message list
				boolean archiveStatus = messages.get(position).getArchived()
						.equals("Y") ? true : false;

				if (archiveStatus) {
					// icon for seen
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
				} else {
					if (pinnedStatus.equals("Y"))
						holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					else if (readstatus)
						holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					else if (failed) {
						holder.failureView = (TextView) chatItemView
								.findViewById(R.id.failureId);
						holder.failureView.setVisibility(View.VISIBLE);
						holder.sentStatusView
								.setImageResource(R.drawable.ic_cancel_black_24dp);
					} else {
						// A pending own image at more than 99 percent counts as done: the status
						// code is forced to 0, so the pending icon shows instead of retry or
						// progress. Otherwise code 1 shows retry, code 2 shows progress, and any
						// positive code hides the status icon.
						if (progress > 99)
							statuscode = 0;
						if (statuscode > 0) {
							if (statuscode == 1) {
								holder.retryLayout.setVisibility(View.VISIBLE);
							} else if (statuscode == 2) {
								holder.progressBar.setVisibility(View.VISIBLE);
								holder.progressText.setVisibility(View.VISIBLE);
							}
							holder.sentStatusView.setVisibility(View.GONE);
						} else
							holder.sentStatusView
									.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
					}
				}
			} else {
				holder.sentStatusView.setVisibility(View.GONE);
			}

			// Outside the starred list, a conversation id containing "_1_1_" hides the sender
			// name. Otherwise the row shows the sender's getThreadId or "You". With a null id, the
			// name view keeps its inflated text.
			if (messages.get(position).getDate() != null) {
				if (messages.get(position).getDate().contains("_1_1_") && !(fragment instanceof starredFragment))
					holder.usernameView.setVisibility(View.GONE);
				else {
					if (msg_type != 1)
						holder.usernameView.setText(messages.get(position)
								.getThreadId());
					else
						holder.usernameView.setText("You");
				}
			}

			// Text made only of emoji is drawn larger: one emoji gets the single-emoji size, two
			// or more get the only-emojis size, and anything mixed gets the default.
			String imgMsgTxt = messages.get(position).getMessageId();
			EmojiInformation result = EmojiUtils.emojiInformation(imgMsgTxt);
			int emojiSize = R.dimen.emoji_size_default;
			if (result.isOnlyEmojis && result.emojis.size() == 1) {
				emojiSize = R.dimen.emoji_size_single_emoji;
			} else if (result.isOnlyEmojis && result.emojis.size() > 1) {
				emojiSize = R.dimen.emoji_size_only_emojis;
			}
			holder.messageView.setEmojiSizeRes(emojiSize, false);
			CharSequence newText = null;
			// Text holding "<a" is parsed as HTML. Text matching the mention pattern, an "@"
			// followed by an email-like address, is passed through linkifyMentions. Anything else
			// is set as plain text. newText keeps the result for the link pass below.
			if (imgMsgTxt.contains("<a")) {
				holder.messageView.setText(Html.fromHtml(imgMsgTxt));
				newText = Html.fromHtml(imgMsgTxt);
			} else if (ChatUtils.matchesRegex(
					"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", imgMsgTxt)) {
				holder.messageView.setText(ChatUtils.linkifyMentions(context,
						imgMsgTxt, linkHelper));
				newText = holder.messageView.getText();
			} else {
				holder.messageView.setText(imgMsgTxt);
				newText = holder.messageView.getText();
			}
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());

            // Only Spannable text can carry URLSpans, so only then is the text replaced by a copy
            // whose links open through openUrl and respect the selection state.
            if(newText instanceof Spannable){

                SpannableStringBuilder ssb = linkify(newText);

                holder.messageView.setText(ssb);
            }

			// Blank text hides the caption so an image without a caption shows no empty bubble.
			// getMessageId must not be null, because trim is called on it.
			if ("".equalsIgnoreCase(imgMsgTxt.trim())) {
				holder.messageView.setVisibility(View.GONE);
			} else {
				holder.messageView.setVisibility(View.VISIBLE);
			}

			// setImage with forceDownload 0 shows the local image, or starts a download only if
			// the Wi-Fi rule allows it; otherwise it shows the download button.
			Message curMessage = messages.get(position);

			// display thumbnail of image
			setImage(curMessage, holder, 0);
			// The retry and download layouts carry the message, and the download layout also
			// carries this holder. A tap can then restart the fetch with forceDownload 1 and
			// update this row's views.
			holder.retryLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_HOLDER, holder);

			// onClick for R.id.image casts this plain tag back to Message to open the media.
			holder.mediaView.setTag(curMessage);
			holder.mediaView.setOnClickListener(this);
			holder.mediaView.setOnLongClickListener(this);

			holder.messageView.setOnClickListener(this);
			holder.messageView.setOnLongClickListener(this);

			holder.retryLayout.setOnClickListener(this);
			holder.downloadLayout.setOnClickListener(this);

			// cal is only the current time, passed to formatSameDayTime as the reference "now".
			Date cal = null;
			Date dt = new Date();
			cal = dt;

			String dispTime = new String();
			long timestampMs = messages.get(position).getTimestamp();
			// Messages from today show only the time. The two 3s are the SHORT style in
			// java.text.DateFormat for date and time. Older messages show an abbreviated date and
			// time, with "midnight" and "noon" words suppressed and AM/PM in capitals.
			if (DateUtils.isToday(timestampMs)) {
				// format as time
				dispTime = DateUtils.formatSameDayTime(timestampMs, cal.getTime(),3,3).toString();
			} else {
				// format as date and time
				dispTime = DateUtils.formatDateTime(context, timestampMs,
						DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_NO_MIDNIGHT
								| DateUtils.FORMAT_NO_NOON
								| DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME);
			}
			// The formatted time is run through URL decoding. Text without '%' or '+' comes back
			// unchanged. The catch cannot run in practice, because UTF-8 is a charset every Java
			// runtime supports.
			if (dispTime != null) {
				try {
					dispTime = URLDecoder.decode(dispTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			holder.chatTimeView.setText(dispTime);
			// A getCount() of exactly 1 marks the message as starred; any other value hides the
			// star.
			if (messages.get(position).getCount() == 1) {
				holder.starredImage.setVisibility(View.VISIBLE);
			} else {
				holder.starredImage.setVisibility(View.GONE);
			}

			// Populate reply message
			if (curMessage.getNote() != null
					&& !curMessage.getNote().equals("")) {
				// The replied-to message is looked up by id in the current list with a linear
				// scan, stopping at the first match. Only the starred list falls back to the
				// database, because its list holds just starred messages.
				Message replyMessage = null;
				for (Message msg : messages) {
					if (msg != null && msg.getTitle() != null && msg.getTitle().equals(curMessage.getNote())) {
						replyMessage = msg;
						break;
					}
				}
				//if starred fragment, fetch the message from the database - it is not available in the list
				if(replyMessage == null && fragment instanceof starredFragment){
					replyMessage = loadMessage(curMessage.getNote());
				}
				if (replyMessage != null) {
					// The reply preview stays hidden, as inflated, unless the replied-to message
					// was found.
					holder.replyLayout = (RelativeLayout) chatItemView
							.findViewById(R.id.chat_item_text_reply_layout);
					bindReplyView(holder.replyLayout, replyMessage);
				}
			}

			break;
		}
		// Video row. It is built like the image row, but with a play overlay that is hidden while
		// a transfer is under way and an indeterminate spinner for the final stage.
		case 5: {
			holder = new ViewHolder();
			chatItemView = inflater.inflate(R.layout.chat_item_video, parent,
					false);
			if (fragment instanceof starredFragment) {
				chatItemView = inflater.inflate(R.layout.chat_starred_item_video, parent,
						false);
				holder.convNameView = (TextView) chatItemView.findViewById(R.id.conv_name);
				String convName = messages.get(position).getTime().trim();
				if (msg_type != 1) {
					if (messages.get(position).getDate() != null) {
						if (!messages.get(position).getDate().contains("_1_1_"))
							holder.convNameView.setText(convName.trim());
						else
							holder.convNameView.setText("You");
					}
				} else {
					holder.convNameView.setText(convName.trim());
				}
			}

			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRel);
			holder.usernameView = (TextView) chatItemView
					.findViewById(R.id.username);
			holder.messageView = (EmojiTextView) chatItemView
					.findViewById(R.id.message);
			//The ImageView which will hold the preview image
			holder.mediaView = (ImageView) chatItemView.findViewById(R.id.videoImage);

			// mediaView here is R.id.videoImage, which onClick handles in the same case as
			// R.id.image.
			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.sentStatusView = (ImageView) chatItemView
					.findViewById(R.id.sentStatus);

			holder.chatTimeView = (TextView) chatItemView
					.findViewById(R.id.chat_time);

			holder.progressBar = (ProgressBar) chatItemView
					.findViewById(R.id.progressBar);
			holder.progressText = (TextView) chatItemView
					.findViewById(R.id.prog_text);
			holder.videoPlayIcon = (ImageView) chatItemView
					.findViewById(R.id.video_play_icon);

			holder.retryLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.retry_layout);
			holder.downloadLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.download_layout);

			holder.indefProgress = (ProgressBar) chatItemView
					.findViewById(R.id.indefProgress);
			holder.starredImage = (ImageView) chatItemView
					.findViewById(R.id.starred_image);

			chatItemView.setTag(holder);
			chatItemView.setTag(R.string.msgid, messages.get(position)
					.getTitle());

			int progressV = messages.get(position).getRetryCount();
			holder.progressBar.setProgress(progressV);
			holder.progressText.setText(progressV + " %");

			holder.retryLayout.setVisibility(View.GONE);
			holder.downloadLayout.setVisibility(View.GONE);

			holder.progressBar.setVisibility(View.GONE);
			holder.progressText.setVisibility(View.GONE);

			// For 2 to 99 percent the bar replaces the play icon. Any other value shows the play
			// icon, which later branches may hide again.
			if (progressV > 1 && progressV < 100) {
				holder.retryLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.videoPlayIcon.setVisibility(View.GONE);
			}else{
				holder.videoPlayIcon.setVisibility(View.VISIBLE);
			}

			if (msg_type == 1) {
				boolean readstatus = messages.get(position).isRead();
				boolean failed = messages.get(position).isHidden();
				int statuscode = messages.get(position).getRank();

				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "vUpl", "adapter: " + progressV + " | " + statuscode);

				String pinnedStatus = messages.get(position).getPinned();
				// fetching Archive Status from message list
				boolean archiveStatus = messages.get(position).getArchived()
						.equals("Y") ? true : false;

				if (archiveStatus) {
					// icon for seen
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
				} else {
					if (pinnedStatus.equals("Y"))
						holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					else if (readstatus)
						holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					else if (failed) {
						holder.failureView = (TextView) chatItemView
								.findViewById(R.id.failureId);
						holder.failureView.setVisibility(View.VISIBLE);
						holder.sentStatusView
								.setImageResource(R.drawable.ic_cancel_black_24dp);
					} else {
						// A pending own video at more than 99 percent switches from the percentage
						// bar to the indeterminate spinner and hides the play icon. Its status
						// code is then treated as 0, so the pending icon shows.
						if (progressV > 99){
							holder.progressBar.setVisibility(View.GONE);
							holder.progressText.setVisibility(View.GONE);
							holder.indefProgress.setVisibility(View.VISIBLE);
							holder.videoPlayIcon.setVisibility(View.GONE);
							statuscode = 0;

						}
						if (statuscode > 0) {

							if (statuscode == 1) {
								holder.retryLayout.setVisibility(View.VISIBLE);
							} else if (statuscode == 2) {
								holder.progressBar.setVisibility(View.VISIBLE);
								holder.progressText.setVisibility(View.VISIBLE);
							}
							holder.sentStatusView.setVisibility(View.GONE);
						} else
							holder.sentStatusView
									.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
					}
				}
			} else {
				holder.sentStatusView.setVisibility(View.GONE);
			}

			if (messages.get(position).getDate() != null) {
				if (messages.get(position).getDate().contains("_1_1_") && !(fragment instanceof starredFragment))
					holder.usernameView.setVisibility(View.GONE);
				else {
					if (msg_type != 1)
						holder.usernameView.setText(messages.get(position)
								.getThreadId());
					else
						holder.usernameView.setText("You");
				}
			}

			String videoTextStr = messages.get(position).getMessageId();
			EmojiInformation videoTextResult = EmojiUtils.emojiInformation(videoTextStr);
			int videoTextEmojiSize = R.dimen.emoji_size_default;
			if (videoTextResult.isOnlyEmojis && videoTextResult.emojis.size() == 1) {
				videoTextEmojiSize = R.dimen.emoji_size_single_emoji;
			} else if (videoTextResult.isOnlyEmojis && videoTextResult.emojis.size() > 1) {
				videoTextEmojiSize = R.dimen.emoji_size_only_emojis;
			}
			holder.messageView.setEmojiSizeRes(videoTextEmojiSize, false);

			// once links are set with the HTML linkifier, the text is taken
			// back from the text view
			CharSequence newText = null;
			if (videoTextStr.contains("<a")) {
				holder.messageView.setText(Html.fromHtml(videoTextStr));
				newText = Html.fromHtml(videoTextStr);
			} else if (ChatUtils.matchesRegex(
					"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", videoTextStr)) {
				holder.messageView.setText(ChatUtils.linkifyMentions(context,
						videoTextStr, linkHelper));
				newText = holder.messageView.getText();
			} else {
				holder.messageView.setText(videoTextStr);
				newText = holder.messageView.getText();
			}

			if ("".equalsIgnoreCase(videoTextStr.trim())) {
				holder.messageView.setVisibility(View.GONE);
			} else {
				holder.messageView.setVisibility(View.VISIBLE);
			}

			Message curVideoMessage = messages.get(position);

			// setVideo shows the cached or generated thumbnail for a local file, or decides
			// between starting a download and showing the download button.
			setVideo(curVideoMessage, holder, 0);

           if(newText instanceof Spannable){

                SpannableStringBuilder ssb = linkify(newText);

               holder.messageView.setText(ssb);
            }

			holder.retryLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_HOLDER, holder);

			holder.mediaView.setOnClickListener(this);
			holder.mediaView.setOnLongClickListener(this);

			holder.messageView.setOnClickListener(this);
			holder.messageView.setOnLongClickListener(this);

			holder.retryLayout.setOnClickListener(this);
			holder.downloadLayout.setOnClickListener(this);
			// onClick for R.id.videoImage reads this tag as the Message to open.
			holder.mediaView.setTag(curVideoMessage);

			Date cal = null;
			Date dt = new Date();
			cal = dt;

			String dispTime = new String();
			long timestampMs = messages.get(position).getTimestamp();
			if (DateUtils.isToday(timestampMs)) {

				dispTime = DateUtils.formatSameDayTime(timestampMs,
						cal.getTime(), 3, 3).toString();

			} else {

				dispTime = DateUtils.formatDateTime(context, timestampMs,
						DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_NO_MIDNIGHT
								| DateUtils.FORMAT_NO_NOON
								| DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME);
			}
			if (dispTime != null) {
				try {
					dispTime = URLDecoder.decode(dispTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
			}
			holder.chatTimeView.setText(dispTime);
			if (messages.get(position).getCount() == 1) {
				holder.starredImage.setVisibility(View.VISIBLE);
			} else {
				holder.starredImage.setVisibility(View.GONE);
			}

			// Populate reply message
			if (curVideoMessage.getNote() != null
					&& !curVideoMessage.getNote().equals("")) {
				Message replyMessage = null;
				for (Message msg : messages) {
					if (msg != null && msg.getTitle() != null && msg.getTitle().equals(curVideoMessage.getNote())) {
						replyMessage = msg;
						break;
					}
				}
				//if starred fragment, fetch the message from the database - it is not available in the list
				if(replyMessage == null && fragment instanceof starredFragment){
					replyMessage = loadMessage(curVideoMessage.getNote());
				}
				if (replyMessage != null) {
					holder.replyLayout = (RelativeLayout) chatItemView
							.findViewById(R.id.chat_item_text_reply_layout);
					bindReplyView(holder.replyLayout, replyMessage);
				}
			}

			break;
		}
		// Audio row. The play and stop icons, the seek bar and the duration are wired here, and
		// playback itself goes through StarredMessageActions.
		case 6: {
			holder = new ViewHolder();
			chatItemView = inflater.inflate(R.layout.chat_item_audio,
					parent, false);
			if (fragment instanceof starredFragment) {
				chatItemView = inflater.inflate(R.layout.chat_starred_item_audio,
						parent, false);
				holder.convNameView = (TextView) chatItemView.findViewById(R.id.conv_name);
				String convName = messages.get(position).getTime().trim();
				if (msg_type != 1) {
					if (messages.get(position).getDate() != null) {
						if (!messages.get(position).getDate().contains("_1_1_"))
							holder.convNameView.setText(convName.trim());
						else
							holder.convNameView.setText("You");
					}
				} else {
					holder.convNameView.setText(convName.trim());
				}
			}

			// getOffset and getPosition both hold playback state for this message. The image_stop
			// handler resets them to 0 for every message when playback stops.
			int seekPosition = messages.get(position).getOffset();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,
					"myseekBarposition", String.valueOf(seekPosition));
			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRel);
			holder.usernameView = (TextView) chatItemView
					.findViewById(R.id.username);
			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.messageView = (EmojiTextView) chatItemView
					.findViewById(R.id.message);
			holder.sentStatusView = (ImageView) chatItemView
					.findViewById(R.id.sentStatus);

			holder.chatTimeView = (TextView) chatItemView
					.findViewById(R.id.chat_time);

			holder.durationView = (TextView) chatItemView
					.findViewById(R.id.duration);
			holder.playIcon = (ImageView) chatItemView
					.findViewById(R.id.image_play);
			holder.stopIcon = (ImageView) chatItemView
					.findViewById(R.id.image_stop);
			holder.seekBar = (SeekBar) chatItemView
					.findViewById(R.id.seek_bar);

			holder.progressBar = (ProgressBar) chatItemView
					.findViewById(R.id.progressBar);
			holder.progressText = (TextView) chatItemView
					.findViewById(R.id.prog_text);

			holder.imageLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.image_layout);
			holder.retryLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.retry_layout);
			holder.downloadLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.download_layout);

			holder.indefProgress = (ProgressBar) chatItemView
					.findViewById(R.id.indefProgress);

			int progressA = messages.get(position).getRetryCount();
			holder.progressBar.setProgress(messages.get(position)
					.getRetryCount());
			holder.progressText.setText(messages.get(position)
					.getRetryCount() + " %");

			holder.starredImage = (ImageView) chatItemView
					.findViewById(R.id.starred_image);
			int seekBarProgress = messages.get(position).getPosition();
			ChatUtils.logByLevel(
					ChatUtils.LogLevel.DEBUG,
					"audio",
					seekBarProgress + " | " + seekPosition + " | "
							+ messages.get(position).getRetryCount());
			// Both values above 0 mean this message was playing when the row was rebuilt. The stop
			// icon shows, the seek bar is restored, and playback is resumed against the new seek
			// bar. Otherwise the play icon shows.
			if (seekBarProgress > 0 && seekPosition > 0) {
				holder.playIcon.setVisibility(View.GONE);
				holder.stopIcon.setVisibility(View.VISIBLE);
				holder.seekBar.setProgress(seekPosition);
				((StarredMessageActions) actionListener)
						.resumeAudio(messages.get(position), (SeekBar) chatItemView
								.findViewById(R.id.seek_bar));

				// The holder is copied to a final local so the anonymous listener can swap the
				// icons back when playback reaches the end.
				final ViewHolder audioHolder = holder;
				// keep playback in sync with the seek bar
				holder.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							// Seeking is applied only when the user lets go of the thumb, not on
							// every intermediate move.
							@Override
							public void onStopTrackingTouch(
									SeekBar seekBar) {
								((StarredMessageActions) actionListener).seekAudio(seekBar,
										seekBar.getProgress());
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							// Reaching the bar's maximum, by playback or by dragging, rewinds to 0
							// and shows the play icon again.
							@Override
							public void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								if (progress >= seekBar.getMax()) {
									((StarredMessageActions) actionListener).seekAudio(seekBar, 0);

									audioHolder.playIcon
											.setVisibility(View.VISIBLE);
									audioHolder.stopIcon
											.setVisibility(View.GONE);
								}
							}
						});
			} else {
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.stopIcon.setVisibility(View.GONE);
			}

			// The play and stop icons carry each other, the seek bar and the message as tags, so
			// onClick can swap them and control playback without looking up the row again.
			holder.playIcon.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.playIcon.setTag(R.id.TAG_SEEKBAR,
					(SeekBar) chatItemView.findViewById(R.id.seek_bar));
			holder.playIcon.setTag(R.id.TAG_STOP,
					(ImageView) chatItemView.findViewById(R.id.image_stop));
			holder.stopIcon.setTag(R.id.TAG_PLAY,
                    (ImageView) chatItemView.findViewById(R.id.image_play));
			holder.stopIcon.setTag(R.id.TAG_SEEKBAR,
                    (SeekBar) chatItemView.findViewById(R.id.seek_bar));
			holder.stopIcon.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_HOLDER, holder);
			holder.retryLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.playIcon.setOnClickListener(this);
			holder.stopIcon.setOnClickListener(this);

			holder.retryLayout.setOnClickListener(this);
			holder.downloadLayout.setOnClickListener(this);

			chatItemView.setTag(holder);
			chatItemView.setTag(R.string.msgid, messages.get(position)
					.getTitle());

			// The play/duration area is visible by default. A transfer of 2 to 99 percent swaps
			// the play icon for the progress bar and percentage.
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.retryLayout.setVisibility(View.GONE);
			holder.downloadLayout.setVisibility(View.GONE);
			if (progressA > 1 && progressA < 100) {
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.retryLayout.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
			}

			if (msg_type == 1) {

				boolean readstatus = messages.get(position).isRead();
				boolean failed = messages.get(position).isHidden();
				int statuscode = messages.get(position).getRank();
				String pinnedStatus = messages.get(position).getPinned();
				// fetching Archive Status from message list
				boolean archiveStatus = messages.get(position).getArchived()
						.equals("Y") ? true : false;

				if (archiveStatus) {
					// icon for seen
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
				} else {
					if (pinnedStatus.equals("Y"))
						holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					else if (readstatus)
						holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					else if (failed) {
						holder.failureView = (TextView) chatItemView
								.findViewById(R.id.failureId);
						holder.failureView.setVisibility(View.VISIBLE);
						holder.sentStatusView
								.setImageResource(R.drawable.ic_cancel_black_24dp);
					} else {
						ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,
								"progressC", "" + progressA);
						// A pending own audio outside the 2 to 99 range shows the spinner in place
						// of the play icon. Unlike image and video, code 2 shows no bar here, and
						// code 1 hides the whole play area behind the retry view.
						if (progressA < 1 || progressA > 99) {
							holder.indefProgress.setVisibility(View.VISIBLE);
							holder.playIcon.setVisibility(View.GONE);
						}

						if (statuscode > 0) {
							if (statuscode == 1) {
								holder.retryLayout.setVisibility(View.VISIBLE);
								holder.imageLayout.setVisibility(View.GONE);
							}
							holder.sentStatusView.setVisibility(View.GONE);
						} else {
							holder.sentStatusView
									.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
						}
					}
				}
			} else {
				holder.sentStatusView.setVisibility(View.GONE);
			}

			if (messages.get(position).getDate() != null) {
				if (messages.get(position).getDate().contains("_1_1_") && !(fragment instanceof starredFragment))
					holder.usernameView.setVisibility(View.GONE);
				else {
					if (msg_type != 1)
						holder.usernameView.setText(messages.get(position)
								.getThreadId());
					else
						holder.usernameView.setText("You");
				}
			}

			String audioMsgTxt = messages.get(position).getMessageId();
			// Audio rows may have no caption. A null or blank text hides the text view, and the
			// emoji and link handling runs only when there is text.
			if (null != audioMsgTxt
					&& !"".equalsIgnoreCase(audioMsgTxt.trim())) {
				EmojiInformation audioTextResult = EmojiUtils
						.emojiInformation(audioMsgTxt);
				int audioTextEmojiSize = R.dimen.emoji_size_default;
				if (audioTextResult.isOnlyEmojis && audioTextResult.emojis.size() == 1) {
					audioTextEmojiSize = R.dimen.emoji_size_single_emoji;
				} else if (audioTextResult.isOnlyEmojis
						&& audioTextResult.emojis.size() > 1) {
					audioTextEmojiSize = R.dimen.emoji_size_only_emojis;
				}
				holder.messageView.setEmojiSizeRes(audioTextEmojiSize, false);
				CharSequence newText = null;
				if (audioMsgTxt.contains("<a")) {
					holder.messageView
							.setText(Html.fromHtml(audioMsgTxt));
					newText = Html.fromHtml(audioMsgTxt);
				} else if (ChatUtils.matchesRegex(
						"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", audioMsgTxt)) {
					holder.messageView.setText(ChatUtils.linkifyMentions(
							context, audioMsgTxt, linkHelper));
					newText = holder.messageView.getText();
				} else {
					holder.messageView.setText(audioMsgTxt);
					newText = holder.messageView.getText();
				}
				if ("".equalsIgnoreCase(audioMsgTxt.trim())) {
					holder.messageView.setVisibility(View.GONE);
				} else {
					holder.messageView.setVisibility(View.VISIBLE);
				}
				if(newText instanceof Spannable){

					SpannableStringBuilder ssb = linkify(newText);

					holder.messageView.setText(ssb);
				}

			} else
				holder.messageView.setVisibility(View.GONE);

			// setAudio fills in the duration when a local file exists, or starts the download or
			// shows the download button.
			setAudio(messages.get(position), holder, 0);

			Date cal = null;
			Date dt = new Date();
			cal = dt;

			String dispTime = new String();
			long timestampMs = messages.get(position).getTimestamp();
			if (DateUtils.isToday(timestampMs)) {

				dispTime = DateUtils.formatSameDayTime(timestampMs,
						cal.getTime(), 3, 3).toString();

			} else {

				dispTime = DateUtils.formatDateTime(context, timestampMs,
						DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_NO_MIDNIGHT
								| DateUtils.FORMAT_NO_NOON
								| DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME);
			}
			if (dispTime != null) {
				try {
					dispTime = URLDecoder.decode(dispTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
			}
			holder.chatTimeView.setText(dispTime);

			if (messages.get(position).getCount() == 1) {
				holder.starredImage.setVisibility(View.VISIBLE);
			} else {
				holder.starredImage.setVisibility(View.GONE);
			}
			// Populate reply message
			Message currentMessage = messages.get(position);
			// The reply lookup is the same as for the other media rows: the list first, then the
			// database only in the starred list.
			if (currentMessage.getNote() != null
					&& !currentMessage.getNote().equals("")) {
				Message replyMessage = null;
				for (Message msg : messages) {
					if (msg != null && msg.getTitle() != null && msg.getTitle().equals(currentMessage.getNote())) {
						replyMessage = msg;
						break;
					}
				}
				//if starred fragment, fetch the message from the database - it is not available in the list
				if(replyMessage == null && fragment instanceof starredFragment){
					replyMessage = loadMessage(currentMessage.getNote());
				}
				if (replyMessage != null) {
					holder.replyLayout = (RelativeLayout) chatItemView
							.findViewById(R.id.chat_item_text_reply_layout);
					bindReplyView(holder.replyLayout, replyMessage);
				}
			}

			break;
		}
		// Document row. The icon at R.id.visuliser stands in for the media view and is hidden
		// while a transfer is shown.
		case 3: {
			holder = new ViewHolder();
			chatItemView = inflater.inflate(R.layout.chat_item_doc, parent,
					false);
			if (fragment instanceof starredFragment) {
				chatItemView = inflater.inflate(R.layout.chat_starred_item_doc, parent,
						false);
				holder.convNameView = (TextView) chatItemView.findViewById(R.id.conv_name);
				String convName = messages.get(position).getTime().trim();
				if (msg_type != 1) {
					if (messages.get(position).getDate() != null) {
						if (!messages.get(position).getDate().contains("_1_1_"))
							holder.convNameView.setText(convName.trim());
						else
							holder.convNameView.setText("You");
					}
				} else {
					holder.convNameView.setText(convName.trim());
				}
			}

			// The document layouts use chatRelDoc as their root id, not chatRel.
			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRelDoc);
			holder.usernameView = (TextView) chatItemView
					.findViewById(R.id.username);
			holder.messageView = (EmojiTextView) chatItemView
					.findViewById(R.id.message);

			holder.docSection =  (LinearLayout) chatItemView
					.findViewById(R.id.ll_doc_section);

			holder.docNameView = (TextView) chatItemView
					.findViewById(R.id.doc_name);

			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.sentStatusView = (ImageView) chatItemView
					.findViewById(R.id.sentStatus);

			holder.chatTimeView = (TextView) chatItemView
					.findViewById(R.id.chat_time);

			holder.starredImage = (ImageView) chatItemView
					.findViewById(R.id.starred_image);

			holder.mediaView = (ImageView) chatItemView.findViewById(R.id.visuliser);

			holder.progressBar = (ProgressBar) chatItemView
					.findViewById(R.id.progressBar);
			holder.progressText = (TextView) chatItemView
					.findViewById(R.id.prog_text);
			holder.retryLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.retry_layout);
			holder.downloadLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.download_layout);

			holder.indefProgress = (ProgressBar) chatItemView
					.findViewById(R.id.indefProgress);

			// The percentage comes from getRetryCount, as in the other media rows, and only 2 to
			// 99 shows the bar.
			int progressD = messages.get(position).getRetryCount();
			holder.progressBar.setProgress(progressD);
			holder.progressText.setText(progressD + " %");

			chatItemView.setTag(holder);
			chatItemView.setTag(R.string.msgid, messages.get(position)
					.getTitle());

			holder.downloadLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.downloadLayout.setTag(R.id.TAG_HOLDER, holder);
			holder.retryLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));
			holder.retryLayout.setOnClickListener(this);
			holder.downloadLayout.setOnClickListener(this);

			// defaults
			holder.mediaView.setVisibility(View.VISIBLE);
			holder.retryLayout.setVisibility(View.GONE);
			holder.downloadLayout.setVisibility(View.GONE);

			if (progressD > 1 && progressD < 100) {
				holder.retryLayout.setVisibility(View.GONE);
				holder.mediaView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
			}

			if (msg_type == 1) {
				boolean readstatus = messages.get(position).isRead();
				boolean failed = messages.get(position).isHidden();
				String pinnedStatus = messages.get(position).getPinned();
				// fetching Archive Status from message list
				boolean archiveStatus = messages.get(position).getArchived()
						.equals("Y") ? true : false;

				if (archiveStatus) {
					// icon for seen
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
				} else {
					if (pinnedStatus.equals("Y"))
						holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					else if (readstatus)
						holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					else if (failed) {
						holder.failureView = (TextView) chatItemView
								.findViewById(R.id.failureId);
						holder.failureView.setVisibility(View.VISIBLE);
						holder.sentStatusView
								.setImageResource(R.drawable.ic_cancel_black_24dp);
					} else {
						int statuscode = messages.get(position).getRank();
						ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG,
								"progressC", "" + progressD);

						// A pending own document outside 2 to 99 percent shows the spinner and
						// hides the icon, and status code 1 swaps the icon for the retry view.
						if (progressD < 1 || progressD > 99) {
							holder.indefProgress.setVisibility(View.VISIBLE);
							holder.mediaView.setVisibility(View.GONE);
						}
						if (statuscode > 0) {
							if (statuscode == 1) {
								holder.retryLayout.setVisibility(View.VISIBLE);
								holder.mediaView.setVisibility(View.GONE);
							}
							holder.sentStatusView.setVisibility(View.GONE);
						} else
							holder.sentStatusView
									.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
					}
				}
			} else {

				holder.sentStatusView.setVisibility(View.GONE);
			}

			String msgTxt = messages.get(position).getMessageId();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "messageStr", "messageStr = " + msgTxt);
			EmojiInformation resultTxt = EmojiUtils.emojiInformation(msgTxt);
			int textEmojiSize = R.dimen.emoji_size_default;
			if (resultTxt.isOnlyEmojis && resultTxt.emojis.size() == 1) {
				textEmojiSize = R.dimen.emoji_size_single_emoji;
			} else if (resultTxt.isOnlyEmojis && resultTxt.emojis.size() > 1) {
				textEmojiSize = R.dimen.emoji_size_only_emojis;
			}
			holder.messageView.setEmojiSizeRes(textEmojiSize, false);
			CharSequence newDocText = null;
			// Setting Hyperlink
			if (msgTxt.contains("<a")) {
				holder.messageView.setText(Html.fromHtml(msgTxt));
                newDocText = Html.fromHtml(msgTxt);

			} else if (ChatUtils.matchesRegex(
					"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", msgTxt)) {
				holder.messageView.setText(ChatUtils
						.linkifyMentions(context, msgTxt, linkHelper));
                newDocText = holder.messageView.getText();

			} else if (!msgTxt.isEmpty()) {
				// A non-empty plain text is shown as is. Empty text skips to the else branch,
				// which hides the view and stores a plain empty string so the link pass below does
				// nothing.
				holder.messageView.setText(msgTxt);
                newDocText = holder.messageView.getText();
			} else {
				holder.messageView.setVisibility(View.GONE);
				newDocText = "";
			}

			if(newDocText instanceof Spannable){

				SpannableStringBuilder ssb = linkify(newDocText);

				holder.messageView.setText(ssb);
			}

			String docFileName = null;
			String fileName = messages.get(position).getRecipient();
			// set doc name, dropping the vcf extension
			if ( fileName != null) {
				// The document name comes from getRecipient, which holds the attachment name.
				// "card.vcf" becomes "card" with a person icon. "report.pdf" and "README" are
				// shown as they are. A null name shows "Attachment".
				int extStartPos = fileName.lastIndexOf(".");
				// Checking if file has extension
				if (-1 != extStartPos) {
					String ext = fileName.substring(extStartPos + 1);
					if (ext.equalsIgnoreCase("vcf")) {
						holder.mediaView.setImageResource(R.drawable.ic_person_round_image);
						docFileName = fileName.substring(0, extStartPos);
					} else {
						docFileName = fileName;
					}
				} else {
					docFileName = fileName;
				}
			} else {
				docFileName = "Attachment";
			}
			holder.docNameView.setText(docFileName);

			if (messages.get(position).getDate() != null) {
				if (messages.get(position).getDate().contains("_1_1_") && !(fragment instanceof starredFragment))
					holder.usernameView.setVisibility(View.GONE);
				else {
					if (msg_type != 1)
						holder.usernameView.setText(messages.get(position)
								.getThreadId());
					else
						holder.usernameView.setText("You");
				}
			}

			Message currentDocMessage = messages.get(position);

			Date cal = null;
			Date dt = new Date();
			cal = dt;

			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
			// The text view carries its Message so onClick and onLongClick can identify the row.
			// setFocusableInTouchMode(false) keeps a tap from turning into a focus change before
			// the click.
			holder.messageView.setTag(currentDocMessage);
			holder.messageView.setOnClickListener(this);
			holder.messageView.setOnLongClickListener(this);
			holder.messageView.setFocusableInTouchMode(false);

			String dispTime = new String();
			long timestampMs = messages.get(position).getTimestamp();

			if (DateUtils.isToday(timestampMs)) {

				dispTime = DateUtils.formatSameDayTime(timestampMs,
						cal.getTime(), 3, 3).toString();

			} else {

				dispTime = DateUtils.formatDateTime(context, timestampMs,
						DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_NO_MIDNIGHT
								| DateUtils.FORMAT_NO_NOON
								| DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME);
			}
			if (dispTime != null) {
				try {
					dispTime = URLDecoder.decode(dispTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
			}
			holder.chatTimeView.setText(dispTime);

			if (messages.get(position).getCount() == 1) {
				holder.starredImage.setVisibility(View.VISIBLE);
			} else {
				holder.starredImage.setVisibility(View.GONE);
			}

			// Populate reply message
			if (currentDocMessage.getNote() != null
					&& !currentDocMessage.getNote().equals("")) {
				Message replyMessage = null;
				for (Message msg : messages) {
					if (msg != null && msg.getTitle() != null && msg.getTitle().equals(currentDocMessage.getNote())) {
						replyMessage = msg;
						break;
					}
				}
				//if starred fragment, fetch the message from the database - it is not available in the list
				if(replyMessage == null && fragment instanceof starredFragment){
					replyMessage = loadMessage(currentDocMessage.getNote());
				}
				if (replyMessage != null) {
					holder.replyLayout = (RelativeLayout) chatItemView
							.findViewById(R.id.chat_item_text_reply_layout);
					bindReplyView(holder.replyLayout, replyMessage);
				}
			}
			// Tapping the document section or its icon goes to onClick, which hands the message to
			// StarredMessageActions.openDocument.
			holder.docSection.setTag(currentDocMessage);
			holder.docSection.setOnClickListener(this);
			holder.docSection.setOnLongClickListener(this);

			startAttachFetch(currentDocMessage, holder, 0);
			break;
		}
		// A plain divider row with no holder. The styling block after the switch applies only to
		// types below 7, so the null holder is never read.
		case 7:
			chatItemView = inflater.inflate(R.layout.chat_item_unread, parent,
					false);
			holder = null;
			break;
		// A notice row drawn with the unread-divider layout. Its text comes from getMessageId.
		case 8: {
			chatItemView = inflater.inflate(R.layout.chat_item_unread, parent,
					false);
			TextView unreadText = (TextView) chatItemView
					.findViewById(R.id.unreadtext);
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "groupInfo1", messages.get(position).getMessageId());
			String unreadstr1 = messages.get(position).getMessageId();
			// Text that JournalUtils recognises as base64 is decoded and decrypted before display.
			// If decryption throws, the stack trace is printed and the original string is shown.
			if (JournalUtils.isBase64(unreadstr1)) {
				try {
					//Decrypting base64 msg
					unreadstr1 = new String(JournalUtils.decryptAes("".getBytes(), JournalUtils.decodeBase64(unreadstr1)));
				} catch (Exception ste) {
					ste.printStackTrace();
				}
			}
			unreadText.setText(unreadstr1);
			holder = null;

			break;
		}
		// Text row. It can also show a preview of a shared URL, built from the stored title and
		// image.
		case 0: {

			// Read before the row is built. A non-blank value turns on the URL preview block at
			// the end of this case.
			String attachmentUrl = messages.get(position).getAttachmentUrl();

			holder = new ViewHolder();

			chatItemView = inflater.inflate(R.layout.chat_item_message, parent,
					false);
			if (fragment instanceof starredFragment) {
				chatItemView = inflater.inflate(R.layout.chat_starred_item_message, parent,
						false);
				holder.convNameView = (TextView) chatItemView.findViewById(R.id.conv_name);
				String convName = messages.get(position).getTime().trim();
				if (msg_type != 1) {
					if (messages.get(position).getDate() != null) {
						if (!messages.get(position).getDate().contains("_1_1_"))
							holder.convNameView.setText(convName.trim());
						else
							holder.convNameView.setText("You");
					}
				} else {
					holder.convNameView.setText(convName.trim());
				}
			}

			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRel);
			holder.usernameView = (TextView) chatItemView
					.findViewById(R.id.username);
			holder.messageView = (EmojiTextView) chatItemView
					.findViewById(R.id.message);

			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.sentStatusView = (ImageView) chatItemView
					.findViewById(R.id.sentStatus);

			holder.chatTimeView = (TextView) chatItemView
					.findViewById(R.id.chat_time);

			holder.chatLinear = (LinearLayout) chatItemView
					.findViewById(R.id.chatLinear);
			holder.starredImage = (ImageView) chatItemView
					.findViewById(R.id.starred_image);
			chatItemView.setTag(holder);
			chatItemView.setTag(R.string.msgid, messages.get(position)
					.getTitle());

			// Own text messages use the same icon precedence as media rows but have no upload
			// stage, so the last fallback is always the pending icon.
			if (msg_type == 1) {
				boolean readstatus = messages.get(position).isRead();
				boolean failed = messages.get(position).isHidden();
				String pinnedStatus = messages.get(position).getPinned();
				// fetching Archive Status from message list
				boolean archiveStatus = messages.get(position).getArchived()
						.equals("Y") ? true : false;

				if (archiveStatus) {
					// icon for seen
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
				} else {
					if (pinnedStatus.equals("Y"))
						holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					else if (readstatus)
						holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					else if (failed) {
						holder.failureView = (TextView) chatItemView
								.findViewById(R.id.failureId);
						holder.failureView.setVisibility(View.VISIBLE);
						holder.sentStatusView
								.setImageResource(R.drawable.ic_cancel_black_24dp);
					} else {
						holder.sentStatusView
								.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
					}
				}
			} else {
				holder.sentStatusView.setVisibility(View.GONE);
			}

			// Setting Hyperlink
			String messageStr = messages.get(position).getMessageId();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "messageStr", "messageStr = " + messageStr);
			EmojiInformation resultTextMsg = EmojiUtils
					.emojiInformation(messageStr);
			int textMsgEmojiSize = R.dimen.emoji_size_default;
			if (resultTextMsg.isOnlyEmojis && resultTextMsg.emojis.size() == 1) {
				textMsgEmojiSize = R.dimen.emoji_size_single_emoji;
			} else if (resultTextMsg.isOnlyEmojis
					&& resultTextMsg.emojis.size() > 1) {
				textMsgEmojiSize = R.dimen.emoji_size_only_emojis;
			}
			holder.messageView.setEmojiSizeRes(textMsgEmojiSize, false);
			CharSequence newTextMsgText = null;
			// Text is formatted the same way as in media captions, but an empty string is still
			// set rather than hidden.
			if (messageStr.contains("<a")) {
				holder.messageView.setText(Html.fromHtml(messageStr));
				newTextMsgText = Html
						.fromHtml(messageStr);
			} else if (ChatUtils.matchesRegex(
					"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", messageStr)) {
				holder.messageView.setText(ChatUtils.linkifyMentions(
						context, messageStr, linkHelper));
				newTextMsgText = holder.messageView.getText();
			} else {
				holder.messageView.setText(messageStr);
				newTextMsgText = holder.messageView.getText();
			}

			if (messages.get(position).getDate() != null) {
				if (messages.get(position).getDate().contains("_1_1_") && !(fragment instanceof starredFragment))
					holder.usernameView.setVisibility(View.GONE);
				else {
					if (msg_type != 1)
						holder.usernameView.setText(messages.get(position)
								.getThreadId());
					else
						holder.usernameView.setText("You");
				}
			}

			Message curTextMessage = messages.get(position);

			Date cal = null;
			Date dt = new Date();
			cal = dt;

			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());

			if(newTextMsgText instanceof Spannable){

				SpannableStringBuilder ssb = linkify(newTextMsgText);

				holder.messageView.setText(ssb);
			}
			holder.messageView.setTag(curTextMessage);

			holder.messageView.setOnClickListener(this);
			holder.messageView.setOnLongClickListener(this);

			holder.messageView.setFocusableInTouchMode(false);

			String dispTime = new String();
			long timestampMs = messages.get(position).getTimestamp();

			if (DateUtils.isToday(timestampMs)) {

				dispTime = DateUtils.formatSameDayTime(timestampMs,
						cal.getTime(), 3, 3).toString();

			} else {

				dispTime = DateUtils.formatDateTime(context, timestampMs,
						DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_NO_MIDNIGHT
								| DateUtils.FORMAT_NO_NOON
								| DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_TIME);
			}
			if (dispTime != null) {
				try {
					dispTime = URLDecoder.decode(dispTime, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
			}
			holder.chatTimeView.setText(dispTime);

			if (messages.get(position).getCount() == 1) {
				holder.starredImage.setVisibility(View.VISIBLE);
			} else {
				holder.starredImage.setVisibility(View.GONE);
			}
			// Populate reply message
			if (curTextMessage.getNote() != null
					&& !curTextMessage.getNote().equals("")) {
				Message replyMessage = null;
				for (Message msg : messages) {
					if (msg != null && msg.getTitle() != null && msg.getTitle().equals(curTextMessage.getNote())) {
						replyMessage = msg;
						break;
					}
				}
				//if not in the list, fetch the message from the database
				if(replyMessage == null){
					// Unlike media rows, a text row falls back to the database in any list when
					// the replied-to message is not among the loaded ones.
					replyMessage = loadMessage(curTextMessage.getNote());
				}
				if (replyMessage != null) {
					holder.replyLayout = (RelativeLayout) chatItemView
							.findViewById(R.id.chat_item_text_reply_layout);
					bindReplyView(holder.replyLayout, replyMessage);
				}

			}
            // Preview of the shared URL
            if(attachmentUrl != null && !"".equalsIgnoreCase(attachmentUrl.trim())){
                // The preview views are looked up only when there is a URL to preview, so these
                // holder fields stay null for other text rows.
                holder.urlThumbnail = (ImageView) chatItemView.findViewById(R.id.imgview_thumbnail);

                holder.urlTitleView = (TextView) chatItemView.findViewById(R.id.tv_title);

                holder.urlInfoLayout = (LinearLayout) chatItemView.findViewById(R.id.ll_url_info);
                String urlImgText = null;
                try {
                    // The preview title is stored in getAttachmentType; loadMessage fills it from
                    // the url_title column. When it is null, the URL itself is shown as the title.
                    urlImgText = messages.get(position).getAttachmentType();
                } catch (Exception ste) {
                    AppUtils.logErrorToSinkVoid(ste, new StringBuilder("getView: "), ChatUtils.LogLevel.ERROR, "MsgListAdap");
                }
                if (urlImgText != null) {
                    holder.urlTitleView.setText(urlImgText);
                } else{
                    holder.urlTitleView.setText(attachmentUrl);
                }

                String urlImageUrl = null;
                try {
                    // The preview image address is stored in getAttachmentName; loadMessage fills
                    // it from the url_image column.
                    urlImageUrl = messages.get(position).getAttachmentName();
                } catch (Exception ste) {
                    AppUtils.logErrorToSinkVoid(ste, new StringBuilder("populateView: "), ChatUtils.LogLevel.ERROR, "MsgListAdap");
                }
                if (urlImageUrl != null) {
                    // loading the preview image
                    RequestBuilder<Drawable> request = Glide.with(getContext()).load(urlImageUrl);
                    // The same drawable serves as placeholder and error image, so the thumbnail
                    // never stays empty while loading or after a failed load.
                    request.apply(new RequestOptions()
                                    .placeholder(R.drawable.ree)
                                    .error(R.drawable.ree));
                    request.into(holder.urlThumbnail);
				} else{
                    // With no preview image address, the thumbnail shows the local placeholder
                    // drawable.
                    RequestBuilder<Drawable> request = Glide.with(context).load(Integer.valueOf(R.drawable.ree));
                    request.apply(new RequestOptions()
                                    .placeholder(R.drawable.ree)
                                    .error(R.drawable.ree));
                    request.into(holder.urlThumbnail);
                }
                // The preview box and text are made visible only when there is a non-blank title
                // or image address. A bare URL leaves the box as inflated.
                if ((urlImgText != null && !"".equalsIgnoreCase(urlImgText.trim())) || (urlImageUrl != null && !"".equalsIgnoreCase(urlImageUrl.trim()))){
					holder.messageView.setVisibility(View.VISIBLE);

					holder.urlInfoLayout.setVisibility(View.VISIBLE);
				}
            }
            break;
		}
		// Unknown types still get a row and a holder, but the row's root is hidden, so nothing
		// appears for them.
		default:
			holder = new ViewHolder();
			chatItemView = inflater.inflate(R.layout.chat_item_message, parent,
					false);
			holder.rootLayout = (RelativeLayout) chatItemView
					.findViewById(R.id.chatRel);
			holder.rootLayout.setVisibility(View.GONE);
			break;
		}
		// Rows below type 7 get the starred-list bubble and the selection highlight; notice rows
		// keep their own look.
		if (messages.get(position).getType() < 7) {
			// In the starred list the bubble background depends on whose message it is: the blue
			// flipped bubble for the user's own, white for others.
			if (fragment instanceof starredFragment) {
				if (msg_type == 1)
					holder.chatLinear
							.setBackgroundResource(R.drawable.nbubble_blue_flip);
				else
					holder.chatLinear
							.setBackgroundResource(R.drawable.bubble_white);
			}
			// highlight selected items
			if (!(selectedPositions.get(position) == null)) {
				// Any key in selectedPositions, even one holding false, paints the whole row in
				// the selection colour.
				int selectedColor = context.getResources().getColor(R.color.blue_light);
				chatItemView.setBackgroundColor(selectedColor);
			}
		}
		return chatItemView;
	}



	/**
	 * New maps replace the old ones instead of clearing them, so any outside reference to the old
	 * maps keeps the old selection. The redraw then removes every highlight.
	 */
	public void clearSelection() {
		selectedPositions = new HashMap<Integer, Boolean>();
		selectedMessages = new HashMap<Integer, Message>();
		notifyDataSetChanged();
	}

    /**
     * A link span whose click goes through openUrl, so tapping a link can be blocked while
     * messages are selected.
     */
    public class UrlClickableSpan extends ClickableSpan {

        public String url;

        /**
         * Backslashes and double quotes are stripped from the address; for example, a value
         * written as \"abc\" becomes abc.
         */
        public UrlClickableSpan(String url, Context context) {
            this.url = url;
            this.url = this.url.replace("\\", "");
            this.url = this.url.replace("\"", "");
        }

        @Override
        public void onClick(View view) {
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "click", "customertextclick: " + String.valueOf(selectedMessages.size()));
            // The link opens only when nothing is selected and AppConstants.debugFlag is off;
            // otherwise the tap is just logged.
            if(selectedMessages.size() <= 0 && !AppConstants.debugFlag)
            	openUrl(url);
        }
    }

	/**
	 * Works on a copy of the text. Each URLSpan gets a UrlClickableSpan over the same start and
	 * end, and the original URLSpan is kept alongside it. Text without URLSpans comes back as an
	 * unchanged copy.
	 */
	public SpannableStringBuilder linkify(CharSequence text) {
		int str_length = text.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        for(URLSpan span:ssb.getSpans(0, str_length, URLSpan.class)){

            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);

            ssb.setSpan(new UrlClickableSpan(span.getURL(), context), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        return ssb;
		}

    /**
     * Builds a browsable ACTION_VIEW intent with no explicit component or selector, so the system
     * picks a handler for the URL's scheme. If no app can handle it, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    public final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);

    }
	/**
	 * Handles taps for every row type by view id. Each case reads the message and, where needed,
	 * sibling views from the tags set in getView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ll_doc_section:
		case R.id.visuliser:
			// The tag is the plain Message set on the document section or icon.
			Message curDocMessage = (Message) v.getTag();
			((StarredMessageActions) actionListener).openDocument(v, curDocMessage);
			break;
		case R.id.message: // for text view url
			// multiple select
			Message curTxtMessage = (Message) v.getTag();

			// Tapping a text only toggles that row's selection while the starred fragment's action
			// mode is active. The fragment must be a starredFragment, or this cast throws.
			starredFragment cact = (starredFragment) fragment;

			if (cact.mActionMode != null) {
				int selectedPosition = cact.listView.getPositionForView(v);

				Log.d("ontextclick", "mode1: " + String.valueOf(cact.listView
						.isItemChecked(selectedPosition)));
				cact.setItemSelected(selectedPosition,
						!cact.messageAdapter.isSelected(selectedPosition));
			}

			break;
		case R.id.retry_layout:
			// A retry tap resends only if chat uploads are allowed; otherwise a dialog explains
			// the restriction.
			if (ChatUtils.isChatUploadEnabled()) {
				Message curTryMessage = (Message) v.getTag(R.id.TAG_MESSAGE);
				((StarredMessageActions) actionListener).retryUpload(curTryMessage);
			} else {
				ChatUtils.showDialog(context, context.getString(R.string.msg_file_upload_restriction), false, "Ok", null, null, null);
			}
			break;
		case R.id.download_layout:
			// A download tap passes forceDownload 1, which bypasses the Wi-Fi-only rule but still
			// needs chat downloads to be enabled. The type picks which fetch method gets the
			// tagged holder; other types do nothing.
			if (ChatUtils.isChatDownloadEnabled()) {
				Message message = (Message)v.getTag(R.id.TAG_MESSAGE);
				int viewId = message.getType();

				switch (viewId) {
					case 6:
						setAudio(message, (ViewHolder) v.getTag(R.id.TAG_HOLDER), 1);
						break;
					case 5:
						setVideo(message, (ViewHolder) v.getTag(R.id.TAG_HOLDER), 1);
						break;
					case 4:
						setImage(message, (ViewHolder) v.getTag(R.id.TAG_HOLDER), 1);
						break;
					case 3:
						startAttachFetch(message, (ViewHolder)v.getTag(R.id.TAG_HOLDER), 1);
						break;
				}
			} else {
				ChatUtils.showDialog(context, context.getString(R.string.msg_file_dwld_restriction), false, "Ok", null, null, null);
			}
			break;

		case R.id.videoImage:
		case R.id.image:
			Message curImgMessage = (Message) v.getTag();

			((StarredMessageActions) actionListener).openMedia(v, curImgMessage);
			break;

		case R.id.image_stop:
			// reset seekbar
			Message curStopMessage = (Message) v.getTag(R.id.TAG_MESSAGE);
			ImageView imageView = (ImageView) v.getTag(R.id.TAG_PLAY); // action
																		// play
			SeekBar seekBar = (SeekBar) v.getTag(R.id.TAG_SEEKBAR);

			v.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			// stop playback and reset the playback state of every message
			starredFragment owner = (starredFragment) fragment;
			// Stopping stops and resets the fragment's shared MediaPlayer. It then zeroes the
			// offset and position of every message in the fragment's list and redraws, so no
			// rebuilt row resumes playback.
			owner.mediaPlayer.stop();
			owner.mediaPlayer.reset();
			for (int i = 0; i < owner.messages.size(); i++) {
				owner.messages.get(i).setOffset(0);
				owner.messages.get(i).setPosition(0);
			}
			owner.messageAdapter.notifyDataSetChanged();
			break;

		case R.id.image_play:

			// The play icon hides, and the stop icon taken from its tag shows, before playback is
			// handed to StarredMessageActions together with the row's seek bar.
			Message curPlayMessage = (Message) v.getTag(R.id.TAG_MESSAGE);

			SeekBar seekBarObj = (SeekBar) v.getTag(R.id.TAG_SEEKBAR);
			ImageView imageStopView = (ImageView) v.getTag(R.id.TAG_STOP); // action
																			// stop

			v.setVisibility(View.GONE);
			imageStopView.setVisibility(View.VISIBLE);

			((StarredMessageActions) actionListener).playAudio(v, curPlayMessage, seekBarObj);
			break;
		default:
			break;
		}
	}

	/**
	 * Only logs the view id. Returning false leaves the long press unconsumed, so other long-click
	 * handling still runs.
	 */
	@Override
	public boolean onLongClick(View v) {
		Message curLongClickMessage = (Message) v.getTag();

		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "longclick", String.valueOf(v.getId()));
		return false;
	}

	/**
	 * The bundle holds either "file", meaning the fetch finished with this local path, or
	 * "progress", a percentage. The result code is not read.
	 */
	@Override
	public void onResult(int resultCode, Bundle res) {
		String id = res.getString("msgid");
		String file;
		int progress;
		if (res.getString("file") != null) {
			file = res.getString("file");
			progress = 0;
		} else {
			progress = res.getInt("progress");
			file = "";
		}
		// Only the first message below type 7 whose getTitle equals the id is updated. A finished
		// file goes into the body, and progress goes into the retry count that getView shows as a
		// percentage. The redraw then rebuilds the row; for example, progress 40 shows "40 %".
		// getTitle must not be null for these messages.
		for (Message m : messages) {

			int type = m.type;
			if (type >= 7 || !m.getTitle().equals(id))
				continue;
			if (!file.equals(""))
				m.setBody(file);
			else
				m.setRetryCount(progress);
			notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Rotates the image according to its EXIF orientation into a copy in the cache folder.
	 * 
	 * @param imgFile
	 *            Image file that may need to be rotated.
	 * @return The rotated copy, or the same file when no rotation is needed.
	 * @throws IOException
	 */
	public File fixOrientation(File imgFile) throws IOException {

		// Only the 90, 180 and 270 degree EXIF values lead to a rotation. A missing tag reads as
		// 1, and flipped or unknown values fall through with degree 0, so the same file comes back
		// untouched.
		ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				1);
		int degree = 0;

		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			degree = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}
		if (degree != 0) {
			Bitmap bm = null;
			int scale = 1;
			try {
				// Decode image size to find the smallest image
				// dimension without
				// loading the whole image into memory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new FileInputStream(imgFile), null,
						options);

				// The sample size doubles while halving would still leave both sides at least 200
				// pixels. For a 4000x3000 image: 1 becomes 2, then 4, then 8, and it stops because
				// 3000/8/2 is 187, so the image decodes at 500x375.
				while (true) {
					if (options.outWidth / scale / 2 >= 200
							&& options.outHeight / scale / 2 >= 200)
						scale *= 2;
					else {
						break;
					}
				}
				BitmapFactory.Options option2 = new BitmapFactory.Options();
				option2.inSampleSize = scale;
				bm = BitmapFactory.decodeStream(new FileInputStream(imgFile),
						null, option2);

			} catch (FileNotFoundException e) {
				throw e;
			}
			// A file that cannot be decoded as an image ends here as an IOException, which
			// setImage treats as a corrupt cache entry.
			if (bm == null)
				throw new IOException("Unable to decode " + imgFile);
			Matrix m = new Matrix();
			m.postRotate(degree);

			Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);

			// The copy's name comes from the hash of the source path, so the same source always
			// maps to the same file in the cache folder.
			imgFile = new File(context.getCacheDir(), "rotated_" + imgFile.getAbsolutePath().hashCode() + ".jpg");
			OutputStream fOut = new FileOutputStream(imgFile);
			// The rotated, subsampled bitmap goes to the copy as JPEG at quality 80; the original
			// keeps its resolution and its tag, so each call from getView writes the copy again.
			// Bitmap.compress writes no EXIF orientation tag, so the copy is shown upright.
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			// The stream is flushed before close so the whole JPEG is on disk before the returned
			// file is displayed.
			fOut.flush();
			fOut.close();
        }
		return imgFile;
	}

	public void setImage(Message m, ViewHolder holder, Integer forceDownload) {

		String attachmentUrl;
		if (m.getBody() != null
				&& !m.getBody().equals("")) {
			attachmentUrl = m.getBody();
		} else
			attachmentUrl = m.getSender();
		ChatUtils
				.logByLevel(ChatUtils.LogLevel.DEBUG, "onReceiveResult", "setImage: " + m.toString());
		String fileUrl = attachmentUrl.replace("file://", "");
		File f = new File(fileUrl);
		if (attachmentUrl.indexOf("file://") >= 0) {

			// The image loader's disk cache is tried first. The cached copy is rotated upright and
			// shown, and only if there is no usable cached copy does the code fall back to the
			// original file.
			File image = JournalUtils.getCachedFile(attachmentUrl, imageLoader.getDiskCache());

			boolean hasImage = true;
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "imageFile", "cache imagefile: " + image);
			if(image != null) {
				try {
					File f2 = fixOrientation(image);
					imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(f2.getAbsolutePath()), holder.mediaView);
					hasImage = false;
				} catch (IOException e) {
					//if error occurs while fixing orientation, it indicates corrupted cachefile
					//delete cachefile
					JournalUtils.deleteCachedFile(attachmentUrl, imageLoader.getDiskCache());
					e.printStackTrace();
				}
			}


			// Reached when the cache had no copy, or its copy failed to decode and was deleted.
			// The original file is then shown, with a completion listener.
			if (hasImage) {
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "imageFile", "inside null | " + attachmentUrl);
				try {
					// A copy of the original, turned upright, is displayed; a failure is logged and
					// the image is shown as it is.
					File f2 = new File(attachmentUrl.replace("file:///", ""));
					File f3 = f2.getAbsoluteFile();
					File f4 = fixOrientation(f3);
					// updating fixed path
					attachmentUrl = "file://".concat(f4.toString());
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "imageFile", "after | " + f3 + " | " + f2 + " | " + f2.getAbsoluteFile() + " | " + attachmentUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}


				imageLoader.displayImage(attachmentUrl, holder.mediaView, new ImageVisibilityListener2());
			}
		}

		else {
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "wifienable", String.valueOf(wifiManager.isWifiEnabled()) + " | " + attachmentUrl);
			// A fetch starts when chat downloads are enabled and at least one of these holds: the
			// Wi-Fi-only setting is off, Wi-Fi is switched on, or forceDownload is 1.
			// isWifiEnabled reports whether the radio is on, not whether it is connected. For
			// example, with the setting on and Wi-Fi off, a forceDownload of 0 shows the download
			// button.
			if (ChatUtils.isChatDownloadEnabled()&&
					((onlyWifi && ((wifiManager.isWifiEnabled() || forceDownload == 1))) || !onlyWifi)) {

				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "onReceiveResult", "fetchimageservice: " + pendingAttachUrls.toString());

				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.downloadLayout.setVisibility(View.GONE);
				// The progress views show at once, but the service starts only if this URL has no
				// fetch pending, so a row rebuilt mid-download does not start a second one.
				if (!pendingAttachUrls.contains(attachmentUrl)) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "onReceiveResult", "fetchimageservice inside");
					pendingAttachUrls.add(attachmentUrl);
					attachReceiver = new ChatAttachReceiver(new Handler());
					attachReceiver.setListener(this);

					// A message's own conversation id, when set, takes precedence over the
					// adapter's, which lets a starred list mixing conversations fetch each
					// attachment under the right conversation.
					String conversationId = this.conversationId;
					if (m.getDate() != null) {
						conversationId = m.getDate();
					}

					Intent msgIntent = new Intent(context, ChatAttachService.class);
					msgIntent.setAction("conv_image_attach");
					msgIntent.putExtra("url", attachmentUrl);
					msgIntent.putExtra("cid", conversationId);
					msgIntent.putExtra("receiverTag", attachReceiver);
					// In the starred list the message's label is sent as keepAlive; elsewhere an
					// empty string is sent.
					msgIntent.putExtra("keepAlive", fragment instanceof starredFragment ? m.getLabel(): "");
					msgIntent.putExtra("filename", m.recipient);
					msgIntent.putExtra("msgid", m.getTitle());
					// Stored by message id; the weak reference lets the holder of a discarded row
					// be collected.
					holderRefs.put(m.getTitle(), new WeakReference<>(holder));
					context.startService(msgIntent);
				}
			} else {
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "wifi", "not enable");
				// The placeholder and download button appear only when no fetch is pending for
				// this URL; otherwise the progress views set by getView stay.
				if(!pendingAttachUrls.contains(attachmentUrl)) {
					holder.mediaView.setImageResource(R.drawable.ree);
					holder.downloadLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Local videos get a thumbnail, and remote ones follow the same download rule as images. The
	 * intent also carries the MIME type, and no holder reference is stored.
	 */
	public void setVideo(Message m, ViewHolder holder, Integer forceDownload) {
		String videoAttachUrl;
		if (m.getBody() != null
				&& !m.getBody().equals("")) {
			videoAttachUrl = m.getBody();
		} else
			videoAttachUrl = m.getSender();

		String videoFileUrl = videoAttachUrl.replace("file://", "");

		File vidFile = new File(videoFileUrl);
		if (videoAttachUrl.indexOf("file://") >= 0) {

			String filePath = videoAttachUrl.replace("file://", "");
			// The thumbnail is cached next to the video as the video path plus ".thumbnail", so
			// later rebuilds decode that JPEG instead of extracting a frame again.
			File videoFile = new File(filePath + ".thumbnail");

			String tag_extra_video = "tag_extra_video: ";
			Bitmap thumb = null;
			if (videoFile.exists()) {
				thumb = BitmapFactory.decodeFile(videoFile.getAbsolutePath());
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, tag_extra_video, "inside file exists");

			} else {
				// A frame is extracted and saved as JPEG at quality 85. If extraction returns
				// null, the compress call throws a NullPointerException, which is caught, and
				// nothing is written.
				thumb = ThumbnailUtils.createVideoThumbnail(filePath,
						MediaStore.Video.Thumbnails.MINI_KIND);
				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, tag_extra_video, "outside file exists");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(videoFile);
					thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

			// A null thumbnail here clears the image view rather than showing a placeholder.
			try {
				holder.mediaView.setImageBitmap(thumb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (ChatUtils.isChatDownloadEnabled() &&
					((onlyWifi && ((wifiManager.isWifiEnabled() || forceDownload == 1))) ||!onlyWifi)) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.downloadLayout.setVisibility(View.GONE);

				// As with images, the service starts only once for each URL.
				if (!pendingAttachUrls.contains(videoAttachUrl)) {
					pendingAttachUrls.add(videoAttachUrl);
					attachReceiver = new ChatAttachReceiver(new Handler());
					attachReceiver.setListener(this);

					String conversationId = this.conversationId;
					if (m.getDate() != null) {
						conversationId = m.getDate();
					}

					Intent msgIntent = new Intent(context, ChatAttachService.class);
					msgIntent.setAction("conv_image_attach");
					msgIntent.putExtra("url", videoAttachUrl);
					msgIntent.putExtra("receiverTag", attachReceiver);
					msgIntent.putExtra("filename", m.recipient);
					msgIntent.putExtra("mimetype", m.subject);
					msgIntent.putExtra("keepAlive", fragment instanceof starredFragment ? m.getLabel(): "");
					msgIntent.putExtra("cid", conversationId);
					msgIntent.putExtra("msgid", m.getTitle());
					context.startService(msgIntent);
				}
			}else {
				// The film placeholder and download button show only when no fetch is already
				// pending for this URL.
				if(!pendingAttachUrls.contains(videoAttachUrl)) {
					holder.mediaView.setImageResource(R.drawable.film);
					holder.downloadLayout.setVisibility(View.VISIBLE);
				}
			}
			
		}


	}

	public void startAttachFetch(Message m, ViewHolder holder, Integer forceDownload) {
		String docAttachUrl;
		if (m.getBody() != null
				&& !m.getBody().equals("")) {
			docAttachUrl = m.getBody();
		} else
			docAttachUrl = m.getSender();
		if (!docAttachUrl.contains("file://")) {

			// While the fetch is under way, the icon, download and retry views are hidden and the
			// percentage views take their place.
			if (ChatUtils.isChatDownloadEnabled() &&
					((onlyWifi && ((wifiManager.isWifiEnabled() || forceDownload == 1))) || !onlyWifi)) {

				holder.mediaView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.downloadLayout.setVisibility(View.GONE);
				holder.retryLayout.setVisibility(View.GONE);
				if (!pendingAttachUrls.contains(docAttachUrl)) {

					pendingAttachUrls.add(docAttachUrl);
					attachReceiver = new ChatAttachReceiver(new Handler());
					attachReceiver.setListener(this);

					String conversationId = this.conversationId;
					if (m.getDate() != null) {
						conversationId = m.getDate();
					}

					Intent msgIntent = new Intent(context, ChatAttachService.class);
					msgIntent.setAction("conv_image_attach");
					msgIntent.putExtra("url", docAttachUrl);
					msgIntent.putExtra("receiverTag", attachReceiver);
					msgIntent.putExtra("filename", m.recipient);
					msgIntent.putExtra("mimetype", m.subject);
					msgIntent.putExtra("keepAlive", fragment instanceof starredFragment ? m.getLabel() : "");
					msgIntent.putExtra("cid", conversationId);
					msgIntent.putExtra("msgid", m.getTitle());
					context.startService(msgIntent);
				}
			} else {
				// With no pending fetch, every progress and icon view is hidden, so only the
				// download button remains.
				if (!pendingAttachUrls.contains(docAttachUrl)) {
					holder.mediaView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.progressText.setVisibility(View.GONE);
					holder.indefProgress.setVisibility(View.GONE);
					holder.retryLayout.setVisibility(View.GONE);
					holder.downloadLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void setAudio(Message m, ViewHolder holder, Integer forceDownload) {

		String audiofileUrl;
		// When a local path is set, the duration is read from a MediaPlayer built on it. The
		// player is released at once, so nothing plays here.
		if (m.getBody() != null
				&& !m.getBody().equals("")) {
			audiofileUrl = m.getBody();

			String videoFileUrl = audiofileUrl.replace("file://", "");
			File vidFile = new File(videoFileUrl);

			MediaPlayer mp1 = MediaPlayer.create(context,
					Uri.parse(audiofileUrl));

			if (vidFile.exists() && mp1 != null) {

				ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "setaudio", audiofileUrl + " | "
						+ vidFile.exists() + " | ");

				// The duration in milliseconds is split into hours, minutes and seconds. 3725000
				// gives 1, 2 and 5, shown as "01:02:05"; 65000 gives "01:05", because hours of 0
				// are left out.
				int millon = mp1.getDuration();
				// convert millisecond to hours, minute and seconds
				int hours = (millon / (1000 * 60 * 60));
				int minutes = (millon % (1000 * 60 * 60)) / (1000 * 60);
				int seconds = ((millon % (1000 * 60 * 60)) % (1000 * 60) / 1000);

				String totalDuration = "";
				if (hours > 0) {
					totalDuration = String.format("%02d:%02d:%02d", hours,
							minutes, seconds);
				} else {
					totalDuration = String.format("%02d:%02d", minutes, seconds);
				}
				holder.durationView.setText(totalDuration);
			}
			if (mp1 != null)
				mp1.release();
		} else
			audiofileUrl = m.getSender();
		String videoFileUrl = audiofileUrl.replace("file://", "");

		File vidFile = new File(videoFileUrl);
		if (audiofileUrl.indexOf("file://") < 0) {

			if (ChatUtils.isChatDownloadEnabled() &&
					((onlyWifi && ((wifiManager.isWifiEnabled() || forceDownload == 1))) ||!onlyWifi)) {

				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.downloadLayout.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.GONE);

				if (!pendingAttachUrls.contains(audiofileUrl)) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "onReceiveResult", "fetchimageservice inside");
					pendingAttachUrls.add(audiofileUrl);
					attachReceiver = new ChatAttachReceiver(new Handler());
					attachReceiver.setListener(this);

					String conversationId = this.conversationId;
					if (m.getDate() != null) {
						conversationId = m.getDate();
					}

					Intent msgIntent = new Intent(context, ChatAttachService.class);
					msgIntent.setAction("conv_image_attach");
					msgIntent.putExtra("url", audiofileUrl);
					msgIntent.putExtra("receiverTag", attachReceiver);
					msgIntent.putExtra("filename", m.recipient);
					msgIntent.putExtra("keepAlive", fragment instanceof starredFragment ? m.getLabel() : "");
					msgIntent.putExtra("cid", conversationId);
					msgIntent.putExtra("msgid", m.getTitle());
					holderRefs.put(m.getTitle(), new WeakReference<ViewHolder>(holder));
					context.startService(msgIntent);
				}
			} else {
				// With no pending fetch, the download button replaces the play icon.
				if (!pendingAttachUrls.contains(audiofileUrl)) {
					holder.downloadLayout.setVisibility(View.VISIBLE);
					holder.playIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Fills a reply-preview box inside the row with the replied-to message's sender, a short text
	 * or attachment label, an icon and a thumbnail. Touching the box scrolls the list to that
	 * message.
	 */
	public final void bindReplyView(final RelativeLayout replyLayout, Message replyMessage) {
		replyLayout.setVisibility(View.VISIBLE);
		TextView usernameTV = (TextView) replyLayout.findViewById(R.id.msg_reply_username);
		// The sender is shown as "You" when the message's display name, which loadMessage fills
		// with the sender email, matches the stored email preference regardless of case.
		if (replyMessage.getDisplayName() != null
				&& replyMessage.getDisplayName()
				.equalsIgnoreCase(
						RediffApplication.appHelper
								.getString("email",
										"DefaultUser"))) {
			usernameTV.setText("You");
		} else {
			usernameTV.setText(replyMessage.getThreadId());
		}
		EmojiTextView replyMsgTV = (EmojiTextView) replyLayout.findViewById(R.id.msg_reply_message);
		// getPriority is the attachment flag: 0 previews the text, 1 previews the attachment.
		if (replyMessage.getPriority() == 0) {
			//set reply to text
			String chatMessage = replyMessage.getMessageId();
			// Email-like text is passed through linkifyEmails before the HTML check, so its links
			// render like those in HTML messages.
			if(!chatMessage.isEmpty() && ChatUtils.matchesRegex(
					"@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", chatMessage)){
				chatMessage = ChatUtils.linkifyEmails(context,chatMessage);

			}
			replyMsgTV.setEmojiSizeRes(R.dimen.emoji_size_default, false);
			if (chatMessage.contains("<a")) {
				replyMsgTV.setText(Html.fromHtml(chatMessage));
				Html.fromHtml(chatMessage);
			} else {
				replyMsgTV.setText(chatMessage);
			}
            // A replied-to message with a shared URL is previewed by that URL instead of its text.
            if (replyMessage.getAttachmentUrl() != null && !"".equalsIgnoreCase(replyMessage.getAttachmentUrl().trim())) {
                try {
                    replyMsgTV.setText(replyMessage.getAttachmentUrl().trim());
                } catch (Exception ste) {
                    AppUtils.logErrorToSinkVoid(ste, new StringBuilder("populateView: "), ChatUtils.LogLevel.ERROR, "MsgListAdap");
                }
            }
		} else {
			//set reply to file name
			String replySubject = replyMessage.getSubject();
			// Attachments are labelled by MIME type. Contacts and other files use the attachment
			// name, or else the last path segment of the local body.
			String replyNameTxt = replyMessage.getRecipient();

			if (replySubject.contains("image")) {
				replyMsgTV.setText("Photo");
			} else if (replySubject.contains("video")) {
				replyMsgTV.setText("Video");
				if ("audio3gp".equalsIgnoreCase(replyMessage.getMessageId()))
					replyMsgTV.setText("Audio");
			} else if (replySubject.contains("audio")) {
				replyMsgTV.setText("Audio");
			} else if (replySubject.contains("text/x-vcard")) {
				// A contact's name drops its extension; for example, "card.vcf" shows "card".
				// Without a name, a body ending in "/x/card.vcf" also gives "card".
				if (replyNameTxt != null) {
					int extStartPos = replyNameTxt.lastIndexOf(".");
					// Checking if file has extension
					if (-1 != extStartPos) {
						replyMsgTV.setText(replyNameTxt.substring(0,
										replyNameTxt.lastIndexOf(".")));
					} else {
						replyMsgTV.setText(replyNameTxt.trim());
					}
				} else {
					//If no name present, setting up file name.
					String body = replyMessage.getBody();
					if (body != null) {
						int extStartPos = body.lastIndexOf(".");
						// Checking if file has extension
						if (-1 != extStartPos) {
							replyMsgTV.setText(body.substring(
										body.lastIndexOf("/") + 1, body.lastIndexOf("."))
											.trim());
						} else {
							replyMsgTV.setText(body.substring(
								body.lastIndexOf("/") + 1).trim());
						}
					}
				}
			} else {
				if (replyNameTxt != null) {
					replyMsgTV.setText(replyNameTxt.trim());
				} else {
					//If no name present, setting up file name.
					String body = replyMessage.getBody();
					if (body != null) {
						replyMsgTV.setText(body.substring(body.lastIndexOf("/") + 1)
										.trim());
					}
				}
			}
		}
		// set reply icon in front of the reply text and set reply thumbnail
		final ImageView replyIconIV = (ImageView) replyLayout
				.findViewById(R.id.msg_reply_icon);
		// The icon follows the same MIME checks as the label, including the "audio3gp" video that
		// counts as audio.
		if (replyMessage.getPriority() == 1) {
			replyIconIV.setVisibility(View.VISIBLE);
			String replySubject = replyMessage.getSubject();
			String replyNameTxt = replyMessage.getMessageId();
			if (replySubject.contains("image")) {
				replyIconIV
						.setImageResource(R.drawable.ic_photo_camera_black_18dp);
			} else if (replySubject.contains("video")) {
				replyIconIV.setImageResource(R.drawable.ic_videocam_black_18dp);
				if ("audio3gp".equalsIgnoreCase(replyNameTxt)) {
					replyIconIV.setImageResource(R.drawable.ic_mic_black_18dp);
				}
			} else if (replySubject.contains("audio")) {
				replyIconIV.setImageResource(R.drawable.ic_mic_black_18dp);
			} else if (replySubject.contains("text/x-vcard")) {
				replyIconIV
						.setImageResource(R.drawable.ic_person_circle_black_24dp);
			} else {
				replyIconIV
						.setImageResource(R.drawable.ic_file_black_18dp);
			}

		} else {
			replyIconIV.setVisibility(View.GONE);
		}

		// Thumbnail
		final ImageView replyThumbnailIV = (ImageView) replyLayout
				.findViewById(R.id.msg_reply_thumbnail);
		// Only image attachments, and videos other than "audio3gp", get a thumbnail. Images load
		// from the local body. Videos use the ".thumbnail" file that setVideo saves, or extract a
		// frame without saving it. With no local body, the placeholder is shown.
		if (replyMessage.getPriority() == 1) {
			if (replyMessage.getSubject().contains("image")
					|| (replyMessage.getSubject().contains("video") && !"audio3gp".equalsIgnoreCase(replyMessage
                    .getMessageId()))) {
				replyThumbnailIV.setVisibility(View.VISIBLE);
				if (replyMessage.getBody() != null
						&& !replyMessage.getBody().equals("")) {

					if(replyMessage.getSubject().contains("image")) {
						imageLoader.displayImage(replyMessage.getBody(),  replyThumbnailIV);
					}else {

						String filePath;
						filePath = replyMessage.getBody().replace("file://", "");
						File videoFile = new File(filePath + ".thumbnail");
						Bitmap thumb = null;
						if (videoFile.exists()) {
							thumb = BitmapFactory.decodeFile(videoFile.getAbsolutePath());
						} else {
							thumb = ThumbnailUtils.createVideoThumbnail(filePath,
									MediaStore.Video.Thumbnails.MINI_KIND);
						}
						replyThumbnailIV.setImageBitmap(thumb);

					}
				} else {
					replyThumbnailIV.setImageResource(R.drawable.ree);
				}


			} else {
				replyThumbnailIV.setVisibility(View.GONE);
			}
		} else {
			// A text reply shows a thumbnail only when it carries a shared URL. The image comes
			// from the stored preview address, through ChatUtils.loadProfileImage.
			String attachmentUrl = replyMessage.getAttachmentUrl();
			if (attachmentUrl != null
					&& !"".equalsIgnoreCase(attachmentUrl.trim())) {
				replyThumbnailIV.setVisibility(View.VISIBLE);
				ChatUtils.loadProfileImage(context, replyThumbnailIV, replyMessage.getAttachmentName());
			} else {
				replyThumbnailIV.setImageResource(R.drawable.ree);
				replyThumbnailIV.setVisibility(View.GONE);
			}
		}

		// scroll to the replied message when the reply preview is touched
		replyLayout.setOnTouchListener(new View.OnTouchListener() {

					// Runs for every touch event on the box, not only taps. Returning false leaves
					// the event unconsumed.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The search is posted so it runs after the current touch handling. Each
						// position is built through the adapter's getView with no parent, and its
						// msgid tag is compared with the reply's id, stopping at the first match.
						// Every row's root must be a RelativeLayout for the cast to succeed.
						listView.post(new Runnable() {
							public void run() {
								int visiblePosition = listView
										.getFirstVisiblePosition();
								int counter = listView.getAdapter().getCount();
								int foundPosition;
								for (foundPosition = 0; foundPosition < counter; foundPosition++) {
									RelativeLayout v1 = (RelativeLayout) listView
											.getAdapter().getView(foundPosition, null,
													null);
									if (v1.getTag(R.string.msgid) != null) {
										String idx = (String) v1
												.getTag(R.string.msgid);
										if (idx.equals(replyMessage.getTitle())) {
											break;
										}
									}
								}
								// When no row matches, foundPosition equals the count, which is
								// the list size, so nothing scrolls. A match at 12 posts
								// setSelection(12).
								if (foundPosition < messages.size()) {
									final int targetPosition = foundPosition;
									listView.post(new Runnable() {
										public void run() {

											listView.setSelection(targetPosition);

										}
									});
								}
							}
						});
						return false;
					}
				});
			}


}
