/*
 * Shows the attachments picked for sending and returns them to the caller as a result, with their
 * captions and trim ranges. onCreate reads the conversation names and the PreviewDataModel list
 * from saved state or the intent and rewrites any .vcf files. It then shows either a single text
 * item with a live link preview, or a horizontal thumbnail strip whose highlighted item
 * bindPreview displays. Captions live in each model, and updateCaption swaps them in and out of
 * the one input field whenever the highlight moves. On send, each shrunk video is trimmed in turn
 * through trimQueue, trimNextFile and the trim callbacks, after which sendFiles checks sizes,
 * copies files to the sent folder and finishes with RESULT_OK.
 */
package com.jallenor.android.journalism.ui;

import android.media.ThumbnailUtils;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiPopup;
import app.ui.adapter.ContactSuggestionAdapter;
import app.ui.adapter.PreviewAdapter;
import app.image.ImageCropper;
import app.chat.message.ChatMessageKey;
import app.chat.message.Conversation;
import app.chat.ui.PreviewListener;
import app.chat.ui.ContactSelectionDialog;
import app.chat.ui.FileRemoveListener;
import app.chat.ui.MediaSaveTask;
import app.chat.ui.MentionSuggestionListener;
import app.chat.ui.MentionTextWatcher;
import app.chat.ui.PreviewTextWatcher;
import app.chat.message2.ChatUtils;
import app.chat.message2.ZoomFadePageTransformer;
import app.scheduler.Loader;
import app.chat.client.media.trim.TrimCallback;
import app.chat.client.media.trim.VideoTrimListener;
import app.journalism.util.JournalUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;
import com.jallenor.androidlib.RediffApplication;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Acts as its own click listener, as the Handler.Callback for link metadata results, and as the
 * trimmer's listener and callback, so all these events land in methods of this class and share its
 * fields.
 */
