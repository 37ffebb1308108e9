package com.jallenor.android.journalism.ui;

import com.vanniktech.emoji.EmojiPopup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.chat.message.Conversation;
import app.call.PrefsHelper;
import app.chat.ui.ProfileDetailFragment;
import app.chat.ui.RecordAudioDialog;
import app.chat.main.core.util.ChatUtils;
import app.chat.message2.ZoomFadePageTransformer;
import app.chat.support.widget.view.callback.FragmentCallback;
import app.journalism.util.JournalUtils;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		Handler.Callback, FragmentCallback {

	public Bundle mArgumentBundle;
	public String convId;
	public String userName;
	public TextView titleView;
	public ImageView invitationButton;
	public TextView readOnlyMessageView;
	public RecyclerView messageList;
	public EmojiEditText messageInput;
	public RecyclerView attachmentList;
	public EmojiPopup emojiPopup;
	public EmojiEditText replyInput;
	public EmojiPopup avatarRequests;
	public ImageButton sendButton;
	public ImageView attachmentImage;
	public ImageView keyboardIcon;
	public MenuItem forwardMenuItem;
	public MenuItem attachMenuItem;
	public MenuItem infoMenuItem;
	public String starredMessageId = "";
	public String nowMessageId = "";
	public SendBulkReadReceiptTask readReceiptTask;
	public LinearLayoutManager layoutManager2;
	public int convType;
	public long lastActivityTime;
	public int loadState = 0;
	public String loadOrder;
	public int loadedCount = 0;
	public boolean isRefreshing = false;
	public int muteState = 0;
	public int pageLimit = 500;
	public int messageCount;
	public static int chatState = 1;
	public ProgressWheel progressWheel;

	public Message replyMessage = null;
	public RelativeLayout inputContainer;
	public String loadWhere;
	public String[] loadArgs;
	public RelativeLayout attachmentBar;
	public ImageButton attachButton3;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		com.vanniktech.emoji.EmojiPopup.Builder popupBuilder = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(view);
		popupBuilder.setOnEmojiBackspaceClickListener(v -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on Backspace"));
		popupBuilder.setOnEmojiClickListener((emojiView, emoji) -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on emoji"));
		popupBuilder.setOnEmojiPopupShownListener(() -> attachmentImage.setImageResource(R.drawable.ic_keyboard_gray_24dp));
		popupBuilder.setOnSoftKeyboardOpenListener(keyBoardHeight -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Opened soft keyboard"));
		popupBuilder.setOnEmojiPopupDismissListener(() -> attachmentImage.setImageResource(R.drawable.ic_insert_emoticon_24dp));
		popupBuilder.setOnSoftKeyboardCloseListener(() -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Closed soft keyboard"));
		popupBuilder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
		popupBuilder.setPageTransformer(new ZoomFadePageTransformer());
		emojiPopup = popupBuilder.build(messageInput);

		// Same setup as above, bound to replyInput and switching keyboardIcon instead of
		// attachmentImage.
		com.vanniktech.emoji.EmojiPopup.Builder builder = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(view);
		builder.setOnEmojiBackspaceClickListener(v -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on Backspace"));
		builder.setOnEmojiClickListener((emojiView, emoji) -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on emoji"));
		builder.setOnEmojiPopupShownListener(() -> keyboardIcon.setImageResource(R.drawable.ic_keyboard_white_24dp));
		builder.setOnSoftKeyboardOpenListener(keyBoardHeight -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Opened soft keyboard"));
		builder.setOnEmojiPopupDismissListener(() -> keyboardIcon.setImageResource(R.drawable.emoji_1f600));
		builder.setOnSoftKeyboardCloseListener(() -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Closed soft keyboard"));
		builder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
		builder.setPageTransformer(new ZoomFadePageTransformer());
		avatarRequests = builder.build(replyInput);

		// Cancel the notifications still shown for this conversation
		try {
			NotificationManager ns = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			PrefsHelper prefsHelper = PrefsHelper.getInstance(getActivity().getApplicationContext());
			String noti_strings_prefs_key = "act_notif_" + mArgumentBundle.getString("cid");
			HashSet<String> defaultIds = new HashSet<>();
			Set<String> msgIds = prefsHelper.context.getSharedPreferences("jitsiPref", 0)
					.getStringSet(noti_strings_prefs_key, defaultIds);
			if (ns != null) {
				ns.cancel(5);
				if (!noti_strings_prefs_key.isEmpty()) {
					// Stored ids must parse as integers. A bad one throws, and the catch skips the
					// rest of the block, including removal of the key, but view setup carries on.
					for (String type : msgIds) {
						ns.cancel(Integer.parseInt(type));
					}
					SharedPreferences.Editor editor = prefsHelper.context.getSharedPreferences("jitsiPref", 0).edit();
					// Removing the set after cancelling keeps the same ids from being cancelled
					// again on the next visit.
					editor.remove(noti_strings_prefs_key);
					editor.commit();
				}
			}
		} catch (Exception e) {
			//ignore
		}

		mArgumentBundle = getArguments();
		getActivity().getIntent();
		if (mArgumentBundle.containsKey("cid")) {
			JournalismApplication.pendingEmail = convId;
			loadState = 0;
		}

		// Without a usable CONV_TYPE (absent, or 0 for an id lacking "_1_1_"), the value comes
		// from getUnreadCount.
		if (mArgumentBundle.containsKey("CONV_TYPE")) {
			convType = mArgumentBundle.getInt("CONV_TYPE", 0);
			if (!convId.contains("_1_1_") && convType == 0) {
				convType = getUnreadCount(convId);
			}
		} else {
			convType = getUnreadCount(convId);
		}

		if (mArgumentBundle.containsKey("nowmsgid")) {
			nowMessageId = mArgumentBundle.getString("nowmsgid");
		}

		if (mArgumentBundle.containsKey("starredmsgid")) {
			starredMessageId = mArgumentBundle.getString("starredmsgid");
		}

		if (mArgumentBundle.containsKey("chatForward")) {
			isRefreshing = true;
		}

		if (mArgumentBundle.containsKey("rowid")) {
			int type = mArgumentBundle.getInt("type", 0);
			if (type == 6) {
				showChatInvite(mArgumentBundle);
			}
		}
		// The invitation button is always hidden for "topic." conversations. For "guru." and other
		// ids without "_1_1_" it is hidden unless the "admin" argument is non-zero. Ids containing
		// "_1_1_" keep it.
		if (convId.startsWith("guru.")) {
			int isAdmin = mArgumentBundle.getInt("admin", 0);
			if (isAdmin == 0) {
				invitationButton.setVisibility(View.GONE);
			}
		} else if (convId.startsWith("topic.")) {
			invitationButton.setVisibility(View.GONE);

		} else if (!convId.contains("_1_1_")) {
			int isAdmin = mArgumentBundle.getInt("admin", 0);
			if (isAdmin == 0) {
				invitationButton.setVisibility(View.GONE);
			}
		}

		Cursor mutecursor = getActivity().getContentResolver().query(MuteProvider.CONTENT_URI,
				new String[]{"convid", "duration", "notification"}, "convid=?", new String[]{convId}, null);
		if (mutecursor != null && mutecursor.moveToNext()) {
			long timestamp = mutecursor.getLong(mutecursor.getColumnIndex("duration"));
			Integer value = mutecursor.getInt(mutecursor.getColumnIndex("notification"));
			// duration holds an expiry time in milliseconds, and only the first matching row is
			// read. An expired row is deleted so the conversation counts as unmuted.
			if (timestamp > System.currentTimeMillis()) {
				muteState = 1;
			} else {
				getActivity().getContentResolver().delete(MuteProvider.CONTENT_URI, "convid=?", new String[]{convId});
				muteState = 0;
			}
			mutecursor.close();
		} else if (mutecursor != null) {
			mutecursor.close();
		}

		setupToolbar();

		if (JournalUtils.isNetworkConnected(getActivity())) {
			// A new read-receipt task starts only when there is none yet or the last one was for
			// this same conversation, compared ignoring case. THREAD_POOL_EXECUTOR lets it run
			// alongside other AsyncTasks instead of queuing behind them.
			if (readReceiptTask == null || convId.equalsIgnoreCase(readReceiptTask.conversationId)) {
				readReceiptTask = new SendBulkReadReceiptTask(getActivity().getApplicationContext(), convId);
				readReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
			}

		}

		if (!nowMessageId.equals("")) {
			// Any non-empty nowmsgid clears every stored message of the conversation, not only
			// that message.
			getActivity().getContentResolver().delete(ChatMessageProvider.contentUri, "convid=?", new String[]{convId});
		}
		attachmentBar = view.findViewById(R.id.rl_input_layout);
		// getInt returns 0 when "write" is absent, so a missing flag means read-only.
		int write = mArgumentBundle.getInt("write");
		if (write == 1) {
			messageInput.setVisibility(View.VISIBLE);
			attachmentBar.setVisibility(View.VISIBLE);
			readOnlyMessageView.setVisibility(View.GONE);

		} else {
			messageInput.setVisibility(View.GONE);
			attachmentBar.setVisibility(View.GONE);
			readOnlyMessageView.setVisibility(View.VISIBLE);
		}

		if (mArgumentBundle.containsKey("re_c_action")) {
			if (mArgumentBundle.getString("re_c_action").equals("chatForward")) {
				if (mArgumentBundle.containsKey("selectedList")) {
					ArrayList<?> selectedList = mArgumentBundle.getParcelableArrayList("selectedList");
					if (selectedList != null) {
						ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside selectedlist chatfragment");
						String sendData = "";
						sendMessage(sendData, mArgumentBundle);
						// Removing the list from the arguments as well keeps a recreated fragment
						// from forwarding it a second time.
						mArgumentBundle.remove("selectedList");
						getArguments().remove("selectedList");
					}
				}
			} else if (mArgumentBundle.getString("re_c_action").equals(Intent.ACTION_SEND)) {
				// Shared content is sent only while no "forward_text" preference is pending. Plain
				// text goes out with a null bundle, while image, video and audio send an empty
				// text with the whole bundle. Other types are ignored.
				if (RediffApplication.preferences.getString("forward_text", "").equals("")) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside action send");
					if (mArgumentBundle.getString("re_c_type").equals("text/plain")) {
						String sendData = mArgumentBundle.getString("re_c_text");
						Bundle searchBundle = null;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("image/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("video/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					} else if (mArgumentBundle.getString("re_c_type").startsWith("audio/")) {
						String sendData = "";
						Bundle searchBundle = mArgumentBundle;
						sendMessage(sendData, searchBundle);
					}
				}
			} else if (mArgumentBundle.getString("re_c_action").equals(Intent.ACTION_SEND_MULTIPLE)) {
				if (RediffApplication.preferences.getString("forward_text", "").equals("")) {
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "XMPP", "inside action send multiple");
					String sendData = "";
					Bundle searchBundle = mArgumentBundle;
					sendMessage(sendData, searchBundle);
				}
			} else if(mArgumentBundle.getString("re_c_action").equals("chatReplyPrivately")) {
				String msgId = mArgumentBundle.getString("chatReplyPrivately");
				Message msg = null;
				if (msgId != null && (!"".equalsIgnoreCase(msgId.trim()))) {
					Cursor cursor = getActivity().getContentResolver().query(ChatMessageProvider.contentUri, null, "messageid=?", new String[]{msgId}, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							// If several rows match, each overwrites msg, so the last row wins.
							// With no rows, msg stays null and no reply view appears.
							while (cursor.moveToNext()) {
								String forceSend = cursor.getString(cursor.getColumnIndex("sender"));
								String sender = cursor.getString(cursor.getColumnIndex("senderName"));
								String title = cursor.getString(cursor.getColumnIndex("mtext"));
								String senderName = cursor.getString(cursor.getColumnIndex("convid"));
								Integer sendStatus = cursor.getInt(cursor.getColumnIndex("attachment"));
								String txtAttachmentContent = cursor.getString(cursor.getColumnIndex("attachment_name"));
								String header = cursor.getString(cursor.getColumnIndex("attachment_type"));
								String txtAttachmentName = cursor.getString(cursor.getColumnIndex("attachment_path"));
								String serverAttachmentUrl = cursor.getString(cursor.getColumnIndex("local_attachment_path"));
								String deliveryStatus = cursor.getString(cursor.getColumnIndex("send_status"));
								String readReceipt = cursor.getString(cursor.getColumnIndex("received_status"));
								String bottom = cursor.getString(cursor.getColumnIndex("read_status"));
								int sentToServerCustom = cursor.getInt(cursor.getColumnIndex("retry_count"));
								String printTelex = cursor.getString(cursor.getColumnIndex("visible"));
								String attachmentDeleted = cursor.getString(cursor.getColumnIndex("attachment_deleted"));
								String msgId1 = cursor.getString(cursor.getColumnIndex("replymsgid"));
								int url = cursor.getInt(cursor.getColumnIndex("starred"));
								long urlTitle = cursor.getLong(cursor.getColumnIndex("time"));
								String urlImage = cursor.getString(cursor.getColumnIndex("url"));
								String f = cursor.getString(cursor.getColumnIndex("url_title"));
								String yTunnelLink = cursor.getString(cursor.getColumnIndex("url_image"));

								// Message type from the attachment's MIME type
								int attachmentType = 0;
								// With attachment 1, the type comes from a substring match on the
								// MIME string, checked in this order: image 4, video 5, audio 6,
								// info 8, anything else 3. Without an attachment the type stays 0.
								if (sendStatus == 1) {
									if (header.contains("image")) {
										attachmentType = 4;
									} else if (header.contains("video")) {
										attachmentType = 5;
									} else if (header.contains("audio")) {
										attachmentType = 6;
									} else if(header.contains("info")) {
										attachmentType = 8;
									} else {
										attachmentType = 3;
									}
								}
								// A video type whose text is "audio3gp" is reclassified as audio
								// (6).
								if (attachmentType == 5 && title.equals("audio3gp")) {
									attachmentType = 6;
								}

								// status is 1 only when the row's sender equals userName; a null
								// sender gives 0.
								int isIncomingMessage = forceSend != null && forceSend.equals(userName) ? 1 : 0;
								boolean isRead = false;
								boolean isHidden = false;
								// send_status "Y" marks the message sent and "NA" marks sending
								// not applicable. Any other value leaves both false.
								if (deliveryStatus.equals("Y")) {
									isRead = true;
								} else if (deliveryStatus.equals("NA")) {
									isHidden = true;
								}
								Message.MessageBuilder messageBuilder = new Message.MessageBuilder(attachmentType);
								messageBuilder.senderName = sender;
								messageBuilder.convId = senderName;
								messageBuilder.text = title;
								messageBuilder.status = isIncomingMessage;
								messageBuilder.attachment = sendStatus;
								messageBuilder.attachmentName = txtAttachmentContent;
								messageBuilder.attachmentType = header;
								// The id is the one that was looked up, not one read back from the
								// row.
								messageBuilder.messageId = msgId;
								messageBuilder.attachmentPath = txtAttachmentName;
								messageBuilder.localAttachmentPath = serverAttachmentUrl;
								messageBuilder.time = urlTitle;
								messageBuilder.offset = 0;
								messageBuilder.retryCount = sentToServerCustom;
								messageBuilder.sent = isRead;
								messageBuilder.sendNotApplicable = isHidden;
								messageBuilder.receivedStatus = readReceipt;
								messageBuilder.readStatus = bottom;
								messageBuilder.visible = printTelex;
								messageBuilder.sender = forceSend;
								messageBuilder.starred = url;
								messageBuilder.replyMessageId = msgId1;
								messageBuilder.url = urlImage;
								messageBuilder.urlTitle = f;
								messageBuilder.urlImage = yTunnelLink;
								msg = messageBuilder.build();
							}
							if (msg != null) {
								replyMessage = msg;
								inputContainer.setVisibility(View.VISIBLE);
								populateReplyView(inputContainer, msg);
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									// SHOW_FORCED opens the keyboard so the reply can be typed
									// straight away.
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}

		Context context2 = getActivity();
		String tooltipKey = "tooltip_chat";
		String defaultValue = "false";
		String s2 = AbstractNavDrawerActivity.getSetting(context2, tooltipKey, defaultValue);
		// The tooltip shows while the stored setting still equals its default "false", and only in
		// writable conversations.
		boolean tooltipPending = s2.equals(defaultValue);

		if (tooltipPending && mArgumentBundle.getInt("write") == 1) {
			showTooltip(0);
		}

		String cachedText;
		String text = convId;
		if (JournalismApplication.contactCache.get(text) != null) {
			cachedText = JournalismApplication.contactCache.get(text);
		} else {
			cachedText = "";
		}
		// A saved draft for this conversation is restored with the cursor at its end. A draft of
		// only whitespace is ignored.
		if (cachedText != null && cachedText.trim().length() > 0) {
			messageInput.setText(cachedText);
			messageInput.setSelection(cachedText.length());
		}
	}

	public final void openMessageDetail() {
		Intent messageDetailIntent = new Intent(getActivity(), MessageDetailActivity.class);
		messageDetailIntent.putExtra("CONVID", convId);
		// Requires replyMessage to be set. It is cleared once the activity starts, so a second
		// call needs a new reply message.
		messageDetailIntent.putExtra("MSGID", replyMessage.getTitle());
		getActivity().startActivity(messageDetailIntent);
		replyMessage = null;
	}

	public final void showDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		RecordAudioDialog newFragment = new RecordAudioDialog();
		// Request code 500 routes the dialog's result back to this fragment. Because it is not
		// cancelable, back presses and outside touches do not dismiss it.
		newFragment.setTargetFragment(this, 500);
		newFragment.setCancelable(false);
		newFragment.show(fragmentManager, "dialog");
	}

	public static Bundle accessArgumentBundle(ChatFragment fragment) {
		return fragment.mArgumentBundle;
	}

	public static void accessMarkMessageSent(ChatFragment fragment, Intent intent) {
		fragment.markMessageSent(intent);
	}

	public final void showImageOptions(View anchor) {
		final Conversation conversation = new Conversation();
		conversation.displayName = mArgumentBundle.getString("convname");
		conversation.profileId = mArgumentBundle.getString("refid");

		ProfileDetailFragment.ItemActionListener itemActionListener = new ProfileDetailFragment.ItemActionListener() {
			@Override
			public void onItemAction(ProfileDetailFragment fragment, View anchor, int actionId) {
				// With no profile id, every action is ignored and the popup stays open.
				if (conversation.profileId != null && !conversation.profileId.isEmpty()) {
					switch (actionId) {
						case 1:
							anchor.setTag(R.id.conv_title, conversation);
							break;
						case 4:
							Intent mImageIntent = new Intent(getActivity(), ProfileImagePreview.class);
							String profilePictureUrl = JournalUtils.buildProfilePictureUrl(conversation.profileId, "original");
							mImageIntent.putExtra("data", profilePictureUrl);
							mImageIntent.putExtra("convTitle", conversation.displayName);
							mImageIntent.putExtra("isProfile", "otherProfileImage");
							if (profilePictureUrl != null && !profilePictureUrl.isEmpty()) {
								// This is started from the activity, so result 111 arrives at the
								// activity, not this fragment. No preview opens when the URL is
								// null or empty.
								getActivity().startActivityForResult(mImageIntent, 111);
							}
							break;
					}
					fragment.dismiss();
				}
			}
		};
		ChatUtils.showProfilePopup(getActivity(), getChildFragmentManager(), conversation, anchor, 0, itemActionListener);
	}

	public static void accessDeleteSelectedMessages(ChatFragment fragment, ActionMode mode) {
		fragment.deleteSelectedMessages(mode);
	}

	public final void openVcfContact(Message message) {
		String vcfFilePath = message.getBody();
		if (vcfFilePath != null) {
			vcfFilePath = vcfFilePath.replace("file://", "");
			Intent vcfIntent = new Intent(getActivity(), PhoneContactDetailActivity.class);
			vcfIntent.putExtra("VCF_FILE_PATH", vcfFilePath);
			vcfIntent.putExtra("IS_SENT", message.status);
			getActivity().startActivity(vcfIntent);
		}
	}

	public static void accessSendTextMessage(ChatFragment fragment, String text, boolean firstFlag, boolean secondFlag,
			boolean thirdFlag) {
		fragment.sendTextMessage(text, firstFlag, secondFlag, thirdFlag);
	}

	public static void accessProcessSendResponse(ChatFragment fragment, Intent intent) {
		fragment.processSendResponse(intent);
	}

	public static void loadMoreMessages(ChatFragment fragment, int position) {
		fragment.loadState = position;
		ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "chatFragment",
				new StringBuilder("postoload: ").append(String.valueOf(fragment.loadState)).toString());
		Context activity = fragment.getActivity();
		String conversationId = fragment.convId;
		Cursor cursor = activity.getContentResolver()
				.query(ChatMessageProvider.contentUri, null, "convid=?", new String[]{conversationId}, "time DESC ");
		int count;
		// An empty cursor makes moveToNext false, so count becomes 0. The cursor is closed on both
		// paths.
		if (cursor != null && cursor.moveToNext()) {
			count = cursor.getCount();
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			count = 0;
		}
		fragment.messageCount = count;
		// More messages stored than loaded so far: enlarge the page; otherwise fetch older ones
		if (fragment.messageCount > fragment.loadedCount) {
			// Arriving from a starred message narrows the query. The first page request clears
			// that and switches to every message older than lastActivityTime, excluding rows whose
			// visible is "N".
			if (!fragment.starredMessageId.equals("")) {
				fragment.starredMessageId = "";
				fragment.loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
				fragment.loadArgs = new String[]{String.valueOf(fragment.convId), String.valueOf(fragment.lastActivityTime)};
				fragment.loadOrder = new StringBuilder("time DESC LIMIT ").append(fragment.pageLimit).toString();
			}
			// chatState is static, so this value is seen by every ChatFragment instance.
			chatState = 1;
			// Each call grows the loaded window by pageLimit (500). With 1200 stored rows,
			// loadedCount goes 0→500, then 500→1000, then 1000→1500. Once loadedCount reaches or
			// passes the stored count, the else branch hands the total to startLoadTask instead.
			fragment.loadedCount += fragment.pageLimit;
			// restartLoader gets null args, so the query comes from loadWhere, loadArgs and
			// loadOrder, which must be set before this call. The loader is scoped to the activity,
			// so id 1793 is shared with anything else in that activity using the same id.
			LoaderManager.getInstance(fragment.getActivity()).restartLoader(1793, null, fragment);
		} else {
			if (!fragment.starredMessageId.equals("")) {
				fragment.starredMessageId = "";
				fragment.loadWhere = "convid=? AND visible!=\"N\" AND time < ?";
				fragment.loadArgs = new String[]{String.valueOf(fragment.convId), String.valueOf(fragment.lastActivityTime)};
				fragment.loadOrder = "time DESC";
			}
			fragment.progressWheel.setVisibility(View.VISIBLE);
			fragment.startLoadTask(String.valueOf(fragment.messageCount));
		}
	}
}
