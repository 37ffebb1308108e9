/*
 * Feeds a RecyclerView that shows the delivery details of one chat message. The message appears as
 * a right-aligned bubble, followed by heading, contact-detail, remaining-count, divider and
 * read/delivered rows taken from the InfoItem list. The constructor loads the message once from
 * the chat content provider. onCreateViewHolder and the inner ChatViewHolder both branch on the
 * message's type, so each inflated layout and the view ids looked up in it stay paired.
 * onBindViewHolder dispatches on each row's InfoType ordinal; the bubble branch hands media to the
 * bind helpers and draws a quoted reply it fetches from the database. Times pass through
 * formatTime, and tapping an avatar opens a profile popup.
 */
package app.ui.adapter;

import app.chat.ui.ProfileDetailFragment;
import app.chat.message.Conversation;
import app.chat.message.InfoItem;
import app.chat.message.InfoType;
import app.chat.message2.ChatUtils;
import app.chat.message2.LinkSpan;
import app.image.cache.ConversationHelper;
import app.database.DatabaseManager;

import android.app.Activity;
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
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import com.jallenor.androidlib.RediffApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Row kinds are keyed by InfoType ordinal: 0 message bubble, 1 heading, 2 contact detail, 3
 * remaining count, 4 divider, 5 read and delivered times. Any other ordinal gets no holder and no
 * binding.
 */