public class PreviewScreenActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback,
		VideoTrimListener, TrimCallback {
	
	public static final String TAG = PreviewScreenActivity.class.getSimpleName();
	
	/**
	 * Controls the delete menu item; set to false for a single text item, and onCreateOptionsMenu
	 * reads it after supportInvalidateOptionsMenu rebuilds the menu.
	 */
	public boolean showDeleteAction = true;
	public Context context;
	/**
	 * Built with this activity as its callback, so messages posted to it reach handleMessage.
	 */
	public Handler handler = new Handler(this);
	
	
	public FrameLayout container;
	public Toolbar toolbar;
	public RelativeLayout imageVideoContainer;
	public ImageView previewImage;
	public RelativeLayout playButtonSection;
	public ImageView playButton;
	
	public LinearLayout fileContainer;
	public ImageView fileIcon;
	public TextView fileNameView;
	public TextView fileSizeView;
	public Button viewFileButton;
	
	public LinearLayout textUrlContainer;
	public LinearLayout urlInfoContainer;
	public TextView titleView;
	public ImageView thumbnailView;
	public EmojiTextView urlView;
	public LinearLayout textInputSection;
	public ImageView emojiIcon;
	public EmojiEditText messageInput;
	public ImageButton cropButton;
	public ImageButton sendButton;
	public TextView conversationNames;
	public RecyclerView attachmentList;
	
	public EmojiPopup emojiPopup;
	public ProgressDialog progressDialog;
	public HgLVideoTrimmer videoTrimmer;

	/**
	 * Conversation names from the intent, joined into the header line in onCreate; empty when the
	 * extra is absent.
	 */
	public ArrayList<String> selectedConvNames;
	/**
	 * Items being previewed, in thumbnail order; indexes into this list are shared with the
	 * adapter positions, trimQueue, selectedIndexes and invalidIndexes.
	 */
	public ArrayList<PreviewDataModel> previewItems;

	public RecyclerView.LayoutManager attachmentLayoutManager;
	public PreviewAdapter previewAdapter;

	public RecyclerView suggestionList;
	public RecyclerView.LayoutManager suggestionLayoutManager;
	/**
	 * Last URL found in the input; fetchUrlPreview starts a new metadata task only when the URL it
	 * finds differs from this one.
	 */
	public String lastUrl;
	/**
	 * At most one metadata task is tracked; a newer URL cancels the running one.
	 */
	public ChatUtils.UrlMetaDataTask urlTask = null;
	/**
	 * Accepted link metadata, or null; sendFiles copies its fields onto a type 5 item.
	 */
	public ChatMessageKey urlPreview;
	/**
	 * Lookup used to turn emails in captions into names; handed to JournalismApplication across
	 * recreation.
	 */
	public WeakHashMap<String, Conversation> conversationCache;
	public String singleSelectedCid = null;
	
	/**
	 * Item to highlight first; restored from saved state so that rotation keeps the same file
	 * shown.
	 */
	public int selectedPos = 0;
	/**
	 * Positions of videos that failed the size check; while it is non-empty validateVideoSizes
	 * fails at once, and an entry leaves only when that video's range is set again in
	 * onVideoTrimmed.
	 */
	public List<Integer> invalidIndexes = new ArrayList<>();
	/**
	 * Positions of videos whose trimmed estimate is smaller than the file; being a TreeSet, they
	 * enter trimQueue in ascending order.
	 */
	public Set<Integer> selectedIndexes = new TreeSet<>();
	
	/**
	 * Position in trimQueue of the video being trimmed; onTrimSuccess and onError advance it.
	 */
	public int trimIndex = 0;
	/**
	 * Item index that the current trim result is written back to.
	 */
	public int currentIndex = -1;
	public List<Integer> trimQueue = new ArrayList<>();
	
	/**
	 * Idle time and last keystroke time compared by typingRunnable.
	 */
	public long typingDelayMs = 500L;
	public long lastTypingTime = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Saved state supplies the item list and the highlighted position; loadIntentData still
		// reads the names and the cache from the intent.
		if (savedInstanceState != null) {
			selectedPos = savedInstanceState.getInt("orient_selected_file_pos", 0);
			ArrayList<PreviewDataModel> list = savedInstanceState.getParcelableArrayList("orient_selected_files");
			loadIntentData(list);
		} else {
			loadIntentData(null);
		}

		setContentView(R.layout.activity_preview_screen);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		toolbar = findViewById(R.id.tool_bar);
		if (null != toolbar) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// The title comes from the preview_title extra; otherwise an empty title replaces the
			// default label.
			if (getIntent() != null && getIntent().hasExtra("preview_title")) {
				getSupportActionBar().setTitle(getIntent().getStringExtra("preview_title"));
			} else {
				getSupportActionBar().setTitle("");
			}
		}

		container = findViewById(R.id.fl_preview_container);
		imageVideoContainer = findViewById(R.id.rl_img_video_prev_container);
		videoTrimmer = findViewById(R.id.video_timeLine);
		previewImage = findViewById(R.id.imgv_image_video_preview);
		playButtonSection = findViewById(R.id.rl_play_btn_section);
		playButton = findViewById(R.id.imgv_play_btn);

		fileContainer = findViewById(R.id.ll_file_container);
		fileIcon = findViewById(R.id.imgv_file_icon);
		fileNameView = findViewById(R.id.tv_file_name);
		fileSizeView = findViewById(R.id.tv_file_size);
		viewFileButton = findViewById(R.id.btn_view_play_file);

		textUrlContainer = findViewById(R.id.ll_text_url_container);
		urlInfoContainer = findViewById(R.id.ll_url_info);
		titleView = findViewById(R.id.tv_title);
		thumbnailView = findViewById(R.id.imgview_thumbnail);
		textInputSection = findViewById(R.id.ll_text_input_section);
		emojiIcon = findViewById(R.id.imgv_emoji);
		urlView = findViewById(R.id.tv_url);
		messageInput = findViewById(R.id.emoji_edit_text_input);
		cropButton = findViewById(R.id.imgbtn_crop);
		sendButton = findViewById(R.id.imgbtn_send);

		RelativeLayout bottomSectionInfo = findViewById(R.id.rl_bottom_info_section);
		conversationNames = findViewById(R.id.tv_conv_names);
		attachmentList = findViewById(R.id.rcv_attach_thumbnail);

		final FrameLayout emojiPopupContainer = findViewById(R.id.fl_emojicons);

		suggestionList = findViewById(R.id.rcv_name_suggestions);
		suggestionList.setHasFixedSize(true);
		suggestionLayoutManager = new LinearLayoutManager(context);
		suggestionList.setLayoutManager(suggestionLayoutManager);

		messageInput.setOnClickListener(this);
		playButton.setOnClickListener(this);
		viewFileButton.setOnClickListener(this);
		emojiIcon.setOnClickListener(this);
		cropButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		// Every layout gets the mention watcher; the single text item adds PreviewTextWatcher on
		// top of it.
		messageInput.addTextChangedListener(new MentionTextWatcher(this));

		View rootView = findViewById(R.id.rootview);
		// The popup is anchored on the root view and types into messageInput; of its events, only
		// show and dismiss change the UI, swapping the icon between keyboard and emoji, while the
		// rest are just logged.
		EmojiPopup.Builder builder = EmojiPopup.Builder.fromRootView(rootView);

		builder.setOnEmojiBackspaceClickListener(v -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on Backspace"));
		builder.setOnEmojiClickListener((view1, emoji) -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Clicked on emoji"));
		builder.setOnEmojiPopupShownListener(() -> emojiIcon.setImageResource(R.drawable.ic_keyboard_white_24dp));
		builder.setOnSoftKeyboardOpenListener(keyBoardHeight -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Opened soft keyboard"));
		builder.setOnEmojiPopupDismissListener(() -> emojiIcon.setImageResource(R.drawable.emoji_1f600));
		builder.setOnSoftKeyboardCloseListener(() -> ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "setEmoji", "Closed soft keyboard"));
		builder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
		builder.setPageTransformer(new ZoomFadePageTransformer());

		emojiPopup = builder.build(messageInput);

		// Example: names A and B give "> A, B, ", which trims to "> A, B," and is cut at the last
		// comma to "> A, B"; no names leaves just ">".
		StringBuffer namesBuilder = new StringBuffer("> ");
		for(String name : selectedConvNames) {
			namesBuilder.append(name);
			namesBuilder.append(",").append(" ");
		}

		String names = namesBuilder.toString().trim();

		if(names.endsWith(",")) {
			names = names.substring(0, names.lastIndexOf(","));
		}

		conversationNames.setText(names);

		if(previewItems != null && !previewItems.isEmpty()) {
			// rewrite attached vcf files keeping only names, unique phone numbers and emails
			try {
				String vcardPath;
				// One try wraps the whole loop, so an error in one card leaves it and every later
				// card unchanged, while earlier cards keep their new paths and the rest of
				// onCreate still runs.
				for(PreviewDataModel data : previewItems) {
					vcardPath = data.getPath();
					if(vcardPath == null || !vcardPath.endsWith(".vcf")) {
						continue;
					}

					VCard vcard = new VCard();
					File vcardFile = new File(vcardPath);
					String fileName = vcardFile.getName();
					// Only the first card in each file is carried over.
					VCard vcs = Ezvcard.parse(vcardFile).first();
					if (vcs.getFormattedName() != null) {
						vcard.setFormattedName(vcs.getFormattedName());
					}

					if (vcs.getStructuredName() != null) {
						vcard.setStructuredName(vcs.getStructuredName());
					}

					List<Telephone> list = vcs.getTelephoneNumbers();
					if (list != null && !list.isEmpty()) {

						// Duplicates are matched on the exact number text, so differently
						// formatted forms of one number both stay; the first occurrence is the one
						// kept.
						Set<String> set = new TreeSet<>();
						Telephone telephone = null;
						for (int i = 0; i < list.size(); i++) {
							telephone = list.get(i);
							String number = telephone.getText();
							if (number == null || "".equalsIgnoreCase(number)) {
								continue;
							}

							if (set.add(number)) {
								vcard.addProperty(telephone);
							}
						}
					}

					List<Email> emailList = vcs.getEmails();
					if (emailList != null && !emailList.isEmpty()) {
						Email email = null;
						for (int i = 0; i < emailList.size(); i++) {
							email = emailList.get(i);
							vcard.addProperty(email);
						}
					}

					String vcardString = Ezvcard.write(vcard).version(VCardVersion.V4_0).go();
					// The rewritten card goes to the sent folder under the original file name,
					// overwriting any file there, and the item then points at that copy.
					String filePath = JournalUtils.createFolderPath(context, 3, "sent");

					File newFile = new File(filePath, fileName);
					if (!newFile.exists()) {
						newFile.createNewFile();
					}

					BufferedWriter writer = new BufferedWriter(new FileWriter(newFile, false));
					writer.append(vcardString);
					writer.close();
					data.setPath(newFile.getAbsolutePath());
				}
			} catch (Exception ex) {
				ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, new StringBuilder("Error in editing vcf - ").append(ex.getLocalizedMessage()).toString());
			}
			// handle single text or url preview
			if(previewItems.size() == 1) {

				// Types 5 and 6 are a lone text item with and without an accepted link preview;
				// any other type, even alone, gets the thumbnail strip.
				int singleType = previewItems.get(0).getType();
				if(6 != singleType && 5 != singleType) {
					setupAttachments();
				} else {
					attachmentList.setVisibility(View.GONE);
					PreviewDataModel singleModel = previewItems.get(0);

					// supportInvalidateOptionsMenu makes onCreateOptionsMenu run again with the
					// flag now false.
					showDeleteAction = false;
					supportInvalidateOptionsMenu();

					container.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
					toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_background));
					conversationNames.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_background));
					textInputSection.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
					sendButton.setBackground(PreviewScreenActivity.this.getDrawable(R.drawable.bkg_send_btn));
					messageInput.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
					textUrlContainer.setBackground(PreviewScreenActivity.this.getDrawable(R.drawable.bkg_input_msg));

					cropButton.setVisibility(View.GONE);
					textUrlContainer.setVisibility(View.VISIBLE);

					if(messageInput != null && singleModel.getCaption() != null) {
						urlInfoContainer.setVisibility(View.GONE);
						// The watcher is attached before setText, so the initial caption also
						// passes through it.
						messageInput.addTextChangedListener(new PreviewTextWatcher(this));
						messageInput.setText(singleModel.getCaption());
						urlView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// handle multiple preview
				setupAttachments();
			}
		}
	}

	/**
	 * Fills selectedConvNames, previewItems, singleSelectedCid and conversationCache, and sets
	 * none of them when getIntent() is null. A saved list is used only when non-empty; otherwise
	 * the preview_selected_files extra is used, else an empty list.
	 */
	public final void loadIntentData(ArrayList<PreviewDataModel> savedPreviewList) {
		if(getIntent() != null) {

			if(getIntent().hasExtra("selected_conv_name")) {
				selectedConvNames = getIntent().getStringArrayListExtra("selected_conv_name");
			} else {
				selectedConvNames = new ArrayList<>();
			}

			if(savedPreviewList != null && !savedPreviewList.isEmpty()) {
				previewItems = savedPreviewList;
			} else {
				if(getIntent().hasExtra("preview_selected_files")) {
					previewItems = getIntent().getParcelableArrayListExtra("preview_selected_files");
				} else {
					previewItems = new ArrayList<>();
				}
			}

			if(getIntent().hasExtra("single_selected_cid")) {
				singleSelectedCid = getIntent().getStringExtra("single_selected_cid");
			}

			// A cache published by onSaveInstanceState is picked up here, so mention lookups
			// survive recreation.
			WeakHashMap<String, Conversation> cache = JournalismApplication.conversationCache;
			if(cache != null) {
				conversationCache = cache;
			} else {
				conversationCache = new WeakHashMap<>();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview_data_menu, menu);
		MenuItem item = menu.findItem(R.id.action_delete);
		item.setVisible(showDeleteAction);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_delete:
				// Yes on the confirmation goes to FileRemoveListener; No only closes the dialog.
				DialogInterface.OnClickListener listener = new FileRemoveListener(this);

				ChatUtils.showDialog(context, "Are you sure, that you to remove selected file?", false,
						"Yes", listener,
						"No", null);
				return true;
			// Up leaves without setting a result, after dropping the shared conversation cache
			// just as back does.
			case android.R.id.home:
				clearPreviewCache();
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the horizontal thumbnail strip over previewItems and shows the item at selectedPos,
	 * so the list must have an entry at that position.
	 */
	public final void setupAttachments() {
		attachmentLayoutManager = new LinearLayoutManager(context);
		((LinearLayoutManager) attachmentLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
		attachmentList.setLayoutManager(attachmentLayoutManager);
		previewAdapter = new PreviewAdapter(context, previewItems);
		// The restored position is set before the adapter is attached, so the right thumbnail is
		// highlighted from the first bind.
		previewAdapter.highlightedPosition = selectedPos;
		previewAdapter.listener = new PreviewAdapter.PreviewListener() {

			@Override
			public void onItemClicked(View view, int pos) {
				// Must run before the highlight moves: it saves the input into the old item and
				// loads the clicked item's caption.
				updateCaption(previewAdapter.highlightedPosition, pos);
				previewAdapter.highlightedPosition = pos;
				previewAdapter.notifyDataSetChanged();
				bindPreview(previewItems.get(pos));
			}
		};
		attachmentList.setAdapter(previewAdapter);
		bindPreview(previewItems.get(selectedPos));
	}

	/**
	 * Stores the current input as the caption of index, then shows the caption of selectedPos; the
	 * two may be the same, which sendFiles uses to normalise the highlighted caption in place.
	 */
	public final void updateCaption(int index, int selectedPos) {

		if(messageInput != null && messageInput.getEditableText() != null) {

			PreviewDataModel previewDataModel = previewItems.get(index);
			previewDataModel.setCaption(messageInput.getEditableText().toString());
			String replacedCaption = previewDataModel.getCaption();
			if(replacedCaption != null && !"".equalsIgnoreCase(replacedCaption.trim())) {
				// A non-blank caption has its emails replaced with names from conversationCache
				// before it is stored.
				replacedCaption = ChatUtils.replaceEmailsWithNames(replacedCaption, conversationCache, true);
				previewDataModel.setCaption(replacedCaption);
			}

			PreviewDataModel selectedModel = previewItems.get(selectedPos);
			if(selectedModel != null && selectedModel.getCaption() != null) {
				String caption = selectedModel.getCaption();
				SpannableStringBuilder formattedString = null;
				if(caption != null && !"".equalsIgnoreCase(caption.trim())) {
					// Mentions in the stored caption are turned back into spans for editing, and
					// the cursor then goes to the end of the text.
					formattedString = ChatUtils.linkifyMentions(context, caption, null);
				} else {
					formattedString = new SpannableStringBuilder("");
				}

				messageInput.setText(formattedString);
				messageInput.setSelection(messageInput.getText().length());
			} else {
				messageInput.setText("");
			}
		}
	}

	/**
	 * Shows one item in the main area by type: 1 as an image, 2 in the video trimmer, 3 and 4 as
	 * file info for audio and documents; other types only hide the crop button and the play
	 * section.
	 */
	public final void bindPreview(PreviewDataModel item) {
		if(item != null) {
			int type = item.getType();
			if(type == 1) {
				cropButton.setVisibility(View.VISIBLE);
			} else {
				cropButton.setVisibility(View.GONE);
			}

			playButtonSection.setVisibility(View.GONE);
			int start = 0, end = 0;
			long size = 0;

			if(type == 2) {
				start = item.getStartPosition();
				end = item.getEndPosition();
				size = item.getEstimatedSize();
			}

			if(type == 1) {
				//show image
				imageVideoContainer.setVisibility(View.VISIBLE);
				videoTrimmer.setVisibility(View.GONE);
				fileContainer.setVisibility(View.GONE);
				// Glide loads the file path into the preview, using the same drawable as both
				// placeholder and error image.
				RequestBuilder<Drawable> request = Glide.with(context).load(item.getPath());
				RequestOptions options = new RequestOptions()
						.placeholder(R.drawable.ree)
						.error(R.drawable.ree);
				request.apply(options);
				request.into(previewImage);
			} else if(type == 2) {
				//show trimmer
				imageVideoContainer.setVisibility(View.GONE);
				videoTrimmer.setVisibility(View.VISIBLE);
				fileContainer.setVisibility(View.GONE);

				if(videoTrimmer != null) {
					String path = item.getPath();
					File inputFile = new File(path);
					Uri vidUri = Uri.parse(inputFile.getPath());

					// The real file size is recorded here; onVideoTrimmed compares the trim
					// estimate against it to decide whether the video is trimmed on send.
					item.setSize(inputFile.length());
					int duration = getVideoDuration(vidUri);
					// The trimmer is restored to this item's last range and size estimate, so
					// switching between items keeps each video's cut.
					videoTrimmer.setMaxDuration(duration);
					videoTrimmer.setmStartPosition(item.getStartPosition());
					videoTrimmer.setmEndPosition(item.getEndPosition());
					videoTrimmer.setmEstimatedSize(item.getEstimatedSize());
					videoTrimmer.setOnTrimVideoListener(this);
					videoTrimmer.setOnHgLVideoListener(this);
					videoTrimmer.setVideoContainerType(11);
					videoTrimmer.setVideoURI(vidUri);
					videoTrimmer.setVideoInformationVisibility(true);
				}
			} else if(type == 3 || type == 4) {
				//show audio or document file info
				String filePath = item.getPath();

				imageVideoContainer.setVisibility(View.GONE);
				videoTrimmer.setVisibility(View.GONE);
				fileContainer.setVisibility(View.VISIBLE);

				File file = new File(item.getPath());
				Double fileSize = new Double(file.length());
				String size1 = "";
				DecimalFormat format = new DecimalFormat("#.##");
				// Example: 2,500,000 bytes is 2441.41 KB, which is over 1024, so it shows 2.38 MB;
				// exactly 1024 bytes is not over the limit and shows 1024 Byte.
				if (fileSize > 1024.0) {
					Double d1 = fileSize / 1024.0;
					if (d1.doubleValue() > 1024.0) {
						size1 = "" + format.format(Double.valueOf(d1.doubleValue() / 1024.0)) + " MB";
					} else {
						size1 = "" + format.format(d1) + " KB";
					}
				} else {
					size1 = "" + format.format(fileSize) + " Byte";
				}

				fileNameView.setText(file.getName());
				fileSizeView.setText(size1);
				// The path travels on the button's tag so that onClick can open it.
				viewFileButton.setTag(R.id.btn_view_play_file, filePath);
				fileIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
				viewFileButton.setVisibility(View.VISIBLE);
				
				if (type == 3) {
					fileIcon.setImageResource(R.drawable.ic_music_video_white_24dp);
					viewFileButton.setText("Play Audio");
				} else if (type == 4) {
					// A contact card gets an edit action, which onClick routes to the contact
					// dialog instead of an external viewer.
					if (filePath != null && filePath.trim().endsWith(".vcf")) {
						fileIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.lighter_grey));
						fileIcon.setImageResource(R.drawable.ic_person_100px);
						viewFileButton.setText("Edit Contact");
					} else {
						fileIcon.setImageResource(R.drawable.document);
						viewFileButton.setText("View File");
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 6709 is the request code passed to ImageCropper in onClick, so this handles crop
		// results: the cropped file replaces the highlighted item's path and its thumbnail and
		// preview are refreshed.
		if(resultCode == Activity.RESULT_OK && requestCode == 6709) {
			Uri resultUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			String filePath = resultUri.getPath();
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, TAG, filePath);
			if(previewAdapter != null) {
				int pos = previewAdapter.highlightedPosition;
				PreviewDataModel model = previewItems.get(pos);
				model.setPath(filePath);
				previewAdapter.notifyItemChanged(pos);
				bindPreview(previewItems.get(pos));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Drops the shared conversation cache before leaving, as the Up button does.
		clearPreviewCache();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.emoji_edit_text_input: {
				// Tapping the input while the emoji popup is open closes the popup.
				if(emojiPopup.isShowing()) {
					emojiPopup.toggle();
				}
				break;
			}
			case R.id.imgv_emoji: {
				emojiPopup.toggle();
				break;
			}
			case R.id.imgv_play_btn: {
				String vidPath = String.valueOf(v.getTag(R.id.imgv_play_btn));
				Uri videoURI = Uri.fromFile(new File(vidPath));
				if(!vidPath.equals("")){
					Intent intent = new Intent(Intent.ACTION_VIEW, videoURI);
					intent.setDataAndType(videoURI, "video/*");
					if (intent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(intent);
					} else {
						ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, "Unable to find suitable application to play video. Kindly install an application to play it.");
					}
				}
				break;
			}
			case R.id.imgbtn_crop: {
				// Only the highlighted item can be cropped, and only when it is an image with a
				// non-blank path; the output goes into the cropped folder under a name from
				// buildCroppedFileName.
				if (previewAdapter != null) {
					int pos = previewAdapter.highlightedPosition;

					if(previewItems.get(pos) != null) {
						PreviewDataModel model = previewItems.get(pos);
						String path = model.getPath().trim();
						if (!"".equalsIgnoreCase(path) && model.getType() == 1) {
							File toCropFile = new File(path);
							Uri inputUri = Uri.fromFile(toCropFile);

							String croppedFileName = ChatUtils.buildCroppedFileName(inputUri);
							File croppedDirectory = new File(JournalUtils.createFolderPath(context, 1, "cropped"));
							File outputFile = new File(croppedDirectory, croppedFileName);
							Uri outputUri = Uri.fromFile(outputFile);

							ImageCropper imageCropper = new ImageCropper(inputUri, outputUri);
							imageCropper.start((PreviewScreenActivity) context, 6709);
						}
					}
				}
				break;
			}
			case R.id.imgbtn_send: {

				// If any video's range was shrunk, those videos are trimmed first, and
				// trimNextFile calls sendFiles once the queue runs out; otherwise the files are
				// sent at once.
				if(!selectedIndexes.isEmpty()) {
					trimIndex = 0;
					trimQueue.addAll(selectedIndexes);
					trimNextFile();
				} else {
					sendFiles();
				}
				break;
			}
			case R.id.btn_view_play_file: {
				String fileURI = String.valueOf(v.getTag(R.id.btn_view_play_file));
				if (fileURI.endsWith(".vcf")) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					ContactSelectionDialog vcfDialog = new ContactSelectionDialog();
					vcfDialog.vcardPath = fileURI;
					vcfDialog.setOnContactSelectedListener(new PreviewListener(this));
					vcfDialog.show(fragmentManager, "phone_contact");
				} else {
					Uri fileUri = Uri.fromFile(new File(fileURI));
					Intent intent = new Intent(Intent.ACTION_VIEW);

					// The MIME type is looked up from the extension so the system can pick a
					// matching viewer.
					String extension = MimeTypeMap.getFileExtensionFromUrl(fileURI);
					String mimetype = null;
					if (extension != null) {
						mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					} else {
						mimetype = "application/*";
					}

					intent.setDataAndType(fileUri, mimetype);
					try {

						if (intent.resolveActivity(context.getPackageManager()) != null) {
							startActivity(intent);
						} else {
							Toast.makeText(context, "Unable to find suitable application to open attachment. Kindly install an application to open same.", Toast.LENGTH_LONG).show();
						}
					} catch (ActivityNotFoundException ex) {
						ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, new StringBuilder("openAttachment: ").append(ex.getLocalizedMessage()).toString());
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks video sizes, moves each file into the sent folder, fills in captions and link data,
	 * then returns the list as send_selected_files and finishes. Any exception is only logged, and
	 * the screen stays open.
	 */
	public final void sendFiles() {
		try {
			if (previewItems != null) {
				if (validateVideoSizes()) {
					String filePath;
					for (int index=0; index< previewItems.size(); index++) {
						PreviewDataModel selectedFile = previewItems.get(index);
						if (null != selectedFile.getPath()) {
							File srcFile = new File(selectedFile.getPath());
							filePath = JournalUtils.createFolderPath(context, 3, "sent");
							String newPath = filePath + File.separator + srcFile.getName();

							// A file already in the sent folder keeps its path; any other file is
							// copied there, and its source is deleted only when it lies under
							// storage directory 1.
							if (!newPath.equalsIgnoreCase(srcFile.getAbsolutePath())) {
								org.apache.commons.io.FileUtils.copyFile(srcFile, new File(newPath));
								if (srcFile.getAbsolutePath().contains(JournalUtils.getStorageDir(context, 1))) {
									srcFile.delete();
								}
								selectedFile.setPath(newPath);
							}
						}

						// A lone item takes its caption straight from the input; with several
						// items, only the highlighted one's caption still sits in the input and
						// needs saving.
						if(previewItems.size() == 1) {

							if(messageInput != null) {
								String caption = String.valueOf(messageInput.getText());
								selectedFile.setCaption(caption);
							}

							// The link fields come from urlPreview: secondaryId as the URL, the
							// title, and summary as the image URL.
							if(5 == selectedFile.getType() && urlPreview != null) {
								selectedFile.setUrl(urlPreview.secondaryId);
								selectedFile.setTitle(urlPreview.title);
								selectedFile.setImageUrl(urlPreview.summary);
							}
						} else if(previewAdapter != null && index == previewAdapter.highlightedPosition) {
							updateCaption(index, index);
						}
					}

					clearPreviewCache();
					Intent i = new Intent();
					i.putParcelableArrayListExtra("send_selected_files", previewItems);
					setResult(RESULT_OK, i);
					this.finish();
				} else {
					ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "No file selected to send");
				}
			} else {
				ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "No file selected to send");
			}
		} catch (Exception ex) {
			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, ex.getLocalizedMessage());
		}
	}

	/**
	 * Empties and detaches the conversation map shared with JournalismApplication; it is called on
	 * back, on Up and on send.
	 */
	public final void clearPreviewCache() {
		JournalismApplication.conversationCache = null;
		conversationCache.clear();
		conversationCache = null;
	}

	/**
	 * Returns true only when no earlier failure is pending and every type 2 item fits the limit; a
	 * failing video is added to invalidIndexes, which keeps later calls failing until
	 * onVideoTrimmed removes it.
	 */
	public final boolean validateVideoSizes() {
		boolean isValid = false;
		if(invalidIndexes.isEmpty()) {
			isValid = true;
			for (int index = 0; index < previewItems.size(); index++) {
				PreviewDataModel data = previewItems.get(index);
				if (2 == data.getType()) {
					String path = data.getPath();
					// videos are limited to 25 MB
					boolean isSizeValid = ChatUtils.isFileWithinSize(path, 26214400L);

					if (!isSizeValid) {
						long estimatedSize = data.getEstimatedSize();

						// With no trim estimate the file size decides, otherwise the estimate
						// does. For example, an estimate of 0 with a size of 30,000,000 exceeds
						// 26,214,400 and fails, while an estimate of 20,000,000 passes even for a
						// larger file.
						if (estimatedSize == 0 && data.getSize() > 26214400L || estimatedSize > 26214400L) {
							invalidIndexes.add(index);
							isValid = false;
						}
					}
				}
			}
		}

		if(!isValid && !invalidIndexes.isEmpty()) {
			DialogInterface.OnClickListener invalidVideoListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Ok jumps to the first failing video, saving the current caption first, so
					// the user can trim that video.
					if(invalidIndexes.get(0) != null && -1 != invalidIndexes.get(0) && invalidIndexes.get(0) < previewItems.size()) {
						int invalidIndex = invalidIndexes.get(0);
						updateCaption(previewAdapter.highlightedPosition, invalidIndex);
						previewAdapter.highlightedPosition = invalidIndex;
						previewAdapter.notifyDataSetChanged();
						bindPreview(previewItems.get(invalidIndex));
					}
				}
			};
			ChatUtils.showDialog(context, "Kindly reduced the size of the video.", false, "Ok", invalidVideoListener, null, null);
		}
		return isValid;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match the ones onCreate reads; the cache is handed to JournalismApplication
		// rather than the Bundle, and loadIntentData picks it up from there.
		if(previewAdapter != null) {
			outState.putInt("orient_selected_file_pos", previewAdapter.highlightedPosition);
		}

		if(previewItems != null && !previewItems.isEmpty()) {
			outState.putParcelableArrayList("orient_selected_files",
					previewItems);
		}

		if(conversationCache != null && !conversationCache.isEmpty()) {
			JournalismApplication.conversationCache = conversationCache;
		} else {
			// An empty cache is not handed over, so loadIntentData starts a fresh map instead.
			JournalismApplication.conversationCache = null;
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts a metadata task only for a new non-empty URL. When the text has no URL but a
	 * different one was seen before, clears the preview and sets the lone item back to type 6.
	 * Finding the same URL again does nothing.
	 */
	public void fetchUrlPreview(String msg) {
		String url = ChatUtils.findFirstUrl(msg, lastUrl);

		if (!"".equals(url) && ! url.equalsIgnoreCase(lastUrl)) {
			lastUrl = url;

			if (urlTask != null) {
				urlTask.cancel(true);
				urlTask = null;
			}
			urlTask = new ChatUtils.UrlMetaDataTask(handler);
			urlTask.execute(url);
		} else if(!url.equalsIgnoreCase(lastUrl)){
			lastUrl = "";
			urlPreview = null;
			setSendState(false);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only messages with what 10 are read as link metadata; in the ChatMessageKey, primaryId
		// holds the status, secondaryId the URL and summary the image URL.
		if (msg != null && msg.what == 10) {

			urlPreview = (ChatMessageKey) msg.obj;
			try {
				// The preview is kept only on success with a URL, some title or image, and
				// non-blank input; otherwise the card is blanked, urlPreview is dropped and the
				// item falls back to type 6.
				if ((urlPreview.primaryId != null && "success".equalsIgnoreCase(urlPreview.primaryId.trim()))
						&& (urlPreview.secondaryId != null && !"".equalsIgnoreCase(urlPreview.secondaryId.trim()))
						&& (urlPreview.title != null || urlPreview.summary != null)
						&& (messageInput != null && !"".equalsIgnoreCase(String.valueOf(messageInput.getText()).trim()))) {

					if (urlPreview.title != null && !"".equals(urlPreview.title.trim())) {
						titleView.setText(urlPreview.title);
					} else {
						// Without a title, the URL itself is shown.
						titleView.setText(urlPreview.secondaryId);
					}

					if (urlPreview.summary != null && !"".equals(urlPreview.summary.trim())) {
						RequestBuilder<Drawable> request = Glide.with(this).load(urlPreview.summary);
						RequestOptions options = new RequestOptions()
								.placeholder(R.drawable.ree)
								.error(R.drawable.ree);
						request.apply(options);
						request.into(thumbnailView);
					} else {
						RequestBuilder<Drawable> request = Glide.with(this).load(Integer.valueOf(R.drawable.ree));
						RequestOptions options = new RequestOptions()
								.placeholder(R.drawable.ree)
								.error(R.drawable.ree);
						request.apply(options);
						request.into(thumbnailView);
					}

					setSendState(true);
				} else {
					titleView.setText("");
					RequestBuilder<Drawable> request = Glide.with(this).load(Integer.valueOf(R.drawable.ree));
					RequestOptions options = new RequestOptions()
							.placeholder(R.drawable.ree)
							.error(R.drawable.ree);
					request.apply(options);
					request.into(thumbnailView);
					urlPreview = null;
					setSendState(false);
				}
			} catch (Exception e) {
				ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", new StringBuilder("showUrlPreview: ").append(e.getLocalizedMessage()).toString());
				urlPreview = null;
				setSendState(false);
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Applies only to a lone item: true shows the link card and marks the item type 5, false hides
	 * it and marks type 6, which sendFiles uses to decide whether to attach the link fields.
	 */
	public final void setSendState(boolean status) {
		if (urlInfoContainer != null && previewItems != null && previewItems.size() == 1) {
			if (status) {
				urlInfoContainer.setVisibility(View.VISIBLE);
				previewItems.get(0).setType(5);
			} else {
				urlInfoContainer.setVisibility(View.GONE);
				previewItems.get(0).setType(6);
			}
		}
	}

	/**
	 * Creates a throwaway MediaPlayer only to read the duration in milliseconds, and releases it
	 * at once.
	 */
	public final int getVideoDuration(Uri uri) {
		MediaPlayer player = MediaPlayer.create(PreviewScreenActivity.this, uri);
		int duration = player.getDuration();
		player.release();
		return duration;
	}
	
	/**
	 * Handles the queue entry at trimIndex. onTrimSuccess and onError advance trimIndex and call
	 * back here; once the queue is used up, the trim state is reset and sendFiles runs.
	 */
	public final void trimNextFile() {
		if(trimIndex < trimQueue.size()) {
			currentIndex = trimQueue.get(trimIndex);
			if(-1 != currentIndex && currentIndex < previewItems.size()) {
				PreviewDataModel data = previewItems.get(currentIndex);
				int start = data.getStartPosition();
				int end = data.getEndPosition();
				String path = data.getPath();
				String filePath = JournalUtils.createFolderPath(context, 1, "cropped") + File.separator;
				ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG, "Using default path - " + filePath);

				int diff = end - start ;
				File inputFile = new File(path);
				Uri vidUri = Uri.parse(inputFile.getPath());
				
				int vidDuration = getVideoDuration(vidUri);
				// A range that covers the whole video skips the task and reports the original uri
				// as the result directly.
				if(start <= 0 && end >= vidDuration) {
					// nothing trimmed, keep the original file
					onTrimSuccess(vidUri);
				} else {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(PreviewScreenActivity.this, vidUri);
					String vidStringTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					long vidTimeMultisec = Long.parseLong(vidStringTime);

					// trimmed clips are at least one second long
					if(diff < 1000) {
						// Example: start 2000 and end 2400 give diff 400 and an increase of 600;
						// in a 10000 ms video end becomes 3000, but in a 2500 ms video only 100 ms
						// remain after end, so start moves to 1400 instead.
						int desiredIncrease = 1000 - diff;
						long endRemain = vidTimeMultisec - end;

						if(endRemain > desiredIncrease) {
							end = end + desiredIncrease;
						} else {
							if(start > desiredIncrease) {
								start = start - desiredIncrease;
							}
						}
					}

					// The progress dialog goes up first, then MediaSaveTask runs through Loader,
					// writing into the cropped folder.
					showProgress();
					Loader.execute(new MediaSaveTask(PreviewScreenActivity.this, "", 0L, "",
							inputFile, filePath, start, end));
				}
			}
		} else {
			// Clearing selectedIndexes keeps the next send from trimming these videos again.
			trimIndex = 0;
			trimQueue.clear();
			selectedIndexes.clear();
			sendFiles();
		}
	}
	
	@Override
	public void onDestroy() {
		// Drops the view references and dismisses the progress dialog so that it does not outlive
		// the window.
		super.onDestroy();
		toolbar = null;
		imageVideoContainer = null;
		previewImage = null;
		playButtonSection = null;
		playButton = null;
		fileContainer = null;
		fileIcon = null;
		fileNameView = null;
		fileSizeView = null;
		viewFileButton = null;
		emojiIcon = null;
		messageInput = null;
		cropButton = null;
		sendButton = null;
		conversationNames = null;
		attachmentList = null;
		attachmentLayoutManager = null;
		previewAdapter = null;
		suggestionList = null;
		suggestionLayoutManager = null;
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		context = null;
	}

	/**
	 * Shows or hides a list; a null view is ignored.
	 */
	public final void setViewVisibility(boolean isVisible, RecyclerView view) {
		if(view != null) {
			if (isVisible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTrimSuccess(Uri uri) {
		// runOnUiThread keeps the list update and the start of the next trim on the UI thread; the
		// result's path replaces the item's path before trimIndex moves on.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = uri.getPath();
					PreviewDataModel data = previewItems.get(currentIndex);
					data.setPath(path);
					trimIndex++;
					trimNextFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onError(String message) {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A failed trim leaves the item's original file in place and moves on to the next queued
		// video.
		trimIndex++;
		trimNextFile();
	}

	@Override
	public void onTrimCancelled() {

	}

	@Override
	public void onVideoTrimmed(int start, int end, long estimatedSize) {
		if(previewAdapter != null) {
			int index = previewAdapter.highlightedPosition;
			if(previewItems != null && !previewItems.isEmpty()) {
				if(index >= 0 && index < previewItems.size()) {
					PreviewDataModel data = previewItems.get(index);
					data.setStartPosition(start);
					data.setEndPosition(end);
					data.setEstimatedSize(estimatedSize);
					previewAdapter.notifyItemChanged(index);
					// Boxing makes this List.remove(Object), which removes the value index rather
					// than the element at that position.
					invalidIndexes.remove(new Integer(index));
					if(estimatedSize < data.getSize()) {
						selectedIndexes.add(index);
					} else {
						// A range that did not shrink the file drops the item from the trim set,
						// so send keeps the whole file.
						selectedIndexes.remove(index);
					}
				}
			}
		}
	}

	/**
	 * Static bridge that ContactLoadTask uses to toggle the suggestion list.
	 */
	public static void setSuggestionVisibility(PreviewScreenActivity activity, boolean isVisible, RecyclerView suggestionList) {
		activity.setViewVisibility(isVisible, suggestionList);
	}

	/**
	 * Classifies a file by substring of the MIME type from ChatUtils: image gives 1, video 2,
	 * audio 3 and anything else 4, the type codes used across this screen.
	 */
	public static int getFileType(Context context, File file) {

		String mimeType = ChatUtils.getMimeTypeFor(context, file.getName());

		if (mimeType.contains("image")) {
			return 1;
		} else if (mimeType.contains("video")) {
			return 2;
		} else if (mimeType.contains("audio")) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * The small preview image of a picked file: a video's first frame or the image scaled down;
	 * null for other files.
	 */
	public static Bitmap getThumbnail(Context context, File file) {
		int type = getFileType(context, file);
		if (type == 2) {
			// Videos get the platform's mini-kind frame, read from the file path.
			return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		} else if (type == 1) {
			Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
			// extractThumbnail scales and centre-crops to 96 by 96; an image that cannot be
			// decoded gives null.
			return image == null ? null : ThumbnailUtils.extractThumbnail(image, 96, 96);
		}
		return null;
	}

	// loads the members of a conversation for mention suggestions
	public class ContactLoadTask extends AsyncTask<String, Object, Void> {

		public ContactSuggestionAdapter adapter;
		public List<Conversation> conversations = new ArrayList<>();
		public Context context;
		public RecyclerView recyclerView;
		public EmojiEditText editText;

		public ContactLoadTask(Context context, RecyclerView recyclerView, EmojiEditText editText) {
			this.context = context;
			this.recyclerView = recyclerView;
			this.editText = editText;
		}

		@Override
		public Void doInBackground(String... strings) {
			if (context != null && strings[0] != null) {
				conversations.clear();
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = resolver.query(ConversationUserListProvider.contentUri, null,
						"cid=? AND profileid!=?",
						new String[]{strings[0], RediffApplication.appHelper.getString("email",
								"DefaultUser")}, "dispname ASC");
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							conversations.add(new Conversation(cursor));
						}
						cursor.close();
					} catch (Exception ex) {
						if (!cursor.isClosed()) {
							cursor.close();

						}
					}
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			if (!conversations.isEmpty()) {
				PreviewScreenActivity.setSuggestionVisibility(PreviewScreenActivity.this, true, recyclerView);
				MentionSuggestionListener suggestionListener = new MentionSuggestionListener(this);
				if (recyclerView.getAdapter() != null) {
					adapter = (ContactSuggestionAdapter) recyclerView.getAdapter();
					adapter.setContext(context);
					adapter.setItems(conversations);
					adapter.listener = suggestionListener;
					adapter.notifyDataSetChanged();
				} else {
					adapter = new ContactSuggestionAdapter(context, conversations);
					adapter.listener = suggestionListener;
					recyclerView.setAdapter(adapter);
				}
			} else {
				PreviewScreenActivity.setSuggestionVisibility(PreviewScreenActivity.this, false, recyclerView);
			}
			super.onPostExecute(aVoid);
		}
	}

	@Override
	public void showProgress() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}

		String position = " ";

		if (trimQueue.size() > 1) {
			position = trimIndex + 1 + "" + "/" + selectedIndexes.size();
		}
		progressDialog.setMessage(getString(R.string.trimming_progress, position));
		progressDialog.show();
	}

	@Override
	public void hideProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Runs once typing has paused: finds a link in the input, or for blank input cancels any
	 * running lookup and clears the preview.
	 */
	public Runnable typingRunnable = new Runnable() {
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();

			// With the default 500 ms delay this reduces to curTime > lastTypingTime; a larger
			// typingDelayMs requires the input to have been idle for typingDelayMs minus 500 ms.
			if(curTime > lastTypingTime + typingDelayMs - 500L) {
				String input = String.valueOf(messageInput.getText());

				if(!"".equalsIgnoreCase(input.trim())) {
					fetchUrlPreview(input);
				} else {
					if (urlTask != null) {
						urlTask.cancel(true);
						urlTask = null;
						urlPreview = null;
					}

					urlPreview = null;
					setSendState(false);
				}
			}
		}
	};
}
