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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.receiver.ChatAttachReceiver;
import com.jallenor.android.journalism.service.ChatAttachService;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.ui.starredFragment;
import com.jallenor.androidlib.RediffApplication;
import com.vanniktech.emoji.EmojiTextView;

import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.chat.ui.ChatMessageHandler;
import app.database.DatabaseManager;
import app.http.PrefsCookieStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.cookie.Cookie;

public class MessageAdapter extends RecyclerView.Adapter {

	/**
	 * Assigned from outside. Several click and bind paths cast it to ChatMessageHandler, so any
	 * other OnMessageActionListener implementation would throw ClassCastException on those paths.
	 */
	public OnMessageActionListener listener;
	public Context context;
	public List<Message> messages;
	public String senderName;
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	public WifiManager wifiManager;
	/**
	 * Read once in the constructor from the "only_wifi_enabled" preference, default true. While it
	 * is true, an attachment downloads on bind only if Wi-Fi is enabled or the user tapped the
	 * download button.
	 */
	public boolean onlyWifi = true;
	public Fragment fragment;
	/**
	 * Remote attachment URLs for which a download service was started. This class only ever adds
	 * to it, so after a URL is added a later bind neither starts it again nor shows the download
	 * button for it.
	 */
	public List<String> pendingDownloads = new ArrayList<>();
	/**
	 * Replaced by each new download request, so it always refers to the receiver for the most
	 * recent request.
	 */
	public ChatAttachReceiver attachReceiver;
	/**
	 * Maps a message title (the message id sent as "msgid") to the holder that requested its
	 * download. Weak references let a recycled holder be garbage collected. Only bindImage and
	 * bindAudio add entries.
	 */
	public Map<String,WeakReference<MessageViewHolder>> holderByMessageId = new HashMap<>();
	/**
	 * Passed to ChatUtils.linkifyMentions as the click listener for mention links. It is not
	 * assigned in this class.
	 */
	public app.chat.message2.LinkSpan.LinkClickListener attachmentCache;
	/**
	 * Adapter position to selection flag. The row highlight checks only whether a key exists,
	 * while isSelected reads the stored value, so a key mapped to false still highlights the row.
	 */
	public HashMap<Integer, Boolean> selectedPositions = new HashMap<>();
	/**
	 * While this map has any entry, taps on URL spans in message text do nothing (see
	 * LinkSpan.onClick).
	 */
	public HashMap<Integer,Message> pinnedMessages = new HashMap<>();
	/**
	 * Colour palette indexed by a hash of the sender's name. It must hold at least one colour,
	 * because the index is taken modulo its length.
	 */
	public int[] usernameColors;
	public boolean isLoading = false;


	public MessageAdapter(Context context, List<Message> messages, String senderName, Fragment fragment) {
		this.context = context;
		this.messages = messages;
		this.senderName = senderName;
		this.fragment = fragment;
		usernameColors = context.getResources().getIntArray(R.array.username_colors);
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		onlyWifi = RediffApplication.appHelper.getBoolean("only_wifi_enabled", true);

		// Joins the stored cookies into one Cookie header value as name=value pairs, each followed
		// by a semicolon. For example, cookies a=1 and b=2 give "a=1;b=2;".
		List<Cookie> cookies = PrefsCookieStore.getInstance().getCookies();
		StringBuilder cookieTxt = new StringBuilder();
		for (Cookie c : cookies) {
			cookieTxt.append(c.getName()).append("=").append(c.getValue()).append(";");
		}
		String cookieValue = cookieTxt.toString();

		Map<String, String> map = new HashMap<>();
		map.put("Cookie",cookieValue);
		// Display options carrying the session cookie as download header
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		optionsBuilder.extraForDownloader(map);
		optionsBuilder.build();

		// Shared Universal Image Loader instance, used for image rows, for their disk cache and
		// for reply thumbnails.
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	}

	/**
	 * A position with no entry counts as not selected, and so does a position whose entry is
	 * false.
	 */
	public boolean isSelected(int position) {
		Boolean selected = selectedPositions.get(position);
		return selected == null ? false : selected;
	}