public class MessageInfoListAdapter
    extends ListBaseAdapter<InfoItem, RecyclerView.ViewHolder> {
  /**
   * Assigned from outside the adapter and passed to linkifyMentions, so taps on mentions in a text
   * bubble report through it.
   */
  public LinkSpan.LinkClickListener actionHelper;
  /**
   * The row list used for view type, binding and item count; the same list is handed to the base
   * adapter's constructor.
   */
  public List<InfoItem> items3 = null;
  public Context context = null;
  /**
   * The message being described, built once in the constructor and shown by every type-0 row. It
   * stays null when the query returns no cursor.
   */
  public Message message = null;
  public LayoutInflater inflater;
  /**
   * Shared ImageLoader instance. bindImageMessage reads its disk cache and displays through it,
   * and bindReplyLayout uses it for image reply thumbnails.
   */
  public com.nostra13.universalimageloader.core.ImageLoader imageLoader;

  /**
   * Reads the stored row for messageId through the content resolver on the calling thread, so
   * construction performs a database query before the list can show.
   */
  public MessageInfoListAdapter(
      @NonNull Context context,
      @NonNull List<InfoItem> items,
      String messageId,
      ConversationHelper convDetailActivity) {
    super(items);
    Message message = null;
    this.items3 = items;

    inflater = LayoutInflater.from(context);
    this.context = context;

    // messageId is bound as the argument of messageid=?. The null projection returns every column,
    // and each column is then looked up by name.
    Cursor cursor =
        this.context.getContentResolver().query(
            ChatMessageProvider.contentUri,
            null, "messageid=?", new String[]{messageId}, null);

    // Without a cursor, the local message stays null and so does the field set below.
    if (cursor != null) {
      // Values are read straight after moveToFirst, so messageId is expected to match a stored
      // row.
      cursor.moveToFirst();
      String sender = cursor.getString(cursor.getColumnIndex("sender"));
      String displayName =
          cursor.getString(
              cursor.getColumnIndex("senderName"));
      String mtext =
          cursor.getString(cursor.getColumnIndex("mtext"));
      String convid =
          cursor.getString(cursor.getColumnIndex("convid"));
      // The attachment column is read as priority. A value of 1 marks an attachment and drives the
      // type choice below; bindReplyLayout treats 0 as a plain text message.
      Integer priority =
          cursor.getInt(
              cursor.getColumnIndex("attachment"));
      String messageId1 =
          cursor.getString(
              cursor.getColumnIndex("messageid"));
      String recipient =
          cursor.getString(
              cursor.getColumnIndex("attachment_name"));
      String subject =
          cursor.getString(
              cursor.getColumnIndex("attachment_type"));
      String attachmentPath =
          cursor.getString(
              cursor.getColumnIndex("attachment_path"));
      String localAttachmentPath =
          cursor.getString(
              cursor.getColumnIndex("local_attachment_path"));
      String sendStatus =
          cursor.getString(cursor.getColumnIndex("send_status"));
      String pinned =
          cursor.getString(
              cursor.getColumnIndex("received_status"));
      String archived =
          cursor.getString(
              cursor.getColumnIndex("read_status"));
      int rank =
          cursor.getInt(
              cursor.getColumnIndex("retry_count"));
      String visible =
          cursor.getString(
              cursor.getColumnIndex("visible"));
      String attachmentDeleted =
          cursor.getString(
              cursor.getColumnIndex("attachment_deleted"));
      String note =
          cursor.getString(
              cursor.getColumnIndex("replymsgid"));
      int count = cursor.getInt(cursor.getColumnIndex("starred"));

      String url =
          cursor.getString(
              cursor.getColumnIndex("url"));

      String urlTitle =
          cursor.getString(cursor.getColumnIndex("url_title"));
      String urlImage =
          cursor.getString(cursor.getColumnIndex("url_image"));
      long timestamp =
          cursor.getLong(cursor.getColumnIndex("time"));

      // type starts at 0 for text. With attachment 1, the first match on attachment_type wins, in
      // this order: image 4, video 5, audio 6, info 8, url -1, anything else 3. For example,
      // "video/mp4" gives 5, and a value containing both video and audio also gives 5.
      int type = 0;

      if (priority == 1) {
        if (subject.contains("image")) {
          type = 4;
        } else if (subject.contains("video")) {
          type = 5;
        } else if (subject.contains("audio")) {
          type = 6;
        } else if (subject.contains("info")) {
          type = 8;
        } else if (subject.contains("url")) {
          type = -1;
        } else {
          type = 3;
        }
      }
      // A video-typed attachment whose mtext is exactly audio3gp becomes audio, so it gets the
      // audio layout and binding. mtext must be non-null whenever type is 5.
      if (type == 5 && mtext.equals("audio3gp")) {
        type = 6;
      }

      // send_status Y sets read and NA sets hidden. Any other value leaves both false, which the
      // bubble code treats as still pending. send_status must be non-null for the equals call.
      boolean read = false;
      boolean hidden = false;
      if (sendStatus.equals("Y")) {
        read = true;
      } else if (sendStatus.equals("NA")) {
        hidden = true;
      }
      // Every column has already been copied into a local, so the cursor can be closed before the
      // Message is built.
      cursor.close();
      // Builder fields do not follow the column names. senderName goes to threadId, convid to
      // date, mtext to messageId, attachment_name to recipient, attachment_type to subject,
      // messageid to title, attachment_path to sender, local_attachment_path to body,
      // received_status to pinned, read_status to archived, retry_count to rank, starred to count,
      // replymsgid to note, url_title to attachmentType and url_image to attachmentName. The bind
      // code depends on this mapping through the getters.
      Message.MessageBuilder builder = new Message.MessageBuilder(type);
      builder.threadId = displayName;
      builder.date = convid;
      builder.messageId = mtext;
      // status is 1 here, while loadMessage builds reply messages with status 0.
      builder.status = 1;
      builder.priority = priority;
      builder.recipient = recipient;
      builder.subject = subject;
      builder.title = messageId1;
      builder.sender = attachmentPath;
      builder.body = localAttachmentPath;
      builder.timestampSeconds = timestamp;
      builder.offset = 0;
      builder.rank = rank;
      builder.read = read;
      builder.hidden = hidden;
      builder.pinned = pinned;
      builder.archived = archived;
      builder.visible = visible;
      builder.displayName = sender;
      builder.count = count;
      builder.note = note;
      builder.attachmentUrl = url;
      builder.attachmentType = urlTitle;
      builder.attachmentName = urlImage;
      message = builder.build();
    }
    this.message = message;
    // Taken once per adapter, after the message is built.
    imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
  }

  @Override
  public int getItemViewType(int position) {
    // The view type is the InfoType ordinal, so onCreateViewHolder and onBindViewHolder can switch
    // on the same numbers.
    return items3.get(position).type.ordinal();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Indexing values() and taking ordinal() returns viewType itself, so the switch compares raw
    // ordinals. A viewType outside the enum's range throws ArrayIndexOutOfBoundsException here.
    int type2 = InfoType.values()[viewType].ordinal();
    RecyclerView.ViewHolder holder = null;
    switch (type2) {
      case 1:
        {
          View view = inflater.inflate(R.layout.message_detail_heading, parent, false);
          holder = new HeadingViewHolder(view);
          break;
        }
      case 2:
        {
          View view = inflater.inflate(R.layout.message_detail_item, parent, false);
          holder = new DetailViewHolder(view);
          break;
        }
      case 3:
        {
          View view = inflater.inflate(R.layout.message_detail_remaining, parent, false);
          holder = new RemainingViewHolder(view);
          break;
        }
      case 4:
        {
          View view = inflater.inflate(R.layout.message_detail_divider, parent, false);
          holder = new DividerViewHolder(view);
          break;
        }
      case 5:
        {
          View view = inflater.inflate(R.layout.message_detail_heading_1_1, parent, false);
          holder = new ReadStatusViewHolder(view);
          break;
        }
      case 0:
        {
          // the message itself, shown as a sent chat bubble
          View v = null;

          // Types 3, 4, 5 and 6 have a bubble layout of their own; 0 and any other type, such as
          // 8 or -1, take the text layout.
          int type = message.getType();
          switch (type) {
            case 4:
              v = inflater.inflate(R.layout.chat_item_image, parent, false);
              break;
            case 5:
              v = inflater.inflate(R.layout.chat_item_video, parent, false);
              break;
            case 6:
              v = inflater.inflate(R.layout.chat_item_audio, parent, false);
              break;
            case 3:
              v = inflater.inflate(R.layout.chat_item_doc, parent, false);
              break;
            case 0:
            default:
              v = inflater.inflate(R.layout.chat_item_message, parent, false);
              break;
          }

          // Width fills the parent and height wraps the bubble. ALIGN_PARENT_RIGHT places the
          // bubble on the right, as a sent message.
          final RelativeLayout.LayoutParams layoutParams =
              new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

          // setMargins takes pixels, so the 10 and 40 gaps change visual size with screen density.
          layoutParams.setMargins(10, 40, 10, 40);

          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

          v.setLayoutParams(layoutParams);
          // ChatViewHolder reads the same message type in its constructor to choose view ids,
          // which keeps them in step with the layout inflated above.
          ChatViewHolder vh = new ChatViewHolder(v);
          // The flipped blue bubble and right gravity style the row as the user's own message.
          vh.chatContainer.setBackgroundResource(R.drawable.bubble_blue_flip);
          vh.chatLayout.setGravity(Gravity.RIGHT);
          // The RecyclerView itself gets the chat background, set again each time a bubble holder
          // is created.
          parent.setBackgroundResource(R.drawable.chat_bg);
          holder = vh;

          break;
        }
      default:
        break;
    }

    // Stays null for ordinals outside 0 to 5.
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

    InfoItem item = items3.get(position);

    // The casts below rely on onCreateViewHolder having built the matching holder class for this
    // ordinal.
    int type = item.type.ordinal();
    switch (type) {
      case 1:
        {
          ((HeadingViewHolder) holder).headingText.setText(item.heading);
          // A heading containing Read gets the blue double check; every other heading gets the
          // black one. The match is case-sensitive.
          if (item.heading.contains("Read")) {
            ((HeadingViewHolder) holder)
                .headingImage.setImageResource(R.drawable.ic_done_all_blue_24dp);
          } else {
            ((HeadingViewHolder) holder)
                .headingImage.setImageResource(R.drawable.ic_done_all_black_24dp);
          }

          break;
        }
      case 4:
        {
          // Divider rows carry no data to bind.
          break;
        }
      case 3:
        {
          ((RemainingViewHolder) holder).remainingText.setText(item.level + " remaining");
          break;
        }
      case 5:
        {
          // startTime is the read time. A value of 0 or less means unread, and the row shows a
          // dash.
          if (0 < item.startTime) {
            ((ReadStatusViewHolder) holder).readValueText.setText(formatTime(item.startTime));
          } else {
            ((ReadStatusViewHolder) holder).readValueText.setText("-");
          }

          // timestamp is shown as delivered only when it is set and is either not later than the
          // read time or there is no read time. Otherwise the read time stands in, or a dash if
          // that is unset too. Example: timestamp 120 and startTime 100 show 100; timestamp 80 and
          // startTime 100 show 80; both 0 show a dash.
          if (0 < item.timestamp
              && (item.timestamp <= item.startTime || 0 == item.startTime)) {
            ((ReadStatusViewHolder) holder)
                .deliveredValueText.setText(formatTime(item.timestamp));
          } else {
            if (0 < item.startTime) {
              ((ReadStatusViewHolder) holder)
                  .deliveredValueText.setText(formatTime(item.startTime));
            } else {
              ((ReadStatusViewHolder) holder).deliveredValueText.setText("-");
            }
          }

          break;
        }
      case 2:
        {
          String senderNamee = null;

          try {
            // heading is the key passed to getContactName. Any exception is logged and the name
            // falls back below.
            senderNamee = JournalismApplication.getContactName(context, item.heading);
          } catch (Exception e) {

            ChatUtils.logByLevel(
                ChatUtils.LogLevel.ERROR, "MsgInfoListAdapter", "onBind: " + e.getMessage());

          }

          final String senderName;
          // A null or empty contact name falls back to the raw heading.
          if ((senderNamee == null) || ("".equalsIgnoreCase(senderNamee))) {
            senderName = item.heading;
          } else {
            senderName = senderNamee;
          }

          DetailViewHolder uHolder = ((DetailViewHolder) holder);
          uHolder.usernameText.setText(senderName);
          // item.text is the profile id used to build a 100X100 avatar URL. ic_new_person serves
          // as both placeholder and error image.
          String photoUrl = app.journalism.util.JournalUtils.buildProfilePictureUrl(item.text, "100X100");

          ChatUtils.loadImageWithGlide(
              context.getApplicationContext(),
              uHolder.avatarImage,
              photoUrl,
              R.drawable.ic_new_person,
              R.drawable.ic_new_person);
          // Tapping the avatar opens the profile popup for this row's item.
          uHolder.avatarImage.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  showSenderInfo(item, v);
                }
              });
          // Collapsed, the row shows the read time inside readLabel itself.
          uHolder.readLabel.setText(formatTime(item.startTime));

          // Taps do nothing unless item.expanded is set. The open/closed state is stored as a tag
          // on the tapped view, keyed by its own id, so it outlives rebinding of a recycled view.
          uHolder.detailsLayout.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (item.expanded) {
                    try {
                      // A null tag counts as open. On a freshly bound row, the first tap runs the
                      // collapse branch and stores false; the next tap expands.
                      Boolean visible = (Boolean) v.getTag(v.getId());
                      if ((visible == null) || visible) {
                        ((DetailViewHolder) holder).readLabel.setText(formatTime(item.startTime));
                        ((DetailViewHolder) holder).readTimeText.setVisibility(View.GONE);
                        ((DetailViewHolder) holder).deleteLabel.setVisibility(View.GONE);
                        ((DetailViewHolder) holder).deleteTimeText.setVisibility(View.GONE);
                        // Stores closed, so the next tap takes the expand branch.
                        v.setTag(v.getId(), false);
                      } else {
                        ((DetailViewHolder) holder).readLabel.setText("Read Time");
                        ((DetailViewHolder) holder)
                            .readTimeText.setText(formatTime(item.startTime));
                        ((DetailViewHolder) holder).readTimeText.setVisibility(View.VISIBLE);

                        ((DetailViewHolder) holder).deleteLabel.setVisibility(View.VISIBLE);

                        ((DetailViewHolder) holder).deleteLabel.setText("Delivered Time");
                        // Applies the same delivered-time rule as the read-status row: timestamp
                        // is used only if it is not later than startTime or the message is unread.
                        if (0 < item.timestamp
                            && (item.timestamp <= item.startTime || 0 == item.startTime)) {
                          ((DetailViewHolder) holder)
                              .deleteTimeText.setText(formatTime(item.timestamp));
                        } else {
                          if (0 < item.startTime) {
                            ((DetailViewHolder) holder)
                                .deleteTimeText.setText(formatTime(item.startTime));
                          } else {
                            ((DetailViewHolder) holder).deleteTimeText.setText("-");
                          }
                        }
                        ((DetailViewHolder) holder).deleteTimeText.setVisibility(View.VISIBLE);
                        // Stores open, so the next tap collapses again.
                        v.setTag(v.getId(), true);
                      }
                    } catch (Exception ex) {
                      ChatUtils.logByLevel(
                          ChatUtils.LogLevel.ERROR,
                          "MsgInfoListAdapter",
                          "onBindView" + ex.getMessage());
                    }
                  }
                }
              });
          break;
        }
      case 0:
        {
          ChatViewHolder chatHolder = (ChatViewHolder) holder;
          // note holds the replymsgid column. When it is set, the quoted message is loaded from
          // the database on every bind and drawn only if a row is found.
          if (message.getNote() != null) {
            Message replyMessage = loadMessage(message.getNote());
            if (replyMessage != null) {
              bindReplyLayout(chatHolder.replyLayout, replyMessage);
            }
          }

          // Flags for messages from earlier days: abbreviated names, both date and time,
          // capitalised AM/PM, and no noon or midnight wording.
          final int DATE_FORMAT_OLD = DateUtils.FORMAT_ABBREV_ALL
              | DateUtils.FORMAT_NO_NOON_MIDNIGHT
              | DateUtils.FORMAT_CAP_AMPM
              | DateUtils.FORMAT_SHOW_DATE
              | DateUtils.FORMAT_SHOW_TIME;

          switch (message.getType()) {
            // Audio bubble.
            case 6:
              {
                int percentage = message.getOffset();
                int uploadProgress = message.getRetryCount();
                // The stop icon and seek position appear only when both position and offset are
                // positive; otherwise the play icon shows.
                if (message.getPosition() <= 0 || percentage <= 0) {
                  chatHolder.playIcon.setVisibility(View.VISIBLE);
                  chatHolder.stopIcon.setVisibility(View.GONE);
                } else {
                  chatHolder.playIcon.setVisibility(View.GONE);
                  chatHolder.stopIcon.setVisibility(View.VISIBLE);
                  chatHolder.seekBar.setProgress(percentage);
                }

                chatHolder.imageLayout.setVisibility(View.VISIBLE);
                chatHolder.retryLayout.setVisibility(View.GONE);
                chatHolder.downloadLayout.setVisibility(View.GONE);

                // Upload progress strictly between 1 and 100, that is 2 to 99, shows the
                // determinate bar and its text and hides play.
                if (uploadProgress > 1 && uploadProgress < 100) {
                  chatHolder.imageLayout.setVisibility(View.VISIBLE);
                  chatHolder.retryLayout.setVisibility(View.GONE);
                  chatHolder.playIcon.setVisibility(View.GONE);
                  chatHolder.progressBar.setVisibility(View.VISIBLE);
                  chatHolder.progressText.setVisibility(View.VISIBLE);
                }

                final boolean read = message.isRead();
                final boolean hidden = message.isHidden();
                int rank = message.getRank();
                String sent = message.getPinned();
                // Status icons follow a precedence. read_status Y (blue double check) beats
                // received_status Y (black double check), which beats send_status Y, which beats
                // send_status NA (failure text and cancel icon). read_status and received_status
                // must be non-null for the equals calls.
                if (message.getArchived().equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
                } else if (sent.equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                } else if (read) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_action_following);
                } else if (hidden) {
                  chatHolder.failureText.setVisibility(View.VISIBLE);
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_cancel_black_24dp);
                } else {
                  Log.d("progressC", "" + uploadProgress);
                  // While pending, progress below 1 or above 99 shows the indeterminate spinner in
                  // place of play; a value of exactly 1 shows neither spinner nor bar.
                  if (uploadProgress < 1 || uploadProgress > 99) {
                    chatHolder.indefProgress.setVisibility(View.VISIBLE);
                    chatHolder.playIcon.setVisibility(View.GONE);
                  }
                  // rank holds retry_count. A value of 1 swaps the media for the retry layout, any
                  // positive value hides the status icon, and 0 or less shows the pending radio
                  // drawable.
                  if (rank > 0) {
                    if (rank == 1) {
                      chatHolder.retryLayout.setVisibility(View.VISIBLE);
                      chatHolder.imageLayout.setVisibility(View.GONE);
                    }
                    chatHolder.sentStatusIcon.setVisibility(View.GONE);
                  } else {
                    chatHolder.sentStatusIcon.setImageResource(
                        androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
                  }
                }
                // Unlike the other bubble types, the audio bubble shows the senderName column as
                // its username instead of You.
                chatHolder.usernameView.setText(message.getThreadId());

                String reference = message.getMessageId();
                // Audio captions may be null or blank, in which case the caption is hidden. Text
                // containing an anchor tag is rendered as HTML.
                if (reference != null && !"".equalsIgnoreCase(reference.trim())) {
                  com.vanniktech.emoji.EmojiUtils.emojiInformation(reference);
                  chatHolder.messageText.setEmojiSizeRes(R.dimen.emoji_size_default, false);
                  if (reference.contains("<a")) {
                    chatHolder.messageText.setText(Html.fromHtml(reference));
                  } else {
                    chatHolder.messageText.setText(reference);
                    chatHolder.messageText.getText();
                  }
                  if ("".equalsIgnoreCase(reference.trim())) {
                    chatHolder.messageText.setVisibility(View.GONE);
                  } else {
                    chatHolder.messageText.setVisibility(View.VISIBLE);
                  }
                } else {
                  chatHolder.messageText.setVisibility(View.GONE);
                }
                bindAudioMessage(message, chatHolder);

                long now = new Date().getTime();
                long messageTime = message.getTimestamp();
                String dateString;
                // Same-day messages show only a short time; earlier ones use DATE_FORMAT_OLD.
                // getTimestamp is passed to DateUtils, which reads it as milliseconds.
                if (DateUtils.isToday(messageTime)) {
                  dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
                } else {
                  dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
                }
                if (dateString != null) {
                  try {
                    // URLDecoder turns any plus sign into a space and percent escapes into
                    // characters. UTF-8 is always supported, so the empty catch exists only
                    // because the checked exception must be handled.
                    dateString = URLDecoder.decode(dateString, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
                }
                chatHolder.timeText.setText(dateString);

                // count holds the starred column, and only a value of exactly 1 shows the star.
                if (message.getCount() == 1) {
                  chatHolder.starredIcon.setVisibility(View.VISIBLE);
                } else {
                  chatHolder.starredIcon.setVisibility(View.GONE);
                }
                break;
              }
            // Video bubble. The progress views are filled first, then hidden, and shown again only
            // while the upload is in progress.
            case 5:
              {
                int uploadProgress = message.getRetryCount();
                chatHolder.progressBar.setProgress(uploadProgress);
                chatHolder.progressText.setText(uploadProgress + " %");
                chatHolder.retryLayout.setVisibility(View.GONE);
                chatHolder.downloadLayout.setVisibility(View.GONE);
                chatHolder.progressBar.setVisibility(View.GONE);
                chatHolder.progressText.setVisibility(View.GONE);
                // Progress from 2 to 99 shows the bar and a percentage and hides the play overlay;
                // any other value shows the overlay. Example: 50 shows "50 %" with no play icon.
                if (uploadProgress > 1 && uploadProgress < 100) {
                  chatHolder.retryLayout.setVisibility(View.GONE);
                  chatHolder.progressBar.setVisibility(View.VISIBLE);
                  chatHolder.progressText.setVisibility(View.VISIBLE);
                  chatHolder.videoPlayIcon.setVisibility(View.GONE);
                } else {
                  chatHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                }

                final boolean read = message.isRead();
                final boolean hidden = message.isHidden();
                int rank = message.getRank();
                Log.d("vUpl", "adapter: " + uploadProgress + " | " + rank);
                String sent = message.getPinned();
                if (message.getArchived().equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
                } else if (sent.equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                } else if (read) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_action_following);
                } else if (hidden) {
                  chatHolder.failureText.setVisibility(View.VISIBLE);
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_cancel_black_24dp);
                } else {
                  // An upload above 99 that has no status yet shows the spinner and forces rank to
                  // 0. Retry and progress then stay hidden, and the pending drawable is set.
                  if (uploadProgress > 99) {
                    chatHolder.progressBar.setVisibility(View.GONE);
                    chatHolder.progressText.setVisibility(View.GONE);
                    chatHolder.indefProgress.setVisibility(View.VISIBLE);
                    chatHolder.videoPlayIcon.setVisibility(View.GONE);
                    rank = 0;
                  }
                  // rank 1 offers retry, rank 2 shows the determinate progress, and both hide the
                  // status icon.
                  if (rank > 0) {
                    if (rank == 1) {
                      chatHolder.retryLayout.setVisibility(View.VISIBLE);
                    } else if (rank == 2) {
                      chatHolder.progressBar.setVisibility(View.VISIBLE);
                      chatHolder.progressText.setVisibility(View.VISIBLE);
                    }
                    chatHolder.sentStatusIcon.setVisibility(View.GONE);
                  } else {
                    chatHolder.sentStatusIcon.setImageResource(
                        androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
                  }
                }
                chatHolder.usernameView.setText("You");

                String reference = message.getMessageId();
                com.vanniktech.emoji.EmojiUtils.emojiInformation(reference);
                chatHolder.messageText.setEmojiSizeRes(R.dimen.emoji_size_default, false);
                // Unlike the audio branch, mtext is used here without a null check, so it must be
                // non-null for video, image, document and text bubbles.
                if (reference.contains("<a")) {
                  chatHolder.messageText.setText(Html.fromHtml(reference));
                } else {
                  chatHolder.messageText.setText(reference);
                  chatHolder.messageText.getText();
                }
                if ("".equalsIgnoreCase(reference.trim())) {
                  chatHolder.messageText.setVisibility(View.GONE);
                } else {
                  chatHolder.messageText.setVisibility(View.VISIBLE);
                }
                bindVideoMessage(message, chatHolder);

                long now = new Date().getTime();
                long messageTime = message.getTimestamp();
                String dateString;
                if (DateUtils.isToday(messageTime)) {
                  dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
                } else {
                  dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
                }
                if (dateString != null) {
                  try {
                    dateString = URLDecoder.decode(dateString, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
                }
                chatHolder.timeText.setText(dateString);

                if (message.getCount() == 1) {
                  chatHolder.starredIcon.setVisibility(View.VISIBLE);
                } else {
                  chatHolder.starredIcon.setVisibility(View.GONE);
                }
                break;
              }
            // Image bubble. It follows the same progress and status rules as video but has no
            // spinner or play overlay.
            case 4:
              {
                int uploadProgress = message.getRetryCount();
                chatHolder.progressBar.setProgress(uploadProgress);
                chatHolder.progressText.setText(uploadProgress + " %");
                chatHolder.retryLayout.setVisibility(View.GONE);
                chatHolder.downloadLayout.setVisibility(View.GONE);
                chatHolder.progressBar.setVisibility(View.GONE);
                chatHolder.progressText.setVisibility(View.GONE);
                Log.d("messagelist", "progress: " + uploadProgress);
                if (uploadProgress > 1 && uploadProgress < 100) {
                  chatHolder.retryLayout.setVisibility(View.GONE);
                  chatHolder.progressBar.setVisibility(View.VISIBLE);
                  chatHolder.progressText.setVisibility(View.VISIBLE);
                }

                final boolean read = message.isRead();
                final boolean hidden = message.isHidden();
                int rank = message.getRank();
                String sent = message.getPinned();
                if (message.getArchived().equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
                } else if (sent.equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                } else if (read) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_action_following);
                } else if (hidden) {
                  chatHolder.failureText.setVisibility(View.VISIBLE);
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_cancel_black_24dp);
                } else {
                  // Above 99 the upload is treated as done: rank is cleared and the pending
                  // drawable is shown instead of retry or progress.
                  if (uploadProgress > 99) {
                    rank = 0;
                  }
                  if (rank > 0) {
                    if (rank == 1) {
                      chatHolder.retryLayout.setVisibility(View.VISIBLE);
                    } else if (rank == 2) {
                      chatHolder.progressBar.setVisibility(View.VISIBLE);
                      chatHolder.progressText.setVisibility(View.VISIBLE);
                    }
                    chatHolder.sentStatusIcon.setVisibility(View.GONE);
                  } else {
                    chatHolder.sentStatusIcon.setImageResource(
                        androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
                  }
                }
                chatHolder.usernameView.setText("You");

                String reference = message.getMessageId();
                com.vanniktech.emoji.EmojiUtils.emojiInformation(reference);
                chatHolder.messageText.setEmojiSizeRes(R.dimen.emoji_size_default, false);
                if (reference.contains("<a")) {
                  chatHolder.messageText.setText(Html.fromHtml(reference));
                } else {
                  chatHolder.messageText.setText(reference);
                  chatHolder.messageText.getText();
                }
                // LinkMovementMethod makes spans from Html.fromHtml clickable in the caption.
                chatHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                if ("".equalsIgnoreCase(reference.trim())) {
                  chatHolder.messageText.setVisibility(View.GONE);
                } else {
                  chatHolder.messageText.setVisibility(View.VISIBLE);
                }
                // Shows the picture from local storage or the loader cache. When only a remote
                // path exists, it shows a placeholder with the download layout instead.
                bindImageMessage(message, chatHolder);

                long now = new Date().getTime();
                long messageTime = message.getTimestamp();
                String dateString;
                if (DateUtils.isToday(messageTime)) {
                  dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
                } else {
                  dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
                }
                if (dateString != null) {
                  try {
                    dateString = URLDecoder.decode(dateString, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
                }
                chatHolder.timeText.setText(dateString);

                if (message.getCount() == 1) {
                  chatHolder.starredIcon.setVisibility(View.VISIBLE);
                } else {
                  chatHolder.starredIcon.setVisibility(View.GONE);
                }
                break;
              }
            // Document bubble.
            case 3:
              {
                int uploadProgress = message.getRetryCount();
                chatHolder.imageView.setVisibility(View.VISIBLE);
                chatHolder.retryLayout.setVisibility(View.GONE);
                chatHolder.downloadLayout.setVisibility(View.GONE);
                // During an upload from 2 to 99, the file icon gives way to the progress bar and
                // text.
                if (uploadProgress > 1 && uploadProgress < 100) {
                  chatHolder.retryLayout.setVisibility(View.GONE);
                  chatHolder.imageView.setVisibility(View.GONE);
                  chatHolder.progressBar.setVisibility(View.VISIBLE);
                  chatHolder.progressText.setVisibility(View.VISIBLE);
                }

                final boolean read = message.isRead();
                final boolean hidden = message.isHidden();
                int rank = message.getRank();
                String sent = message.getPinned();
                if (message.getArchived().equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
                } else if (sent.equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                } else if (read) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_action_following);
                } else if (hidden) {
                  chatHolder.failureText.setVisibility(View.VISIBLE);
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_cancel_black_24dp);
                } else {
                  Log.d("progressC", "" + uploadProgress);
                  if (uploadProgress < 1 || uploadProgress > 99) {
                    chatHolder.indefProgress.setVisibility(View.VISIBLE);
                    // The document layout looks up no playIcon or imageLayout, so both fields are
                    // null here and these checks skip them.
                    if (chatHolder.playIcon != null) {
                      chatHolder.playIcon.setVisibility(View.GONE);
                    }
                  }
                  if (rank > 0) {
                    if (rank == 1) {
                      chatHolder.retryLayout.setVisibility(View.VISIBLE);
                      if (chatHolder.imageLayout != null) {
                        chatHolder.imageLayout.setVisibility(View.GONE);
                      }
                    }
                    chatHolder.sentStatusIcon.setVisibility(View.GONE);
                  } else {
                    chatHolder.sentStatusIcon.setImageResource(
                        androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
                  }
                }
                chatHolder.usernameView.setText("You");

                // attachment_name is the file name. A vcf extension, compared ignoring case, shows
                // the contact icon and drops the extension; for example, "card.VCF" shows "card".
                // Names without a dot show as they are, and null shows Attachment.
                String docName = message.getRecipient();
                if (docName != null) {
                  int lastIndexOf = docName.lastIndexOf(".");
                  if (-1 != lastIndexOf) {
                    if (docName.substring(lastIndexOf + 1).equalsIgnoreCase("vcf")) {
                      chatHolder.imageView.setImageResource(R.drawable.ic_person_round_image);
                      chatHolder.docNameText.setText(docName.substring(0, lastIndexOf));
                    } else {
                      chatHolder.docNameText.setText(docName);
                    }
                  } else {
                    chatHolder.docNameText.setText(docName);
                  }
                } else {
                  chatHolder.docNameText.setText("Attachment");
                }

                String reference = message.getMessageId();
                com.vanniktech.emoji.EmojiUtils.emojiInformation(reference);
                chatHolder.messageText.setEmojiSizeRes(R.dimen.emoji_size_default, false);
                if (reference.contains("<a")) {
                  chatHolder.messageText.setText(Html.fromHtml(reference));
                } else {
                  chatHolder.messageText.setText(reference);
                  chatHolder.messageText.getText();
                }
                chatHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                chatHolder.messageText.setFocusableInTouchMode(false);
                // Runs after the progress and status code and sets imageView, both progress views,
                // the spinner, and the retry and download layouts again based on whether the file
                // is local. Its choice is what the user sees.
                updateFileVisibility(message, chatHolder);

                long now = new Date().getTime();
                long messageTime = message.getTimestamp();
                String dateString;
                if (DateUtils.isToday(messageTime)) {
                  dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
                } else {
                  dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
                }
                if (dateString != null) {
                  try {
                    dateString = URLDecoder.decode(dateString, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
                }
                chatHolder.timeText.setText(dateString);

                if (message.getCount() == 1) {
                  chatHolder.starredIcon.setVisibility(View.VISIBLE);
                } else {
                  chatHolder.starredIcon.setVisibility(View.GONE);
                }
                break;
              }
            // Text bubbles, including types 8 and -1, which were given the text layout.
            case 0:
            default:
              {
                final boolean read = message.isRead();
                final boolean hidden = message.isHidden();
                String sent = message.getPinned();
                if (message.getArchived().equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_blue_24dp);
                } else if (sent.equals("Y")) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                } else if (read) {
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_action_following);
                } else if (hidden) {
                  chatHolder.failureText.setVisibility(View.VISIBLE);
                  chatHolder.sentStatusIcon.setImageResource(R.drawable.ic_cancel_black_24dp);
                } else {
                  chatHolder.sentStatusIcon.setImageResource(
                      androidx.appcompat.R.drawable.abc_btn_radio_to_on_mtrl_000);
                }

                // emojiInformation classifies the text. Exactly one emoji alone gets the
                // single-emoji size, two or more emojis with no other text get the only-emojis
                // size, and anything else gets the default size.
                String reference = message.getMessageId();
                com.vanniktech.emoji.EmojiInformation eResult = com.vanniktech.emoji.EmojiUtils.emojiInformation(reference);
                int emojiFactor;
                if (eResult.isOnlyEmojis && eResult.emojis.size() == 1) {
                  emojiFactor = R.dimen.emoji_size_single_emoji;
                } else if (eResult.isOnlyEmojis && eResult.emojis.size() > 1) {
                  emojiFactor = R.dimen.emoji_size_only_emojis;
                } else {
                  emojiFactor = R.dimen.emoji_size_default;
                }

                chatHolder.messageText.setEmojiSizeRes(emojiFactor, false);

                // Anchors take priority over mentions. Text matching the double-@ pattern becomes
                // clickable mentions that report through actionHelper.
                if (reference.contains("<a")) {
                  chatHolder.messageText.setText(Html.fromHtml(reference));
                } else if (ChatUtils.matchesRegex(
                    "@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", reference)) {
                  chatHolder.messageText.setText(
                      ChatUtils.linkifyMentions(context, reference, actionHelper));
                } else {
                  chatHolder.messageText.setText(reference);
                  chatHolder.messageText.getText();
                }
                chatHolder.usernameView.setText("You");

                long now = new Date().getTime();
                chatHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                chatHolder.messageText.setFocusableInTouchMode(false);
                long messageTime = message.getTimestamp();
                String dateString;
                if (DateUtils.isToday(messageTime)) {
                  dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
                } else {
                  dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
                }
                if (dateString != null) {
                  try {
                    dateString = URLDecoder.decode(dateString, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
                }
                chatHolder.timeText.setText(dateString);

                if (message.getCount() == 1) {
                  chatHolder.starredIcon.setVisibility(View.VISIBLE);
                } else {
                  chatHolder.starredIcon.setVisibility(View.GONE);
                }

                // link preview of a shared url
                String url = message.getAttachmentUrl();
                // A non-blank url column shows the preview block. url_title becomes the title when
                // set, otherwise the url itself; url_image is loaded with Glide into the
                // thumbnail.
                if (url != null && !"".equalsIgnoreCase(url.trim())) {
                  chatHolder.messageText.setVisibility(View.VISIBLE);
                  chatHolder.urlInfoLayout.setVisibility(View.VISIBLE);
                  String urlTitle;
                  try {
                    urlTitle = message.getAttachmentType();
                  } catch (Exception e) {
                    ChatUtils.logByLevel(
                        ChatUtils.LogLevel.ERROR, "MsgInfoListAdapter", "populateView: " + e.getMessage());
                    urlTitle = null;
                  }
                  if (urlTitle != null) {
                    chatHolder.urlTitleText.setText(urlTitle);
                  } else {
                    chatHolder.urlTitleText.setText(url);
                  }
                  String urlImage;
                  try {
                    urlImage = message.getAttachmentName();
                  } catch (Exception e) {
                    ChatUtils.logByLevel(
                        ChatUtils.LogLevel.ERROR, "MsgInfoListAdapter", "populateView: " + e.getMessage());
                    urlImage = null;
                  }
                  // Glide shows ree while loading and on failure.
                  if (urlImage != null) {
                    com.bumptech.glide.RequestBuilder request = com.bumptech.glide.Glide.with(context).asDrawable();
                    request.load(urlImage);
                    request.apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
                    request.into(chatHolder.thumbnailView);
                  } else {
                    // With no url_image, the ree drawable itself is loaded, so the thumbnail still
                    // shows an image.
                    com.bumptech.glide.RequestBuilder<Drawable> request =
                        com.bumptech.glide.Glide.with(context).load(Integer.valueOf(R.drawable.ree));
                    request.apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
                    request.into(chatHolder.thumbnailView);
                  }
                }
                break;
              }
          }

          break;
        }
      default:
        break;
    }
  }

  @Override
  public int getItemCount() {
    // One row per InfoItem; the message bubble counts only if the list contains a type-0 item.
    return items3.size();
  }

  /**
   * Holder for divider rows; it finds no views.
   */
  public class DividerViewHolder extends RecyclerView.ViewHolder {

    public DividerViewHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * Holder for the row that reports how many entries remain.
   */
  public class RemainingViewHolder extends RecyclerView.ViewHolder {

    public TextView remainingText;

    public RemainingViewHolder(View itemView) {
      super(itemView);
      remainingText = itemView.findViewById(R.id.md_remaining_text);
    }
  }

  /**
   * Holder for section headings and their read-state icon.
   */
  public class HeadingViewHolder extends RecyclerView.ViewHolder {

    public TextView headingText;
    public ImageView headingImage;

    public HeadingViewHolder(View itemView) {
      super(itemView);
      headingText = itemView.findViewById(R.id.md_heading_text);
      headingImage = itemView.findViewById(R.id.md_heading_image);
    }
  }

  /**
   * Views of one contact row: avatar, name, and the read and delivered labels and times that a tap
   * on detailsLayout expands.
   */
  public class DetailViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView avatarImage;
    public TextView usernameText;
    public TextView readLabel;
    public TextView readTimeText;
    public TextView deleteLabel;
    public TextView deleteTimeText;
    public LinearLayout detailsLayout;

    public DetailViewHolder(View itemView) {
      super(itemView);
      usernameText = itemView.findViewById(R.id.md_item_username);
      avatarImage = itemView.findViewById(R.id.md_item_image);
      detailsLayout = itemView.findViewById(R.id.md_item_details);
      readLabel = itemView.findViewById(R.id.md_item_read_lbl);
      readTimeText = itemView.findViewById(R.id.md_item_read_time);
      deleteLabel = itemView.findViewById(R.id.md_item_del_lbl);
      deleteTimeText = itemView.findViewById(R.id.md_item_del_time);
      ImageView avatarImage = itemView.findViewById(R.id.md_item_image);
    }
  }

  /**
   * An inner class, so its constructor can read the adapter's message. Fields not looked up for
   * the current type stay null, and that type's bind branch does not touch them except through the
   * null checks in the document branch.
   */
  public class ChatViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout chatLayout;
    public TextView usernameView;
    public EmojiTextView messageText;
    public ImageView videoPlayIcon;
    public ImageView imageView, thumbnailView;
    public LinearLayout chatContainer;
    public ImageView sentStatusIcon, playIcon, stopIcon;
    public TextView timeText;
    public TextView docNameText, durationText;
    public SeekBar seekBar;
    public ProgressBar progressBar;
    public TextView progressText;
    public RelativeLayout imageLayout;
    public RelativeLayout replyLayout;
    public RelativeLayout retryLayout;
    public RelativeLayout downloadLayout;
    public ProgressBar indefProgress;

    public ImageView starredIcon;
    public TextView failureText;
    public LinearLayout urlInfoLayout;
    public TextView urlTitleText;

    public ChatViewHolder(View itemView) {
      super(itemView);
      // Must match the switch in onCreateViewHolder: types 3 to 6 have their own id sets, and
      // every other type uses the text ids.
      switch (message.getType()) {
        case 0:
        default:
          chatLayout = itemView.findViewById(R.id.chatRel);
          usernameView = itemView.findViewById(R.id.username);
          messageText = itemView.findViewById(com.google.android.material.R.id.message);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          sentStatusIcon = itemView.findViewById(R.id.sentStatus);
          timeText = itemView.findViewById(R.id.chat_time);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          starredIcon = itemView.findViewById(R.id.starred_image);
          failureText = itemView.findViewById(R.id.failureId);
          urlInfoLayout = itemView.findViewById(R.id.ll_url_info);
          thumbnailView = itemView.findViewById(R.id.imgview_thumbnail);
          urlTitleText = itemView.findViewById(R.id.tv_title);
          break;

        // Documents use chatRelDoc as the row layout and the visuliser view as their file icon.
        case 3:
          chatLayout = itemView.findViewById(R.id.chatRelDoc);
          usernameView = itemView.findViewById(R.id.username);
          messageText = itemView.findViewById(com.google.android.material.R.id.message);
          docNameText = itemView.findViewById(R.id.doc_name);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          sentStatusIcon = itemView.findViewById(R.id.sentStatus);
          timeText = itemView.findViewById(R.id.chat_time);
          starredIcon = itemView.findViewById(R.id.starred_image);
          progressBar = itemView.findViewById(R.id.progressBar);
          progressText = itemView.findViewById(R.id.prog_text);
          imageView = itemView.findViewById(R.id.visuliser);
          retryLayout = itemView.findViewById(R.id.retry_layout);
          downloadLayout = itemView.findViewById(R.id.download_layout);
          indefProgress = itemView.findViewById(R.id.indefProgress);
          failureText = itemView.findViewById(R.id.failureId);

          break;

        case 6:
          chatLayout = itemView.findViewById(R.id.chatRel);
          usernameView = itemView.findViewById(R.id.username);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          messageText = itemView.findViewById(com.google.android.material.R.id.message);

          sentStatusIcon = itemView.findViewById(R.id.sentStatus);
          timeText = itemView.findViewById(R.id.chat_time);
          durationText = itemView.findViewById(R.id.duration);
          playIcon = itemView.findViewById(R.id.image_play);
          stopIcon = itemView.findViewById(R.id.image_stop);
          seekBar = itemView.findViewById(R.id.seek_bar);
          progressBar = itemView.findViewById(R.id.progressBar);
          progressText = itemView.findViewById(R.id.prog_text);
          imageLayout = itemView.findViewById(R.id.image_layout);
          retryLayout = itemView.findViewById(R.id.retry_layout);
          downloadLayout = itemView.findViewById(R.id.download_layout);
          indefProgress = itemView.findViewById(R.id.indefProgress);
          starredIcon = itemView.findViewById(R.id.starred_image);
          failureText = itemView.findViewById(R.id.failureId);

          break;

        case 4:
          chatLayout = itemView.findViewById(R.id.chatRel);
          usernameView = itemView.findViewById(R.id.username);
          messageText = itemView.findViewById(com.google.android.material.R.id.message);
          imageView = itemView.findViewById(com.google.android.material.R.id.image);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          sentStatusIcon = itemView.findViewById(R.id.sentStatus);
          timeText = itemView.findViewById(R.id.chat_time);
          progressBar = itemView.findViewById(R.id.progressBar);
          progressText = itemView.findViewById(R.id.prog_text);
          retryLayout = itemView.findViewById(R.id.retry_layout);
          downloadLayout = itemView.findViewById(R.id.download_layout);
          starredIcon = itemView.findViewById(R.id.starred_image);
          failureText = itemView.findViewById(R.id.failureId);

          break;

        case 5:
          chatLayout = itemView.findViewById(R.id.chatRel);
          usernameView = itemView.findViewById(R.id.username);
          messageText = itemView.findViewById(com.google.android.material.R.id.message);
          imageView = itemView.findViewById(R.id.videoImage);
          chatContainer = itemView.findViewById(R.id.chatLinear);
          sentStatusIcon = itemView.findViewById(R.id.sentStatus);
          timeText = itemView.findViewById(R.id.chat_time);
          progressBar = itemView.findViewById(R.id.progressBar);
          progressText = itemView.findViewById(R.id.prog_text);
          videoPlayIcon = itemView.findViewById(R.id.video_play_icon);
          retryLayout = itemView.findViewById(R.id.retry_layout);
          downloadLayout = itemView.findViewById(R.id.download_layout);
          indefProgress = itemView.findViewById(R.id.indefProgress);
          starredIcon = itemView.findViewById(R.id.starred_image);
          failureText = itemView.findViewById(R.id.failureId);

          break;
      }
      // Looked up for every bubble type; the block is made visible only when a reply is bound.
      replyLayout = itemView.findViewById(R.id.chat_item_text_reply_layout);
    }
  }

  /**
   * Holder for the summary row with the read and delivered times.
   */
  public class ReadStatusViewHolder extends RecyclerView.ViewHolder {

    public TextView readValueText;
    public TextView deliveredValueText;

    public ReadStatusViewHolder(View itemView) {
      super(itemView);
      readValueText = itemView.findViewById(R.id.tv_read_val);
      deliveredValueText = itemView.findViewById(R.id.tv_delivered_val);
    }
  }

  /**
   * Resolves the display name the same way as the detail row, then opens the profile popup for the
   * contact whose profile id is item.text.
   */
  public final void showSenderInfo(InfoItem item, View v) {
    String senderNameee = null;

    try {
      senderNameee = JournalismApplication.getContactName(context, item.heading);
    } catch (Exception e) {

      ChatUtils.logByLevel(
          ChatUtils.LogLevel.ERROR, "MsgInfoListAdapter", "onBind: " + e.getMessage());

    }

    final String senderName;
    if ((senderNameee == null) || ("".equalsIgnoreCase(senderNameee))) {
      senderName = item.heading;
    } else {
      senderName = senderNameee;
    }

    ProfileDetailFragment.ItemActionListener actionListener =
        new ProfileDetailFragment.ItemActionListener() {

          @Override
          public void onItemAction(
              ProfileDetailFragment profilePopup, View actionButton, int actionId) {
            // Without a profile id, the action is ignored and the popup is not dismissed.
            if ((item.text == null) || item.text.isEmpty()) {
              return;
            }
            switch (actionId) {
              // Action 1 stores the item on the button as a tag keyed by conv_title.
              case 1:
                actionButton.setTag(R.id.conv_title, item);
                break;
              // Action 4 opens the full-size picture, built with original instead of 100X100, in
              // ProfileImagePreview with request code 111. The context must be an Activity for
              // this cast.
              case 4:
                Intent intent =
                    new Intent(MessageInfoListAdapter.this.context, ProfileImagePreview.class);
                String branchURL = app.journalism.util.JournalUtils.buildProfilePictureUrl(item.text, "original");
                intent.putExtra("data", branchURL);
                intent.putExtra("convTitle", senderName);
                intent.putExtra("isProfile", "otherProfileImage");
                // The preview starts only for a non-empty URL, but the popup is still dismissed
                // below.
                if ((branchURL != null) && !branchURL.isEmpty()) {
                  ((Activity) MessageInfoListAdapter.this.context).startActivityForResult(
                      intent, 111);
                }
                break;
              default:
                break;
            }
            // Reached for every action with a profile id, so the popup closes once the action is
            // handled.
            profilePopup.dismiss();
          }
        };
    // A bare Conversation carries only the name and profile id of the contact.
    Conversation conv = new Conversation();
    conv.displayName = senderName;
    conv.profileId = item.text;
    // The popup is anchored to the tapped view. The context must be an AppCompatActivity for the
    // fragment manager cast.
    ChatUtils.showProfilePopup(
        context,
        ((AppCompatActivity) context).getSupportFragmentManager(),
        conv,
        v,
        0,
        actionListener);
  }

  /**
   * Multiplies its input by 1000 before formatting; for example, 90 becomes 90000 ms. The result
   * is a short time for today and date plus time with the same flags as the bubble for other days.
   * The detail row passes startTime even when it is 0.
   */
  public final String formatTime (long input) {
    final int DATE_FORMAT_OLD = DateUtils.FORMAT_ABBREV_ALL
        | DateUtils.FORMAT_NO_NOON_MIDNIGHT
        | DateUtils.FORMAT_CAP_AMPM
        | DateUtils.FORMAT_SHOW_DATE
        | DateUtils.FORMAT_SHOW_TIME;
    long now = new Date().getTime();

    // input is in seconds
    long messageTime = input*1000;
    String dateString;
    if (DateUtils.isToday(messageTime)) {
      dateString = DateUtils.formatSameDayTime(messageTime, now, DateFormat.SHORT, DateFormat.SHORT).toString();
    } else {
      dateString = DateUtils.formatDateTime(context, messageTime, DATE_FORMAT_OLD);
    }

    if (dateString != null) {
      try {
        // Decoded the same way as the bubble times.
        dateString = URLDecoder.decode(dateString, "UTF-8");
      } catch (UnsupportedEncodingException e) {

      }
    }
    return dateString;
  }

  /**
   * Shows the length of a local recording and switches to the download view when only a remote
   * path is known. body is local_attachment_path and sender is attachment_path, as mapped by the
   * builders.
   */
  public final void bindAudioMessage(Message message, ChatViewHolder holder) {

    String reference = null;
    if (message.getBody() != null && !message.getBody().equals("")) {
      reference = message.getBody();
      String path = reference.replace("file://", "");
      File file = new File(path);
      // MediaPlayer.create returns null when the source cannot be opened; the duration text is
      // then left as laid out.
      MediaPlayer mp = MediaPlayer.create(context, Uri.parse(reference));
      if (file.exists() && mp != null) {
        Log.d("setaudio", reference + " | " + file.exists() + " | ");
        // The duration in milliseconds is split into hours, minutes and seconds, but only
        // minutes:seconds is shown, unpadded. Example: 125000 ms gives 2 minutes and 5 seconds,
        // shown as "2:5".
        int millis = mp.getDuration();
        int hours = millis / (1000 * 60 * 60);
        millis = millis % (1000 * 60 * 60);
        int minutes = millis / (1000 * 60);
        millis = millis % (1000 * 60);
        int seconds = millis / 1000;
        String text = minutes + ":" + seconds;
        holder.durationText.setText(text);
      }
      // The player is needed only for the duration, so it is released right away.
      if (mp != null) {
        mp.release();
      }
    } else {
      // With no local path, the remote attachment_path is used; sender must then be non-null.
      reference = message.getSender();
    }

    File file = new File(reference.replace("file://", ""));

    if (reference.indexOf("file://") < 0) {
      holder.downloadLayout.setVisibility(View.VISIBLE);
      holder.playIcon.setVisibility(View.GONE);
    }
  }

  /**
   * Displays an image bubble from a local file. It prefers the copy in the ImageLoader disk cache
   * and corrects EXIF rotation. Remote-only images get a placeholder and the download layout.
   */
  public final void bindImageMessage(Message message, ChatViewHolder holder) {

    String reference = null;
    if (message.getBody() != null && !message.getBody().equals("")) {
      reference = message.getBody();
    } else {
      reference = message.getSender();
    }

    File file = new File(reference.replace("file://", ""));

    if (reference.indexOf("file://") >= 0) {

      // getCachedFile looks up the reference in the loader's disk cache; null means there is no
      // cached copy.
      File compPicL = app.journalism.util.JournalUtils.getCachedFile(reference, imageLoader.getDiskCache());
      // pictureProcessed stays true until the cached copy has been displayed, so a cache miss or
      // failure falls through to loading the original path.
      Boolean pictureProcessed = true;
      Log.d("imageFile", "cache imagefile: " + compPicL);
      if (null != compPicL) {

        try {
          compPicL = fixImageOrientation(compPicL);
          imageLoader.displayImage(com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(compPicL.getAbsolutePath()), holder.imageView);
          pictureProcessed = false;
        } catch (IOException e) {
          // A cached copy that cannot be read or rotated is removed from the cache before the
          // fallback runs.
          app.journalism.util.JournalUtils.deleteCachedFile(reference, imageLoader.getDiskCache());
          e.printStackTrace();
        }

      }
      if(pictureProcessed) {

        Log.d("imageFile", "inside null | " + reference);
        try {
          File file1 = new File(reference.replace("file:///", ""));

          File fileAbsolute = file1.getAbsoluteFile();

          fileAbsolute = fixImageOrientation(fileAbsolute);
          // reference changes only when fixImageOrientation succeeds. On IOException the original
          // URI is displayed.
          reference = "file://" + fileAbsolute.toString();

          Log.d("imageFile", "after | " + fileAbsolute + " | " + file1 + " | " + file1.getAbsoluteFile() + " | " + reference);
        } catch (IOException e) {
          e.printStackTrace();
        }
        // ImageVisibilityListener is attached only on this uncached path.
        imageLoader.displayImage(reference, holder.imageView, new ImageVisibilityListener());
      }
    }

    else {
      // Remote-only images show ree and offer the download layout.
      holder.imageView.setImageResource(R.drawable.ree);
      holder.downloadLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows a video frame for local files. The frame is cached next to the video as path plus
   * .thumbnail, so later binds decode that JPEG instead of extracting a frame again.
   */
  public void bindVideoMessage(Message message, ChatViewHolder holder) {
    String reference = null;
    if (message.getBody() != null && !message.getBody().equals("")) {
      reference = message.getBody();
    } else {
      reference = message.getSender();
    }

    File file = new File(reference.replace("file://", ""));

    if (reference.indexOf("file://") >= 0) {

      Bitmap bitmap = null;
      String path = reference.replace("file://", "");
      File videoFile = new File(path + ".thumbnail");
      if (videoFile.exists()) {
        bitmap = BitmapFactory.decodeFile(videoFile.getAbsolutePath());
        Log.d("tag_extra_video: ", "inside file exists");

      } else {

        // createVideoThumbnail returns null when no frame can be taken. compress then throws
        // NullPointerException, which is caught, so nothing is written and the image view is set
        // to a null bitmap below.
        bitmap = ThumbnailUtils.createVideoThumbnail (path, MediaStore.Video.Thumbnails.MINI_KIND);

        Log.d("tag_extra_video: ", "outside file exists");
        try {
          OutputStream fOut = new FileOutputStream(videoFile);

          // The cached frame is written as JPEG at quality 85.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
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
        // A null bitmap here clears the view instead of throwing.
        holder.imageView.setImageBitmap(bitmap);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    else {
      // Remote-only videos show the film placeholder and the download layout.
      holder.imageView.setImageResource(R.drawable.film);
      holder.downloadLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Throws IOException when the EXIF data cannot be read, the photo cannot be decoded, or the
   * rotated copy cannot be written; bindImageMessage catches it on both of its paths.
   */
  public File fixImageOrientation(File filePhoto) throws IOException {

    ExifInterface exif = new ExifInterface(filePhoto.getAbsolutePath());

    // A missing tag counts as ORIENTATION_NORMAL, so untagged files come back unchanged.
    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    int rotationAngle = 0;

    Bitmap bitmap = null;

    // Only the three pure rotations give a rotated copy. Mirrored orientations and
    // ORIENTATION_NORMAL leave rotationAngle at 0 and the file itself is returned.
    if (orientation > 1) {
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
      if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
      if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

      if (rotationAngle != 0) {

        try {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // The first decode reads only the image dimensions.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(new FileInputStream(filePhoto), null, options);
          int scale = 1;
          // scale doubles while both halves still reach 200 px, so neither decoded side drops
          // below 200. Example: for 4000x3000 the scale goes 2, 4, 8 and stops at 8 because
          // 3000/8/2 is 187, giving about 500x375.
          while (options.outWidth / scale / 2 >= 200 && options.outHeight / scale / 2 >= 200) {
            scale *= 2;
          }
          BitmapFactory.Options optionsNew = new BitmapFactory.Options();
          optionsNew.inSampleSize = scale;
          // A second stream is opened because the bounds pass has already read the first.
          bitmap = BitmapFactory.decodeStream(new FileInputStream(filePhoto), null, optionsNew);
        } catch (FileNotFoundException e) {

        }
        // A missing file is swallowed above and arrives here as a null bitmap, which is reported
        // as IOException.
        if (bitmap == null)
          throw new IOException("Unable to decode " + filePhoto);
        Matrix matrix = new Matrix();
        // Rotates by the EXIF angle with filtering; for 90 and 270, width and height swap in the
        // created bitmap.
        matrix.postRotate(rotationAngle);

// Rotate the bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // The rotated, downsampled JPEG goes to a copy in the cache folder, which is returned; the
        // source photo keeps its resolution and its tag, so each call writes the copy again.
        // Bitmap.compress writes no EXIF orientation, so the copy is shown upright.
        filePhoto = new File(context.getCacheDir(), "rotated_" + filePhoto.getAbsolutePath().hashCode() + ".jpg");
        OutputStream fOut = new FileOutputStream(filePhoto);
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

        fOut.flush();
        fOut.close();

      }
    }

    return filePhoto;
  }

  /**
   * Shows the document icon only for local files; remote files hide it and show the download
   * layout. Progress, spinner and retry are hidden in both cases.
   */
  public final void updateFileVisibility(final Message message, final ChatViewHolder messageHolder) {
    String reference = null;
    if (message.getBody() != null && !message.getBody().equals("")) {
      reference = message.getBody();
    } else {
      reference = message.getSender();
    }

    if (reference.contains("file://")) {
      messageHolder.imageView.setVisibility(View.VISIBLE);
      messageHolder.progressBar.setVisibility(View.GONE);
      messageHolder.progressText.setVisibility(View.GONE);
      messageHolder.indefProgress.setVisibility(View.GONE);
      messageHolder.retryLayout.setVisibility(View.GONE);
      messageHolder.downloadLayout.setVisibility(View.GONE);
    } else {
      messageHolder.imageView.setVisibility(View.GONE);
      messageHolder.progressBar.setVisibility(View.GONE);
      messageHolder.progressText.setVisibility(View.GONE);
      messageHolder.indefProgress.setVisibility(View.GONE);
      messageHolder.retryLayout.setVisibility(View.GONE);
      messageHolder.downloadLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Loads a message by id directly from the conversationmessages table and returns null when no
   * row matches. Unlike the constructor, it does not read send_status or read_status: read is
   * false, hidden and archived are not assigned, status is 0, and a url attachment_type falls
   * through to type 3.
   */
  public final Message loadMessage(String messageId) {
    String[] selectionArgs = new String[]{messageId};
    String whereClause = "messageid=?";
    Cursor cursor =
        DatabaseManager.getInstance()
            .database
            .query(
                "conversationmessages",
                null,
                whereClause,
                selectionArgs,
                null,
                null,
                null);
    Message message = null;

    // The moveToFirst result is checked here, so a missing reply yields null and the caller skips
    // the reply block.
    if (null != cursor && cursor.moveToFirst()) {

      String sender = cursor.getString(cursor.getColumnIndex("sender"));
      String displayName =
          cursor.getString(
              cursor.getColumnIndex("senderName"));
      String mtext = cursor.getString(cursor.getColumnIndex("mtext"));
      String convid =
          cursor.getString(cursor.getColumnIndex("convid"));
      Integer priority =
          cursor.getInt(
              cursor.getColumnIndex("attachment"));
      String messageId1 =
          cursor.getString(
              cursor.getColumnIndex("messageid"));
      String recipient =
          cursor.getString(
              cursor.getColumnIndex("attachment_name"));
      String subject =
          cursor.getString(
              cursor.getColumnIndex("attachment_type"));
      String attachmentPath =
          cursor.getString(
              cursor.getColumnIndex("attachment_path"));
      String localAttachmentPath =
          cursor.getString(
              cursor.getColumnIndex("local_attachment_path"));
      String pinned =
          cursor.getString(
              cursor.getColumnIndex("received_status"));
      int rank =
          cursor.getInt(
              cursor.getColumnIndex("retry_count"));
      String visible =
          cursor.getString(
              cursor.getColumnIndex("visible"));

      String note =
          cursor.getString(
              cursor.getColumnIndex("replymsgid"));
      int count = cursor.getInt(cursor.getColumnIndex("starred"));

      String url =
          cursor.getString(
              cursor.getColumnIndex("url"));
      String urlTitle =
          cursor.getString(cursor.getColumnIndex("url_title"));
      String urlImage =
          cursor.getString(cursor.getColumnIndex("url_image"));
      long timestamp =
          cursor.getLong(cursor.getColumnIndex("time"));

      int type = 0;
      if (priority == 1) {
        if (subject.contains("image")) {
          type = 4;
        } else if (subject.contains("video")) {
          type = 5;
        } else if (subject.contains("audio")) {
          type = 6;
        } else if (subject.contains("info")) {
          type = 8;
        } else {
          type = 3;
        }
      }
      if (type == 5 && mtext.equals("audio3gp")) {
        type = 6;
      }
      Message.MessageBuilder builder = new Message.MessageBuilder(type);
      builder.threadId = displayName;
      builder.date = convid;
      builder.time = "";
      builder.messageId = mtext;
      builder.status = 0;
      builder.priority = priority;
      builder.recipient = recipient;
      builder.subject = subject;
      builder.title = messageId1;
      builder.sender = attachmentPath;
      builder.body = localAttachmentPath;
      builder.timestampSeconds = timestamp;
      builder.offset = 0;
      builder.rank = rank;
      builder.read = false;
      builder.pinned = pinned;
      builder.visible = visible;
      builder.displayName = sender;
      builder.count = count;
      builder.note = note;
      builder.attachmentUrl = url;
      builder.attachmentType = urlTitle;
      builder.attachmentName = urlImage;
      message = builder.build();

      cursor.close();
    }
    // Null when the query returns no cursor or no row.
    return message;
  }

  /**
   * Fills the quoted-reply block: who sent it, a text or attachment summary, a type icon, and a
   * thumbnail for images, videos or link previews.
   */
  public final void bindReplyLayout(RelativeLayout replyLayout, Message replyMessage) {
    replyLayout.setVisibility(View.VISIBLE);
    TextView sender = replyLayout.findViewById(R.id.msg_reply_username);
    // The reply is labelled You when its title matches the email stored in appHelper, ignoring
    // case; DefaultUser is the lookup default.
    if ((replyMessage.getTitle() != null) && replyMessage.getTitle().equalsIgnoreCase(
        RediffApplication.appHelper.getString("email", "DefaultUser"))) {
      sender.setText("You");
    } else {
      sender.setText(replyMessage.getThreadId());
    }

    EmojiTextView messageText = replyLayout.findViewById(R.id.msg_reply_message);

    // priority 0 means a plain text reply, and mtext must then be non-null.
    if (replyMessage.getPriority() == 0) {
      String reference = replyMessage.getMessageId();
      if (!(reference.isEmpty())) {
        // Non-empty text matching the email-like pattern is linkified, and the result still goes
        // through the anchor check below.
        if (ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", reference)) {
          reference = ChatUtils.linkifyEmails(context, reference);
        }
      }

      messageText.setEmojiSizeRes(R.dimen.emoji_size_default, false);

      if (reference.contains("<a")) {
        Spanned clickableText = Html.fromHtml(reference);
        messageText.setText(clickableText);

      } else {
        messageText.setText(reference);
      }

      // A non-blank url replaces the text with the url itself.
      if ((replyMessage.getAttachmentUrl() != null) && !"".equalsIgnoreCase(
          replyMessage.getAttachmentUrl().trim())) {
        try {
          messageText.setText(replyMessage.getAttachmentUrl().trim());
        } catch (Exception e) {

          ChatUtils.logByLevel(
              ChatUtils.LogLevel.ERROR, "MsgInfoListAdapter", "populateView: " + e.getMessage());

        }
      }
    } else {
      // Attachments are summarised by attachment_type, checked in the same order as the type
      // mapping, with audio3gp videos shown as Audio. subject must be non-null.
      String subject = replyMessage.getSubject();
      String recipient = replyMessage.getRecipient();

      if (subject.contains("image")) {
        messageText.setText("Photo");
      } else if (subject.contains("video")) {
        messageText.setText("Video");
        if ("audio3gp".equalsIgnoreCase(replyMessage.getMessageId())) {
          messageText.setText("Audio");
        }
      } else if (subject.contains("audio")) {
        messageText.setText("Audio");
      } else if (subject.contains("text/x-vcard")) {
        // A vcard is named by its attachment_name without the extension, or else by the file name
        // from the local path.
        if (recipient != null) {
          int index = recipient.lastIndexOf(".");
          if (-1 != index) {
            messageText.setText(recipient.substring(0, recipient.lastIndexOf(".")));
          } else {
            messageText.setText(recipient.trim());
          }
        } else {
          String path = replyMessage.getBody();
          if (path != null) {
            int index = path.lastIndexOf(".");
            if (-1 != index) {
              // Keeps the text between the last slash and the last dot; for example,
              // /sdcard/x/card.vcf gives card.
              path = path.substring(path.lastIndexOf("/") + (1), path.lastIndexOf("."));
              messageText.setText(path.trim());
            } else {
              path = path.substring(path.lastIndexOf("/") + (1));
              messageText.setText(path.trim());
            }
          }
        }
      } else if (recipient != null) {
        messageText.setText(recipient.trim());
      } else {
        // Other attachments without a name show the last segment of body, with the extension kept.
        String path = replyMessage.getBody();
        if (path != null) {
          path = path.substring(path.lastIndexOf("/") + (1));
          messageText.setText(path.trim());
        }
      }
    }

    ImageView iconView = replyLayout.findViewById(R.id.msg_reply_icon);

    // The icon shows only for attachments (priority 1), matching the summary above.
    if (replyMessage.getPriority() == 1) {
      iconView.setVisibility(View.VISIBLE);

      String subject = replyMessage.getSubject();
      String messageId1 = replyMessage.getMessageId();

      if (subject.contains("image")) {
        iconView.setImageResource(R.drawable.ic_photo_camera_black_18dp);
      } else if (subject.contains("video")) {
        iconView.setImageResource(R.drawable.ic_videocam_black_18dp);
        if ("audio3gp".equalsIgnoreCase(messageId1)) {
          iconView.setImageResource(R.drawable.ic_mic_black_18dp);
        }
      } else if (subject.contains("audio")) {
        iconView.setImageResource(R.drawable.ic_mic_black_18dp);
      } else if (subject.contains("text/x-vcard")) {
        iconView.setImageResource(R.drawable.ic_person_circle_black_24dp);

      } else {
        iconView.setImageResource(R.drawable.ic_file_black_18dp);
      }
    } else {
      iconView.setVisibility(View.GONE);
    }

    ImageView thumbnail = replyLayout.findViewById(R.id.msg_reply_thumbnail);

    if (replyMessage.getPriority() == 1) {
      // Thumbnails appear for images and for real videos; audio3gp videos fall into the hidden
      // case.
      if (replyMessage.getSubject().contains("image") || (replyMessage.getSubject().contains("video") && !("audio3gp".equalsIgnoreCase(replyMessage.getMessageId())))) {
        thumbnail.setVisibility(View.VISIBLE);
        if (replyMessage.getBody() != null && !replyMessage.getBody().equals("")) {

          if (replyMessage.getSubject().contains("image")) {
            // A local image body is loaded through ImageLoader.
            imageLoader.displayImage(replyMessage.getBody(), thumbnail);
          } else {

            // Video replies reuse a .thumbnail file beside the video if bindVideoMessage left one;
            // otherwise a frame is extracted here and not saved.
            String reference = replyMessage.getBody().replace("file://", "");

            File videoFile = new File(reference + ".thumbnail");

            if (videoFile.exists()) {
              thumbnail.setImageBitmap(BitmapFactory.decodeFile(videoFile.getAbsolutePath()));
            } else {

              thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(reference, MediaStore.Video.Thumbnails.MINI_KIND));
            }
          }

        } else {
          thumbnail.setImageResource(R.drawable.ree);

        }
      } else {
        thumbnail.setVisibility(View.GONE);
      }
    } else if ((replyMessage.getAttachmentUrl() != null) && !"".equalsIgnoreCase(
        replyMessage.getAttachmentUrl().trim())) {
      // A text reply with a link preview shows url_image as its thumbnail.
      thumbnail.setVisibility(View.VISIBLE);
      ChatUtils.loadProfileImage(context, thumbnail, replyMessage.getAttachmentName());
    } else {

      // Neither attachment nor link: the thumbnail is reset and hidden.
      thumbnail.setImageResource(R.drawable.ree);
      thumbnail.setVisibility(View.GONE);
    }
  }
}