	/**
	 * Checks that some activity can handle the VIEW intent before starting it. If none can, or if
	 * parsing or starting throws, it only writes a log entry and the exception does not reach the
	 * caller.
	 */
	public final void openUrl(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));

			if (i.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(i);
			} else {
				ChatUtils.writeLog(context, SOURCE, "Unable to open url - "+url+" as No activity Found");
			}
		} catch (Exception e) {
			ChatUtils.writeLog(context, SOURCE, "Unable to open url - "+url+" due to error - " + e.getMessage());
		}
	}

	@Override
	public int getItemCount() {
		// One row per entry in the shared messages list, including unread and notice rows.
		return messages.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The Message type code is the view type. onCreateViewHolder inflates the text layout for
		// any code it does not list.
		return messages.get(position).getType();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder prHolder, int position) {
		MessageViewHolder holder = (MessageViewHolder) prHolder;

		Message user = messages.get(position);



		// onClick later walks up from the tapped view to this chatLinear layout and reads the
		// message back from this tag.
		holder.chatLayout.setTag(R.id.TAG_MESSAGE, messages.get(position));

		//Set viewType
		int viewType = messages.get(position).getType();

		// When senderName is empty, it is overwritten with the date field of the message being
		// bound. That field holds the conversation id in messages built from the database, and the
		// value stays for all later binds.
		if (senderName == null || "".equalsIgnoreCase(senderName)) {
			senderName = user.getDate();
		}
		// Status 1 marks the user's own message. retryCount is used as a 0 to 100 transfer
		// percentage, and rank as a transfer state: 1 shows the retry panel and 2 shows progress.
		int status = user.getStatus();
		int progress = user.getRetryCount();
		int download = messages.get(position).getRank();

		// Types 7 and 8 are the unread / notification rows
		if (viewType != 7 && viewType != 8) {

			String displayname = user.getThreadId();

			if (senderName != null) {
				// A senderName containing "_1_1_" hides the name row. Otherwise the row shows the
				// message's threadId, or "You" when status is 1.
				if (senderName.contains("_1_1_")) {
					holder.usernameView.setVisibility(View.GONE);
				} else {
					if(status!=1){
						holder.usernameView.setText(displayname);
					}
					else{
						holder.usernameView.setText("You");
					}
				}
			}

			if( fragment instanceof ChatFragment){
				int color_id;
				if(displayname !=null) {
					int hashCode = 7;
					// Computes h = 31·h + codePoint, starting from 7, because (h << 5) − h equals
					// 31·h. For "ab" that is 97 + 217 = 314, then 98 + 9734 = 9832. With a
					// 5-colour palette, 9832 % 5 = 2, so colour 2 is used. Math.abs keeps the
					// index non-negative after int overflow.
					for (int i = 0, len = displayname.length(); i < len; i++) {
						hashCode = displayname.codePointAt(i) + (hashCode << 5) -                    hashCode;
					}
					int index = Math.abs(hashCode % usernameColors.length);
					color_id = usernameColors[index];
				}
				else{
					color_id = usernameColors[0];
				}
				holder.usernameView.setTextColor(color_id);
			}


			// The message text is carried in the messageId field. The database builder further
			// down stores the mtext column there.
			String messageStr = user.getMessageId();
			String Label = user.getLabel();

			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "messageStr", "messageStr = " + messageStr);

			com.vanniktech.emoji.EmojiInformation result = com.vanniktech.emoji.EmojiUtils.emojiInformation(messageStr);
			int emojiTextSizeResource = R.dimen.emoji_size_default;

			// Only plain text rows change emoji size: text made only of emojis uses the
			// single-emoji size for one emoji and the only-emojis size for several. Mixed text
			// keeps the default size.
			switch (viewType) {
				case 0:
					if (result.isOnlyEmojis && result.emojis.size() == 1) {
						emojiTextSizeResource = R.dimen.emoji_size_single_emoji;
					} else if (result.isOnlyEmojis && result.emojis.size() > 1) {
						emojiTextSizeResource = R.dimen.emoji_size_only_emojis;
					}
					break;
				default:
					break;
			}

			holder.messageView.setEmojiSizeRes(emojiTextSizeResource, false);




			CharSequence chtxt;
			// Picks one of three renderings: HTML when the text contains an anchor tag, mention
			// links when it matches the double-@ pattern, and plain text otherwise. The web URL
			// pass below then runs on whichever result was produced.
			if (messageStr.contains("<a")) {
				holder.messageView.setText(Html.fromHtml(messageStr));

				chtxt = Html.fromHtml(messageStr);
			}

			else if (ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", messageStr)){
				holder.messageView.setText(ChatUtils.linkifyMentions(context, messageStr,attachmentCache));
				chtxt = holder.messageView.getText();

			}
			else {
				holder.messageView.setText(messageStr);
				chtxt = holder.messageView.getText();

			}
			// Copies the rendered text, keeping existing spans, and covers every WEB_URL match
			// with a LinkSpan so URL taps go through the pinned-message check. Blank text is left
			// as set.
			if (chtxt != null && !"".equalsIgnoreCase(chtxt.toString().trim())) {
				SpannableString spannableString = new SpannableString(chtxt);
				Matcher m = Patterns.WEB_URL.matcher(spannableString);
				while (m.find()) {
					String matchedUrlText = spannableString.toString().substring(m.start(), m.end());
					LinkSpan customSpan = new LinkSpan(matchedUrlText, context);
					spannableString.setSpan(customSpan, m.start(), m.end(),         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.messageView.setText(spannableString);
			}

			// Without LinkMovementMethod, the ClickableSpans set above would not receive taps.
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());

			holder.messageView.setTag(user);

			holder.messageView.setFocusableInTouchMode(false);

			// Blank message text hides the text view, so attachment rows without a caption show
			// only the attachment.
			if ("".equalsIgnoreCase(messageStr.trim())) {
				holder.messageView.setVisibility(View.GONE);
			} else {
				holder.messageView.setVisibility(View.VISIBLE);
			}

			// Despite the names, nowMillis is the message time and thenMillis is the current time.
			// A message from today shows only a short time; an older one also shows an abbreviated
			// date.
			long nowMillis = user.getTimestamp();
			long thenMillis = new Date().getTime();

			String time = null;
			if (DateUtils.isToday(nowMillis)) {
				time = DateUtils.formatSameDayTime(nowMillis,thenMillis,DateFormat.SHORT,DateFormat.SHORT)
						.toString();
			} else {
				time = DateUtils.formatDateTime(context,             nowMillis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |                      DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON_MIDNIGHT |                    DateUtils.FORMAT_ABBREV_ALL);
			}

			if(time != null) {
				try {
					// URL decoding also turns any '+' into a space. If decoding fails, the
					// formatted time is kept and the error is logged.
					time = URLDecoder.decode(time, "UTF-8");
				} catch (Exception e) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, SOURCE, "setMsgTime - " + e.getMessage());
				}
			}

			holder.timeView.setText(time);


			// note holds the id of the message this one replies to. The quoted message is taken
			// from the loaded list first, by matching its title.
			String note = user.getNote();
			Message noteMsg = null;

			if (note != null && !"".equals(note)) {
				for (Message msg : messages) {
					if(msg == null){
						continue;
					}
					if (msg.getTitle() != null && note.equals(msg.getTitle())) {
						noteMsg = msg;
						break;
					}
				}

				if (noteMsg == null) {
					// Not in the list, so the first row with that messageid is read from
					// conversationmessages during this bind and turned into a Message, using the
					// same field mapping the rest of the adapter reads: body is the local path,
					// sender the remote path, recipient the file name, subject the MIME type, and
					// priority the attachment flag.
					Cursor c = DatabaseManager.getInstance().database.query("conversationmessages", null,             "messageid=?", new String[]{note}, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {

							String from = c.getString(c.getColumnIndex("sender"));
							String sender_name = c.getString(c.getColumnIndex("senderName"));
							String mtxt_str = c.getString(c.getColumnIndex("mtext"));
							String convid = c.getString(c.getColumnIndex("convid"));
							int attachment = c.getInt(c.getColumnIndex("attachment"));
							String msgid = c.getString(c.getColumnIndex("messageid"));
							String attachment_name = c.getString(c.getColumnIndex("attachment_name"));
							String attachment_type = c.getString(c.getColumnIndex("attachment_type"));
							String attachment_path = c.getString(c.getColumnIndex("attachment_path"));
							String local_attachment_path = c.getString(c.getColumnIndex("local_attachment_path"));
							String received_status = c.getString(c.getColumnIndex("received_status"));
							int retry_count = c.getInt(c.getColumnIndex("retry_count"));
							String visible = c.getString(c.getColumnIndex("visible"));
							String replymsgid = c.getString(c.getColumnIndex("replymsgid"));
							int starred = c.getInt(c.getColumnIndex("starred"));
							String url = c.getString(c.getColumnIndex("url"));
							String url_title = c.getString(c.getColumnIndex("url_title"));
							String url_image = c.getString(c.getColumnIndex("url_image"));
							long timestamp = c.getLong(c.getColumnIndex("time"));

							int noteType;
							// Derives the row type from the attachment flag and MIME type, checked
							// in order: image 4, video 5, audio 6, info 8, any other type 3, and
							// no attachment 0. For example, "video/3gpp" gives 5, which the next
							// check turns into 6 when the text is "audio3gp".
							if (attachment == 1) {
								if (attachment_type.contains("image")) {
									noteType = 4;
								} else if (attachment_type.contains("video")) {
									noteType = 5;
								} else if (attachment_type.contains("audio")) {
									noteType = 6;
								} else if (attachment_type.contains("info")) {
									noteType = 8;
								} else {
									noteType = 3;
								}
							} else {
								noteType = 0;
							}
							// Voice notes are stored as video attachments tagged "audio3gp"
							if (noteType == 5 && mtxt_str.equals("audio3gp")) {
								noteType = 6;
							}
							Message.MessageBuilder builder = new Message.MessageBuilder(noteType);
							builder.threadId = sender_name;
							builder.date = convid;
							builder.time = "";
							builder.messageId = mtxt_str;
							builder.status = 0;
							builder.priority = attachment;
							builder.recipient = attachment_name;
							builder.subject = attachment_type;
							builder.title = msgid;
							builder.sender = attachment_path;
							builder.body = local_attachment_path;
							builder.timestampSeconds = timestamp;
							builder.offset = 0;
							builder.rank = retry_count;
							builder.read = false;
							builder.pinned = received_status;
							builder.visible = visible;
							builder.displayName = from;
							builder.count = starred;
							builder.note = replymsgid;
							builder.attachmentUrl = url;
							builder.attachmentType = url_title;
							builder.attachmentName = url_image;
							builder.label = "";

							noteMsg = builder.build();
						}
						// Only the first matching row is read, and the cursor is closed whether or
						// not a row was found.
						c.close();
					}
				}
				// If no quoted message is found in the list or the database, the reply panel is
				// hidden rather than left with a recycled row's content.
				if (noteMsg != null) {
					holder.bindReplyLayout(holder.replyLayout, noteMsg);
				} else {
					holder.replyLayout.setVisibility(View.GONE);
				}
			} else {
				holder.replyLayout.setVisibility(View.GONE);
			}
			// count carries the starred column (1 means starred) in messages built from the
			// database.
			if(user.getCount()==1){
				holder.starredImage.setVisibility(View.VISIBLE);
			}
			else{
				holder.starredImage.setVisibility(View.GONE);
			}
		}

		switch (viewType) {
			case 4:
				// At 100% or more, the local transfer state is cleared so that the status block
				// further down shows no retry or progress panel for this row.
				holder.updateProgress(user.getRetryCount(), viewType);
				if(progress > 99){
					download = 0;

				}
				// Binds with download 0, so an automatic download still follows the Wi-Fi rule.
				// senderName is passed as the conversation id.
				holder.bindImage(user, 0,     senderName);
				break;
			case 5:
				holder.updateProgress(user.getRetryCount(), viewType);
				// At 100% or more, the bar and play icon give way to an indeterminate spinner.
				// bindVideo hides the spinner again once a local file is available.
				if(progress > 99){
					download = 0;
					holder.progressBar.setVisibility(View.GONE);
					holder.progressText.setVisibility(View.GONE);
					holder.indefProgress.setVisibility(View.VISIBLE);
					holder.videoPlayIcon.setVisibility(View.GONE);
				}
				holder.bindVideo(user, 0, senderName);
				break;

			case 6:
				// offset is the saved seek position and position is greater than 0 while the clip
				// is playing. A playing row gets back the stop button and its seek bar, which the
				// handler keeps updating.
				int progressSeek = user.getOffset();
				if (user.getPosition() > 0 && progressSeek > 0) {

					holder.playButton.setVisibility(View.GONE);
					holder.stopButton.setVisibility(View.VISIBLE);
					holder.seekBar.setProgress(progressSeek);
					((ChatMessageHandler) listener).startProgressUpdates(user, holder.seekBar);
					holder.seekBar.setOnSeekBarChangeListener(new SeekBarListener(holder));


				} else {

					holder.playButton.setVisibility(View.VISIBLE);
					holder.stopButton.setVisibility(View.GONE);
					holder.seekBar.setProgress(0);

				}

				if (user.getOffset() > 0) {

					holder.updateProgress(user.getRetryCount(), viewType);
				}
				// While a transfer is between 2% and 99%, the progress bar takes the place of the
				// play button inside the image layout.
				if (progress > 1 && progress < 100) {
					holder.imageLayout.setVisibility(View.VISIBLE);
					holder.retryLayout.setVisibility(View.GONE);
					holder.playButton.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressText.setVisibility(View.VISIBLE);
				}
				holder.bindAudio(messages.get(position), 0, senderName);
				break;

			// A name ending in ".vcf" (any case) shows a contact icon and every other name a
			// document icon. A null name leaves whatever icon the recycled view already showed.
			case 3:
				holder.updateProgress(user.getRetryCount(), viewType);
				String docName=null;
				docName=  user.getRecipient();
				if (docName != null) {
					int posn = docName.lastIndexOf(".");
					if(-1 != posn) {
						String extension = docName.substring(posn + 1);
						if (extension.equalsIgnoreCase("vcf")) {
							holder.imageView.setImageResource(R.drawable.ic_person_round_image);
						} else {
							holder.imageView.setImageResource(R.drawable.document);
						}
					}
					else{
						holder.imageView.setImageResource(R.drawable.document);

					}
				}

				holder.bindDocument(user, 0, senderName);

				break;
			case 0:

				// For text rows, the link preview fields are attachmentUrl (the URL),
				// attachmentType (the page title) and attachmentName (the preview image),
				// following the database builder's mapping.
				Context ctx = context;
				final String linkUrl = user.getAttachmentUrl();
				String linkUrlTitle = user.getAttachmentType();
				final String linkUrlImage = user.getAttachmentName();
				if (linkUrl != null && !"".equalsIgnoreCase(linkUrl.trim())) {
					if (linkUrlTitle != null) {
						try{
							// The title is HTML-decoded and backslashes are removed, so "Tom\'s
							// &amp; Co" is shown as "Tom's & Co". If decoding throws, the raw
							// title is shown.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								String decodedTitle = String.valueOf(Html.fromHtml(linkUrlTitle, Html.FROM_HTML_MODE_LEGACY)).replace("\\", "");
								holder.linkTitle.setText(decodedTitle);
							}
							else{
								String decodedTitle = String.valueOf(Html.fromHtml(linkUrlTitle)).replace("\\", "");
								holder.linkTitle.setText(decodedTitle);
							}
						}
						catch(Exception e){
							ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, SOURCE, "Unable to decode url Title - "+linkUrlTitle+" due to - " + e.getMessage());
							holder.linkTitle.setText(linkUrlTitle);
						}
					} else {
						holder.linkTitle.setText(linkUrl);
					}




					// Glide loads the preview image with a placeholder that is also used on error.
					// When there is no image URL, the placeholder drawable itself is loaded, so a
					// recycled view does not keep an old picture.
					if (linkUrlImage != null) {

						com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(ctx).asDrawable();
						request.load(linkUrlImage);
						request.apply(new com.bumptech.glide.request.RequestOptions()
								.placeholder(R.drawable.ree)
								.error(R.drawable.ree));
						request.into(holder.linkImage);
					} else {
						com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(context)
								.load(Integer.valueOf(R.drawable.ree));
						request.apply(
								new com.bumptech.glide.request.RequestOptions()
										.placeholder(R.drawable.ree)
										.error(R.drawable.ree));
						request.into(holder.linkImage);
					}


					// The preview panel appears only when the title or the image is non-blank. A
					// bare URL with neither keeps it hidden.
					if ((linkUrlTitle != null && !"".equalsIgnoreCase(linkUrlTitle.trim()))
							|| (linkUrlImage != null && !"".equalsIgnoreCase(linkUrlImage.trim()))) {
						holder.linkInfoLayout.setVisibility(View.VISIBLE);
					} else {
						holder.linkInfoLayout.setVisibility(View.GONE);
					}
				} else {
					holder.linkInfoLayout.setVisibility(View.GONE);
				}
				break;
			case 8:
				// Text that passes JournalUtils' Base64 check is decoded and decrypted before
				// display. If that throws, the stack trace is printed and the original text is
				// shown. Type 7 rows get no text here.
				String unreadMessage = user.getMessageId();
				if (app.journalism.util.JournalUtils.isBase64(unreadMessage)) {
					try {
						byte[] decoded = app.journalism.util.JournalUtils.decryptAes("".getBytes(), app.journalism.util.JournalUtils.decodeBase64(unreadMessage));
						unreadMessage = new String(decoded);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				holder.unreadText.setText(unreadMessage);
				break;
		}

		if (viewType != 7 && viewType != 8) {

			final boolean isRead = user.isRead();

			final boolean isHide = user.isHidden();
			final String pinned = user.getPinned();
			final String archived = user.getArchived();

			// Own messages get the flipped bubble on the right. Other messages whose visible flag
			// is neither "Y" nor "visible" get the flipped bubble on the left, and the rest get
			// the white bubble on the left.
			if (status == 1) {

				holder.chatLayout.setBackgroundResource(R.drawable.bubble_blue_flip);
				holder.chatRelative.setGravity(Gravity.RIGHT);
			}

			else if ( ! (user.getVisible().equals("Y")) && ! (user.getVisible().equals("visible"))) {
				holder.chatLayout.setBackgroundResource(R.drawable.bubble_blue_flip);
				holder.chatRelative.setGravity(Gravity.LEFT);
			} else {
				holder.chatLayout.setBackgroundResource(R.drawable.bubble_white);
				holder.chatRelative.setGravity(Gravity.LEFT);
			}

			// Checks only whether the key exists, so any entry in selectedPositions highlights the
			// row.
			if (selectedPositions.get(position) != null) {
				holder.chatRelative.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
			} else {
				holder.chatRelative.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}

			if (status == 1) {
				// For the user's own messages, the first matching state sets the tick: archived
				// "Y" shows the blue double tick, then pinned "Y" the black double tick, then read
				// a single mark, then hidden the failure text. Otherwise the rank-based transfer
				// state decides the panels.
				if (archived.equals("Y")) {
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_blue_24dp);
					holder.sentStatusView.setVisibility(View.VISIBLE);
				} else if (pinned.equals("Y")) {
					holder.sentStatusView.setImageResource(R.drawable.ic_done_all_black_24dp);
					holder.sentStatusView.setVisibility(View.VISIBLE);
				} else if (isRead) {
					holder.sentStatusView.setImageResource(R.drawable.ic_action_following);
					holder.sentStatusView.setVisibility(View.VISIBLE);
				} else if (isHide) {
					holder.failureView.setVisibility(View.VISIBLE);
					holder.sentStatusView.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
					holder.sentStatusView.setVisibility(View.VISIBLE);
				} else {
					// A rank of 1 opens the retry panel and hides the type's main control; for
					// images and videos a rank of 2 shows progress. Both cases, and rank 0, end
					// with the same pending icon.
					if (download > 0) {
						switch (viewType) {
							case 4:
							case 5:

								if (download == 1) {
									holder.retryLayout.setVisibility(View.VISIBLE);
									if (viewType == 5) {
										holder.videoPlayIcon.setVisibility(View.GONE);
									}
								} else if (download == 2) {
									holder.progressBar.setVisibility(View.VISIBLE);
									holder.progressText.setVisibility(View.VISIBLE);
								}
								break;
							case 6:
								if (download == 1) {
									holder.retryLayout.setVisibility(View.VISIBLE);
									holder.imageLayout.setVisibility(View.GONE);
								}
								break;
							case 3:
								if (download == 1) {
									holder.retryLayout.setVisibility(View.VISIBLE);
									holder.imageView.setVisibility(View.GONE);
								}
								break;
						}
						holder.sentStatusView.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
						holder.sentStatusView.setVisibility(View.VISIBLE);

					} else {
						holder.sentStatusView.setImageResource(androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
						holder.sentStatusView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				holder.sentStatusView.setVisibility(View.GONE);
			}

			int unread = user.getUnreadCount();
			// An unread count of exactly 1 flashes the row highlight once. The count is set to 0
			// first so a later bind does not flash again, and ResetBackgroundTask is posted 1000
			// ms later with this adapter and holder.
			if (unread == 1) {
				user.setUnreadCount(0);
				holder.chatRelative.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
				holder.chatRelative.postDelayed(new ResetBackgroundTask(this,holder),1000);
			}

		}


	}

	/**
	 * Holds the views for one row and looks up only those its layout type has, so fields for other
	 * types stay null and each bind method must only be called for its own type. It also receives
	 * download callbacks as a ChatAttachReceiver.ResultListener and attachment taps as a
	 * View.OnClickListener.
	 */
	public class MessageViewHolder extends RecyclerView.ViewHolder implements ChatAttachReceiver.ResultListener, View.OnClickListener {

		public TextView usernameView;
		public EmojiTextView messageView;
		public TextView failureView;
		public TextView timeView;
		public LinearLayout chatLayout;
		public RelativeLayout chatRelative;
		public ImageView sentStatusView;
		public ImageView imageView;
		public ProgressBar progressBar;
		public TextView progressText;
		public ImageView playButton,stopButton;
		public RelativeLayout retryLayout;
		public RelativeLayout downloadLayout;
		public ProgressBar indefProgress;
		public LinearLayout docSection;
		public TextView docName;
		public RelativeLayout replyLayout;
		public ImageView starredImage;
		public TextView durationView;
		public ImageView linkImage;
		public TextView linkTitle;
		public LinearLayout linkInfoLayout;
		public SeekBar seekBar;
		public RelativeLayout imageLayout;
		public TextView unreadText;
		public ImageView videoPlayIcon;
		public final MessageAdapter adapter = MessageAdapter.this;

		public MessageViewHolder(View v, int layoutType) {
			super(v);

			chatRelative = (RelativeLayout) v.findViewById(R.id.chatRel);
			usernameView = (TextView) v.findViewById(R.id.username);
			messageView = (EmojiTextView) v.findViewById(com.google.android.material.R.id.message);
			chatLayout = (LinearLayout) v.findViewById(R.id.chatLinear);
			sentStatusView = (ImageView) v.findViewById(R.id.sentStatus);
			timeView = (TextView) v.findViewById(R.id.chat_time);
			starredImage = (ImageView) v.findViewById(R.id.starred_image);
			replyLayout = (RelativeLayout) v.findViewById(R.id.chat_item_text_reply_layout);
			failureView = (TextView) v.findViewById(R.id.failureId);

			// Media and document layouts wire their download and retry panels to onClick. Document
			// rows replace chatRelative with the chatRelDoc view. Any type not listed gets the
			// link preview views of the text layout.
			switch (layoutType) {
				case 4:
				case 5:
					retryLayout = (RelativeLayout) v.findViewById(R.id.retry_layout);
					downloadLayout = (RelativeLayout) v.findViewById(R.id.download_layout);
					downloadLayout.setOnClickListener(this);
					retryLayout.setOnClickListener(this);
					if (layoutType == 5) {
						imageView = (ImageView) v.findViewById(R.id.videoImage);
						videoPlayIcon = (ImageView) v.findViewById(R.id.video_play_icon);
						indefProgress = (ProgressBar) v.findViewById(R.id.indefProgress);

					} else {

						imageView = (ImageView) v.findViewById(com.google.android.material.R.id.image);
					}
					progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
					progressText = (TextView) v.findViewById(R.id.prog_text);
					imageView.setOnClickListener(this);
					break;
				case 6:
					durationView = (TextView) v.findViewById(R.id.duration);
					playButton = (ImageView) v.findViewById(R.id.image_play);
					stopButton = (ImageView) v.findViewById(R.id.image_stop);
					seekBar = (SeekBar) v.findViewById(R.id.seek_bar);
					retryLayout = (RelativeLayout) v.findViewById(R.id.retry_layout);
					downloadLayout = (RelativeLayout) v.findViewById(R.id.download_layout);
					progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
					progressText = (TextView) v.findViewById(R.id.prog_text);
					imageLayout = (RelativeLayout) v.findViewById(R.id.image_layout);
					indefProgress = (ProgressBar) v.findViewById(R.id.indefProgress);
					downloadLayout.setOnClickListener(this);
					retryLayout.setOnClickListener(this);
					// The play and stop buttons carry the seek bar as a tag, so onClick can pass
					// it to the handler without looking it up again.
					playButton.setTag(R.id.TAG_SEEKBAR,seekBar);
					playButton.setOnClickListener(this);
					stopButton.setTag(R.id.TAG_SEEKBAR,seekBar);
					stopButton.setOnClickListener(this);
					break;
				case 3:
					chatRelative = (RelativeLayout) v.findViewById(R.id.chatRelDoc);
					docSection = (LinearLayout) v.findViewById(R.id.ll_doc_section);
					docName = (TextView) v.findViewById(R.id.doc_name);
					imageView = (ImageView) v.findViewById(R.id.visuliser);
					progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
					progressText = (TextView) v.findViewById(R.id.prog_text);
					retryLayout = (RelativeLayout) v.findViewById(R.id.retry_layout);
					downloadLayout = (RelativeLayout) v.findViewById(R.id.download_layout);
					indefProgress = (ProgressBar) v.findViewById(R.id.indefProgress);
					downloadLayout.setOnClickListener(this);
					retryLayout.setOnClickListener(this);
					docSection.setOnClickListener(this);
					imageView.setOnClickListener(this);
					break;
				case 7:
				case 8:
					unreadText = (TextView) v.findViewById(R.id.unreadtext);
					break;
				default:

					linkImage = (ImageView) v.findViewById(R.id.imgview_thumbnail);
					linkTitle = (TextView) v.findViewById(R.id.tv_title);
					linkInfoLayout = (LinearLayout) v.findViewById(R.id.ll_url_info);
					break;

			}
		}

		/**
		 * When the EXIF tag asks for a 90, 180 or 270 degree turn, it decodes a downsampled copy,
		 * rotates it and saves it as JPEG at quality 80 to a file in the cache folder, which it
		 * returns; the original is left as it is. Flip orientations and tag value 1 return the
		 * file itself.
		 */
		public File fixOrientation(File file) throws IOException {
			ExifInterface ei = new ExifInterface(file.getAbsolutePath());
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

			int rotationAngle = 0;

			if(orientation >1) {
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotationAngle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotationAngle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotationAngle = 270;
						break;

				}
				Bitmap originalBitmap = null;

				if (rotationAngle != 0) {
					try {
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inJustDecodeBounds = true;
						// The first decode reads only the dimensions, without allocating pixels,
						// to choose a sample size.
						BitmapFactory.decodeStream(new FileInputStream(file), null, o);
						// Keeps doubling scale while both halves stay at least 200 px. For
						// 4000×3000: scale 2 still gives 1000×750, 4 gives 500×375, then 250×187
						// is below 200, so scale 8 decodes a 500×375 bitmap.
						final int REQUIRED_SIZE = 200;
						int width_tmp = o.outWidth, height_tmp = o.outHeight;
						int scale = 1;
						while (true) {
							if (width_tmp / scale / 2 < REQUIRED_SIZE ||
									height_tmp / scale / 2 < REQUIRED_SIZE) {
								break;
							}
							scale *= 2;
						}

						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inSampleSize = scale;
						originalBitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
					} catch (FileNotFoundException e) {
						throw e;
					}
					if (originalBitmap == null)
						throw new IOException("Unable to decode " + file);
					// A compressed JPEG carries no orientation tag, so the copy is shown upright. The
					// original keeps its tag, and each call writes the copy again.
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
					// The cache file name comes from the source path's hashCode, so the same
					// source always maps to the same cache file.
					file = new File(context.getCacheDir(), "rotated_" + file.getAbsolutePath().hashCode() + ".jpg");
					OutputStream outStream;
					outStream = new FileOutputStream(file);
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					outStream.flush();
					outStream.close();
				}
			}
			return file;
		}




		public void bindImage(final Message message, final int download, final String convid) {

			String imageFileUrl;
			if (message.getBody() != null && !message.getBody().equals("")) {
				imageFileUrl = message.getBody();
			}else{
				imageFileUrl = message.getSender();
			}

			final String thumbUrl = imageFileUrl.replace("file://","");
			File thumbFile = new File(thumbUrl);
			if (imageFileUrl.indexOf("file://") < 0) {
				// By operator precedence this is (onlyWifi && (wifi || tapped)) || !onlyWifi,
				// which works out to: downloads are enabled, and Wi-Fi is not required, or Wi-Fi
				// is on, or the user tapped download (download == 1).
				if (ChatUtils.isChatDownloadEnabled() && (onlyWifi && (wifiManager.isWifiEnabled() || download==1 ) || !onlyWifi)) {
					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
					downloadLayout.setVisibility(View.GONE);
					if (!pendingDownloads.contains(imageFileUrl)) {
						ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "onReceiveResult", "fetchimageservice inside");
						pendingDownloads.add(imageFileUrl);
						attachReceiver = new ChatAttachReceiver(new Handler());
						attachReceiver.setListener(this);

						Intent intent = new Intent(context, ChatAttachService.class);
						intent.setAction("conv_image_attach");
						intent.putExtra("url", imageFileUrl);
						intent.putExtra("cid", convid);
						intent.putExtra("receiverTag", attachReceiver);
						// The message label is sent only when the host fragment is
						// starredFragment, and an empty string otherwise.
						intent.putExtra("keepAlive", fragment instanceof starredFragment?message.getLabel():"");
						intent.putExtra("filename", message.recipient);
						intent.putExtra("msgid", message.getTitle());


						holderByMessageId.put(message.getTitle(), new WeakReference<>(this));


						// INVISIBLE keeps the image's space in the bubble while the progress views
						// show the transfer.
						imageView.setVisibility(View.INVISIBLE);

						context.startService(intent);
					}
				} else {
					ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "wifi", "not enable");
					// Without permission to download, the placeholder and download button appear
					// unless a request for this URL is already pending.
					if (!pendingDownloads.contains(imageFileUrl)) {


						imageView.setImageResource(R.drawable.ree);
						downloadLayout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				imageView.setVisibility(View.VISIBLE);
				File imageFile = null;

				boolean redownload = false;
				// A local image is first looked up in the image loader's disk cache under its URL,
				// then turned upright if needed and shown from that file.
				imageFile = app.journalism.util.JournalUtils.getCachedFile(imageFileUrl, imageLoader.getDiskCache());
				ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "imageFile", "cache imagefile: " + imageFile);
				if (imageFile != null) {
					try {
						imageFile = fixOrientation(imageFile);

						imageLoader.displayImage(com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath()), imageView);
					} catch (IOException e) {
						// If orientation handling fails on the cached copy, that cache entry is
						// deleted and the image is loaded from its own path instead.
						app.journalism.util.JournalUtils.deleteCachedFile(imageFileUrl, imageLoader.getDiskCache());
						redownload = true;
						e.printStackTrace();
					}

				} else {
					redownload = true;
				}
				if (redownload) {
					ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "imageFile", "inside null | " + imageFileUrl);
					try {
						File fileObj = new File(imageFileUrl.replace("file:///", ""));
						File absoluteFile = fileObj.getAbsoluteFile();
						absoluteFile = fixOrientation(absoluteFile);
						imageFileUrl = "file://" + absoluteFile.toString();
						ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "imageFile", "after | " + absoluteFile + " | " + fileObj + " | " + fileObj.getAbsoluteFile() + " | " + imageFileUrl);

					} catch (IOException e) {
						e.printStackTrace();
					}
					imageLoader.displayImage(imageFileUrl, imageView, new ImageLoadListener(this));
				}
			}
		}

		/**
		 * Follows the same remote or local decision as bindImage, but also sends the MIME type and
		 * does not register the holder in holderByMessageId.
		 */
		public void bindVideo(final Message message, final int download, final String convid) {

			String imageFileUrl;
			if (message.getBody() != null && !message.getBody().equals("")) {
				imageFileUrl = message.getBody();
			}else{
				imageFileUrl = message.getSender();
			}

			final String thumbUrl = imageFileUrl.replace("file://","");
			File thumbFile = new File(thumbUrl);
			if (imageFileUrl.indexOf("file://") < 0) {

				if (ChatUtils.isChatDownloadEnabled() && (onlyWifi && (wifiManager.isWifiEnabled() || download==1) || !onlyWifi)) {

					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
					downloadLayout.setVisibility(View.GONE);
					imageView.setVisibility(View.INVISIBLE);

					if (!pendingDownloads.contains(imageFileUrl)) {
						pendingDownloads.add(imageFileUrl);
						attachReceiver = new ChatAttachReceiver(new Handler());
						attachReceiver.setListener(this);

						Intent intent = new Intent(context, ChatAttachService.class);
						intent.setAction("conv_image_attach");
						intent.putExtra("url", imageFileUrl);
						intent.putExtra("receiverTag", attachReceiver);
						intent.putExtra("filename", message.recipient);
						intent.putExtra("mimetype", message.subject);
						intent.putExtra("keepAlive", fragment instanceof starredFragment?message.getLabel():"");
						intent.putExtra("cid", convid);
						intent.putExtra("msgid", message.getTitle());

						context.startService(intent);
					}
				} else {
					if (!pendingDownloads.contains(imageFileUrl)) {
						imageView.setImageResource(R.drawable.film);
						downloadLayout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				imageView.setVisibility(View.VISIBLE);
				videoPlayIcon.setVisibility(View.VISIBLE);
				final String thumbUrl1 = imageFileUrl.replace("file://","");
				Bitmap thumb = null;
				File thum = new File(thumbUrl1 + ".thumbnail");
				if (thum.exists()) {
					thumb = BitmapFactory.decodeFile(thum.getAbsolutePath());
					ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "tag_extra_video: ", "inside file exists");
				} else {
					thumb = ThumbnailUtils.createVideoThumbnail(thumbUrl1, MediaStore.Images.Thumbnails.MINI_KIND);
					ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "tag_extra_video: ", "outside file exists");
					// If ThumbnailUtils returns null, compress throws NullPointerException, which
					// is caught here, so no file is written and the image view gets a null bitmap.
					try {
						OutputStream fOut = new FileOutputStream(thum);
						thumb.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();

					}
				}
				try {
					imageView.setImageBitmap(thumb);
					indefProgress.setVisibility(View.GONE);
					videoPlayIcon.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onClick(View v) {
			Message user = null;
			int vid = v.getId();
			View parent = v;
			// Climbs from the tapped view until it reaches chatLinear, so every view wired to this
			// listener must be inside that layout. The message is read from the tag
			// onBindViewHolder set there.
			do {
				parent = (View) parent.getParent();
			} while (parent.getId() != R.id.chatLinear);

			user = (Message) parent.getTag(R.id.TAG_MESSAGE);
			switch (v.getId()) {

				case R.id.download_layout:
					// Binds again with download 1, which skips the Wi-Fi requirement. The
					// message's date field is sent as the conversation id.
					if(ChatUtils.isChatDownloadEnabled()) {
						if (user != null) {
							switch (user.getType()) {
								case 4:
									bindImage(user, 1, user.getDate());
									break;
								case 5:
									bindVideo(user, 1, user.getDate());
									break;
								case 6:
									bindAudio(user, 1, user.getDate());
									break;
								case 3:
									bindDocument(user, 1, user.getDate());
									break;
							}
						}
					} else{
						ChatUtils.showDialog(context, context.getString(R.string.msg_file_dwld_restriction) , false, "Ok", null, null, null);
					}
					break;
				case R.id.retry_layout:
					// Retrying goes through ChatMessageHandler only if uploads are allowed;
					// otherwise a restriction dialog is shown.
					if(ChatUtils.isChatUploadEnabled()) {
						((ChatMessageHandler) listener).retryMessage(user);
					} else{
						ChatUtils.showDialog(context, context.getString(R.string.msg_file_upload_restriction), false, "Ok", null, null, null);
					}
					break;
				case R.id.image_play:
					// Swaps play for stop right away, then lets the handler start playback with
					// this row's seek bar.
					SeekBar seekBar = (SeekBar)v.getTag(R.id.TAG_SEEKBAR);
					v.setVisibility(View.GONE);
					stopButton.setVisibility(View.VISIBLE);
					((ChatMessageHandler) listener).playAudio(user,seekBar);
					break;
				case R.id.image_stop: {
					// Stops and resets the fragment's shared player and drops its seek bar. It
					// then sets offset and position to 0 on every message so no row restores a
					// playing state when bound, and refreshes all rows.
					SeekBar seekBar1 = (SeekBar)v.getTag(R.id.TAG_SEEKBAR);
					v.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
					ChatMessageHandler handler = (ChatMessageHandler) listener;
					handler.fragment.mediaPlayer.stop();
					handler.fragment.mediaPlayer.reset();
					ChatFragment chatFragment = handler.fragment;
					chatFragment.seekBar = null;
					// Reset the playback state of every message
					for (Message message : chatFragment.messages) {
						message.setOffset(0);
						message.setPosition(0);
					}
					handler.fragment.messageAdapter.notifyDataSetChanged();
					break;
				}
				case R.id.visuliser:
				case R.id.ll_doc_section: {
					// Taps are ignored while the selection action mode is active. A ".vcf" file
					// opens as a contact, and anything else opens from its local path in body.
					ChatMessageHandler handler = (ChatMessageHandler) listener;
					getAdapterPosition();
					if (handler.fragment.actionMode != null) {
						break;
					}
					if (user.getRecipient().endsWith(".vcf")) {
						handler.fragment.openVcfContact(user);
						break;
					}
					// A received attachment counts as seen from its first opening (media removal).
					if (user.getStatus() != 1) {
						handler.fragment.markLastSeen(user.getTitle());
					}
					handler.fragment.openAttachment(user.getBody());
					break;
				}
				// Image and video taps pass the view, the message and the current adapter position
				// to the handler.
				case com.google.android.material.R.id.image:
					((ChatMessageHandler) listener).onImageClick(v, user, getAdapterPosition());
					break;
				case R.id.videoImage:
					((ChatMessageHandler) listener).onImageClick(v, user, getAdapterPosition());
					break;
				case com.google.android.material.R.id.message: {
					// Outside action mode this does nothing. Inside it, the row's selection flag
					// is inverted through the fragment.
					int adapterPosition = getAdapterPosition();
					ChatFragment chatFragment = ((ChatMessageHandler) listener).fragment;
					// Toggles the selection only while the selection mode is active
					if (chatFragment.actionMode != null) {
						chatFragment.onSelectionChanged(adapterPosition, !chatFragment.messageAdapter.isSelected(adapterPosition));
					}
					break;
				}
			}

		}

		/**
		 * When a local path is present, MediaPlayer.create reads the clip length; the player is
		 * released straight after. Without a local path, the remote URL in sender is used.
		 */
		public void bindAudio(final Message message, final int download, final String convid) {

			String audioFileUrl;
			if (message.getBody() != null && !message.getBody().equals("")) {
				audioFileUrl = message.getBody();
				final String thumbUrl = audioFileUrl.replace("file://","");
				File thumbFile = new File(thumbUrl);
				MediaPlayer player = MediaPlayer.create(context, Uri.parse(audioFileUrl));
				if( thumbFile.exists() && player != null) {
					ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "setaudio", audioFileUrl + " | "
							+ thumbFile.exists() + " | ");
					int duration = player.getDuration();

					// Splits milliseconds into h:m:s. 3,725,000 ms gives 1 h, 125,000 % → 2 min, 5
					// s, shown as "01:02:05". 95,000 ms has no hours and shows "01:35".
					int hours = duration / (1000 * 60 * 60);
					int minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
					int seconds = (duration % (1000 * 60)) / 1000;
					String timeInd;
					if (hours > 0) {
						timeInd = String.format("%02d:%02d:%02d", hours, minutes, seconds);
					} else {
						timeInd = String.format("%02d:%02d", minutes, seconds);
					}
					durationView.setText(timeInd);
				}
				if (player != null) {
					player.release();
				}
			}else{
				audioFileUrl = message.getSender();
			}

			// Remote audio follows the same download rule as images and registers the holder by
			// message id. The play button stays hidden until the file is local.
			final String thumbUrl = audioFileUrl.replace("file://","");
			File thumbFile = new File(thumbUrl);
			if (audioFileUrl.indexOf("file://") < 0) {
				if (ChatUtils.isChatDownloadEnabled() && (onlyWifi && (wifiManager.isWifiEnabled() || download==1) || !onlyWifi)) {
					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
					downloadLayout.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
					if (!pendingDownloads.contains(audioFileUrl)) {
						ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "onReceiveResult", "fetchimageservice inside");
						pendingDownloads.add(audioFileUrl);
						attachReceiver = new ChatAttachReceiver(new Handler());
						attachReceiver.setListener(this);

						Intent intent = new Intent(context, ChatAttachService.class);
						intent.setAction("conv_image_attach");
						intent.putExtra("url", audioFileUrl);
						intent.putExtra("receiverTag", attachReceiver);
						intent.putExtra("filename", message.recipient);
						intent.putExtra("keepAlive", fragment instanceof starredFragment?message.getLabel():"");
						intent.putExtra("cid", convid);
						intent.putExtra("msgid", message.getTitle());
						holderByMessageId.put(message.getTitle(), new WeakReference<>(this));

						context.startService(intent);
					}
				} else {

					if (!pendingDownloads.contains(audioFileUrl)) {
						downloadLayout.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.GONE);

					}
				}
			}
		}

		public void bindDocument(final Message message, final Integer download, String convid) {

			String docName=null;
			docName=  message.getRecipient();
			// A name ending in ".vcf" (any case) is shown without its extension, so "card.vcf"
			// reads "card". Other names are shown whole, and a null name shows "Attachment".
			if (docName != null) {
				int posn = docName.lastIndexOf(".");
				if(-1 != posn) {
					String extension = docName.substring(posn + 1);
					if (extension.equalsIgnoreCase("vcf")) {
						this.docName.setText(docName.substring(0,posn));
					} else {
						this.docName.setText(docName);
					}
				}
				else{
					this.docName.setText(docName);

				}
			}
			else{
				this.docName.setText("Attachment");
			}


			String docUrl;
			if (message.getBody() != null && !message.getBody().equals("")) {
				docUrl = message.getBody();
			}else{
				docUrl = message.getSender();
			}

			// Only remote documents are handled here. For a local file the visibility set by
			// updateProgress during binding stands.
			if (!docUrl.contains("file://")) {
				if (ChatUtils.isChatDownloadEnabled() && (onlyWifi && (wifiManager.isWifiEnabled() || download==1) || !onlyWifi)) {

					imageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
					downloadLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.GONE);

					if (!pendingDownloads.contains(docUrl)) {
						pendingDownloads.add(docUrl);
						attachReceiver = new ChatAttachReceiver(new Handler());
						attachReceiver.setListener(this);

						Intent intent = new Intent(context, ChatAttachService.class);
						intent.setAction("conv_image_attach");
						intent.putExtra("url", docUrl);
						intent.putExtra("receiverTag", attachReceiver);
						intent.putExtra("filename", message.recipient);
						intent.putExtra("mimetype", message.subject);
						intent.putExtra("keepAlive", fragment instanceof starredFragment?message.getLabel():"");
						intent.putExtra("cid", convid);
						intent.putExtra("msgid", message.getTitle());
						context.startService(intent);
					}
				} else {
					// With downloads not allowed, every other panel is hidden so that only the
					// download button is left, unless a request for this URL is already pending.
					if (!pendingDownloads.contains(docUrl)) {
						imageView.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						progressText.setVisibility(View.GONE);
						indefProgress.setVisibility(View.GONE);
						retryLayout.setVisibility(View.GONE);
						downloadLayout.setVisibility(View.VISIBLE);
					}
				}


			}
		}


		/**
		 * Fills the quoted-message panel from a Message built the same way as in onBindViewHolder.
		 * displayName holds the sender address and threadId the display name.
		 */
		public final void bindReplyLayout(final RelativeLayout replyLayout, final Message message){
			replyLayout.setVisibility(View.VISIBLE);

			TextView username = (TextView) replyLayout.findViewById(R.id.msg_reply_username);

			// The quote is labelled "You" when the sender matches the stored "email" preference,
			// compared without case, with "DefaultUser" used when none is stored.
			if (message.getDisplayName() != null && message.getDisplayName().equalsIgnoreCase(RediffApplication.appHelper.getString("email", "DefaultUser"))) {
				username.setText("You");
			} else {
				username.setText(message.getThreadId());
			}

			EmojiTextView  messageText = (EmojiTextView ) replyLayout.findViewById(R.id.msg_reply_message);

			// priority 0 is a text quote. Email-like text is linkified, text with an anchor tag is
			// rendered as HTML, and a link preview URL, when present, replaces the text shown.
			if(message.getPriority() == 0) {
				String msg = message.getMessageId();
				if (!msg.isEmpty() && ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", msg)) {
					msg = ChatUtils.linkifyEmails(context, msg);
				}

				int emojiTextSize = R.dimen.emoji_size_default;
				messageText.setEmojiSizeRes(emojiTextSize, false);


					if (msg.contains("<a")) {
						messageText.setText(Html.fromHtml(msg));
						Html.fromHtml(msg);
					} else {
						messageText.setText(msg);
					}
					if (message.getAttachmentUrl() != null && !"".equalsIgnoreCase(message.getAttachmentUrl().trim())) {

						try {

							msg = message.getAttachmentUrl().trim();
							messageText.setText(msg);

						} catch (Exception e) {
							ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "MsgListAdap", "populateView: " + e.getMessage());
						}
					}
			}
			else{
				// Attachment quotes are labelled from the MIME type in this order: image, video
				// (or "Audio" for the "audio3gp" marker), audio, vCard name without extension, and
				// otherwise the file name. Without a name, the last segment of body is used, so
				// ".../report.pdf" becomes "report.pdf".
				String att_type=  message.getSubject();
				String att_name=  message.getRecipient();
				if (att_type.contains("image")) {
					messageText.setText("Photo");
				} else if (att_type.contains("video")) {
					messageText.setText("Video");
					if("audio3gp".equalsIgnoreCase(message.getMessageId())) {
						messageText.setText("Audio");
					}
				} else if (att_type.contains("audio")) {
					messageText.setText("Audio");


				}
				else if(att_type.contains("text/x-vcard")){
					String msg;
					if(att_name != null) {
						if(-1 != att_name.lastIndexOf(".")){
							msg = att_name.substring(0, att_name.lastIndexOf("."));
							messageText.setText(msg);
						}
						else{
							msg = att_name.trim();
							messageText.setText(msg);
						}
					}
					else{
						String fileUrl =  message.getBody();
						if(fileUrl != null) {
							if(-1 != fileUrl.lastIndexOf(".")){
								msg= fileUrl.substring(fileUrl.lastIndexOf("/") + 1,fileUrl.lastIndexOf("."));
								messageText.setText(msg.trim());
							}
							else{
								msg= fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
								messageText.setText(msg.trim());
							}
						}
					}

				}
				else{
					if(att_name != null) {
						messageText.setText(att_name.trim());
					}
					else{
						String fileUrl =  message.getBody();
						if(fileUrl != null) {
							messageText.setText(fileUrl.substring(fileUrl.lastIndexOf("/") + 1).trim());
						}
					}
				}
			}

			ImageView replyType = (ImageView) replyLayout.findViewById(R.id.msg_reply_icon);

			// The icon follows the same MIME order as the label, so a voice note stored as video
			// gets the microphone icon.
			if (message.getPriority()==1) {

				replyType.setVisibility(View.VISIBLE);
				String att_type=  message.getSubject();
				String msgid = message.getMessageId();

				if (att_type.contains("image")) {
					replyType.setImageResource(R.drawable.ic_photo_camera_black_18dp);
				} else if (att_type.contains("video")) {

					replyType.setImageResource(R.drawable.ic_videocam_black_18dp);
					if("audio3gp".equalsIgnoreCase(msgid)) {
						replyType.setImageResource(R.drawable.ic_mic_black_18dp);
					}
				} else if (att_type.contains("audio")) {
					replyType.setImageResource(R.drawable.ic_mic_black_18dp);


				}else if(att_type.contains("text/x-vcard")){
					replyType.setImageResource(R.drawable.ic_person_circle_black_24dp);
				}
				else{
					replyType.setImageResource(R.drawable.ic_file_black_18dp);
				}

			} else {
				replyType.setVisibility(View.GONE);
			}

			ImageView thumbnail = (ImageView) replyLayout.findViewById(R.id.msg_reply_thumbnail);

			if (message.getPriority()==1) {

				String att_type=  message.getSubject();

				// The thumbnail shows only for images, or for videos that are not the "audio3gp"
				// voice-note marker. A video thumbnail is read from "<path>.thumbnail" or
				// generated here without being saved.
				if (!att_type.contains("image") && (!att_type.contains("video") || "audio3gp".equalsIgnoreCase(message.getMessageId()))) {
					thumbnail.setVisibility(View.GONE);
				} else {
					thumbnail.setVisibility(View.VISIBLE);
					if (message.getBody() != null && !message.getBody().equals("")) {
						final String thumbUrl;
						if (att_type.contains("image")) {
							thumbUrl = message.getBody();
							imageLoader.displayImage(thumbUrl, thumbnail);

						} else {
							thumbUrl = message.getBody().replace("file://","");
							Bitmap thumbnailBitmap;
							File thum = new File(thumbUrl + ".thumbnail");

							if (thum.exists()) {
								thumbnailBitmap = BitmapFactory.decodeFile(thum.getAbsolutePath());
							} else {
								thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(thumbUrl, MediaStore.Images.Thumbnails.MINI_KIND);
							}

							thumbnail.setImageBitmap(thumbnailBitmap);
						}
					} else {
						thumbnail.setImageResource(R.drawable.ree);
					}

				}
			}
			else {
				// A text quote with a link preview shows the preview image through
				// ChatUtils.loadProfileImage; otherwise the thumbnail is hidden.
				if (message.getAttachmentUrl() != null && !"".equalsIgnoreCase(message.getAttachmentUrl().trim())) {
					thumbnail.setVisibility(View.VISIBLE);
					ChatUtils.loadProfileImage(context, thumbnail, message.getAttachmentName());
				} else {
					thumbnail.setImageResource(R.drawable.ree);
					thumbnail.setVisibility(View.GONE);
				}
			}
			// Tapping the quote asks the handler to scroll to the quoted message's id.
			replyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ChatMessageHandler) listener).scrollToMessage(message.getTitle()) ;

				}
			});
		}





		@Override
		public void onResult(int resultCode, Bundle resultData) {
			// A "file" value means the transfer finished, and it replaces the message body.
			// Without one, "progress" is stored as the retry count that binding reads as a
			// percentage.
			final String msgid =  resultData.getString("msgid");
			final String filePath = resultData.getString("file");
			String fileUrl = "";
			int progress = 0;
			if (filePath != null) {
				fileUrl = resultData.getString("file");
			} else {
				progress = resultData.getInt("progress");
			}
			final int progressVal = progress;
			int i = 0;
			// i counts every row, including skipped ones, so it stays equal to the adapter
			// position. The first row below type 7 whose title equals msgid is updated and
			// rebound; if none matches, nothing changes.
			for( Message m: messages ){
				if (m.type >= 7 || !m.getTitle().equals(msgid)) {
					i++;
					continue;
				}
				final String fileUrFinal = fileUrl;
				if( ! fileUrFinal.equals("") ) {
					m.setBody(fileUrFinal);

					notifyItemChanged(i);
				} else {
					m.setRetryCount(progressVal);
					notifyItemChanged(i);
				}

				break;
			}



		}

		public void updateProgress(int progress, int messageType){

			// Hides all transfer controls first, then shows the bar only for values 2 to 99. For
			// example, 50 shows "50 %" and hides the video play icon, the audio play button or the
			// document icon. Values 0, 1 and 100 restore those controls. Because it uses
			// progressBar, it can only be called for types 3 to 6.
			progressBar.setProgress(progress);
			progressText.setText(progress+" %");
			retryLayout.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			if(progress > 1 && progress < 100){
				retryLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				if(messageType == 5) {
					videoPlayIcon.setVisibility(View.GONE);
				}
				else if(messageType == 6){
					imageLayout.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
				}
				else if(messageType == 3){
					imageView.setVisibility(View.GONE);
				}
			}
			else{
				if(messageType == 5) {
					videoPlayIcon.setVisibility(View.VISIBLE);
				}
				else if(messageType == 6){
					imageLayout.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.VISIBLE);

				}
				else if(messageType == 3){
					imageView.setVisibility(View.VISIBLE);
				}
			}

		}
	}


	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutType) {

		View v = null;
		switch (layoutType) {
			case 4:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_image, viewGroup,false);
				break;
			case 6:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_audio, viewGroup,false);
				break;
			case 5:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_video, viewGroup,false);
				break;
			case 3:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_doc, viewGroup,false);
				break;
			case 7:
			case 8:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_unread, viewGroup,false);
				break;
			default:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_message, viewGroup,false);
				break;

		}
		MessageViewHolder viewHolder = new MessageViewHolder(v,layoutType);
		return viewHolder;
	}



	/**
	 * Tag passed to ChatUtils logging calls in this adapter.
	 */
	private final String SOURCE = "a.k.a.a.c.k0";

	public class LinkSpan extends ClickableSpan {

		public String url;
		public LinkSpan(String url, Context context) {
			this.url = url;

			this.url = this.url.replace("\\", "");
			this.url = this.url.replace("\"", "");

		}

		@Override
		public void onClick(View widget) {

			ChatUtils.logByLevel( ChatUtils.LogLevel.DEBUG, "click","customtextclick: "+String.valueOf(pinnedMessages.size()));


			// Opens the URL only when no messages are pinned and the debug flag is off; otherwise
			// the tap only writes a log entry.
			if(pinnedMessages.size() <= 0 && !AppConstants.debugFlag){
				openUrl(url);
			}
		}
	}

	/**
	 * Swaps in new empty maps instead of clearing the old ones, so code still holding the old map
	 * objects keeps their contents. Every row is then bound again.
	 */
	public void clearSelection() {
		selectedPositions = new HashMap<>();
		pinnedMessages = new HashMap<>();
		notifyDataSetChanged();
	}

	/**
	 * Returns the first position whose title matches without regard to case, or -1 when none does.
	 * A null messageId throws NullPointerException.
	 */
	public int findPositionByMessageId(String messageId) {

		for( int i = 0; i < messages.size(); i++){
			if( messageId.equalsIgnoreCase(messages.get(i).getTitle()))
				return i;
		}

		return -1;
	}


	/**
	 * Callbacks for row interactions. The adapter also casts the listener to ChatMessageHandler to
	 * reach its fragment and startProgressUpdates, which this interface does not declare.
	 */
	public interface OnMessageActionListener {
		void onImageClick(View view, Message message, int position);

		void playAudio(Message message, SeekBar seekbar);

		void retryMessage(Message message);

		void scrollToMessage(String messageId);
	}


}
