/*
 * Provides the screen for writing a blog post draft with a title, body, comma-separated labels, a
 * location and up to three photos or videos, each with its own caption. Each thumbnail ImageView's
 * tag holds the file path of its media (null marks an empty slot), and its content description
 * holds that item's caption; `imagePaths` lists the same paths in the order they were added. Media
 * arrives through `onActivityResult`: gallery picks and several other request codes are first
 * routed through `EditorActivity` under request 111, and that result then fills the first empty
 * slot. `saveDraft` writes one `BlogProvider` row plus one `AttachmentDB` row per path, all
 * sharing `draftKey`. `onViewCreated` reads those rows back when the fragment was built with a
 * key.
 */
package app.chat.ui;

import app.nav.NavMenuHelper;
import app.ui.adapter.DialogItemAdapter;
import app.chat.message2.AppConstants;
import app.journal.location.LocationAction;
import app.journal.location.LocationPicker;
import app.chat.message.ItemHolder;
import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.CaptureActivity;
import com.jallenor.android.journalism.ui.EditorActivity;
import com.jallenor.android.journalism.provider.LocationHelperImpl;
import com.jallenor.android.journalism.ui.LocationButton;
import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BlogPostFragment extends Fragment implements OnClickListener,
		OnItemClickListener {

	/**
	 * Joins the in-memory label list so it can be compared with the label text stored in a draft
	 * row.
	 */
	public static final CharSequence SEPARATOR = ", ";

	public ImageView cameraBackground, mainImage, imageOne, imageTwo,
			imageThree, playIcon;
	public EditText titleInput, contentInput, labelsInput,
			imageDescriptionInput;
	public View cameraButton, galleryButton, contentView, rootView;
	public BloggerActivity activity;
	public LinearLayout imagesContainer, footer;
	/**
	 * View id of the thumbnail slot currently chosen; the caption field writes into this slot's
	 * content description, and edit and delete act on it.
	 */
	public int selectedImageId;
	public MultiAutoCompleteTextView labelsAutoComplete;
	/**
	 * Media file paths in the order they were added; the first entry is saved as the draft's
	 * display image.
	 */
	public ArrayList<String> imagePaths;
	public Address lastAddress;


	/**
	 * Number of media items added, persisted under "count"; reaching 3 triggers the maximum-images
	 * toast in the add paths.
	 */
	public int imageCount;
	
	/**
	 * Camera/gallery chooser from `showImageChooser`; the add paths and `saveDraft` hide or
	 * dismiss it when it exists.
	 */
	public AlertDialog chooserDialog;
	public ArrayAdapter<String> labelsAdapter;
	public List<String> labels;

	/**
	 * Saved under "key" in `onSaveInstanceState` and parsed back in `onActivityCreated`.
	 */
	public Uri pendingUri;
	/**
	 * Caption returned by the last editor result; `addImage` and the capture branch copy it onto
	 * the slot they fill.
	 */
	public String caption;
	/**
	 * When true, `onPause` saves the draft silently; actions that leave the screen on purpose
	 * clear it first, and `onStart` sets it again.
	 */
	public boolean shouldAutoSave = true;

	public Timer autoSaveTimer;
	public TimerTask autoSaveTask;
	/**
	 * True when the fragment was created for an existing draft, which makes `onViewCreated` load
	 * it from the provider.
	 */
	public boolean hasDraft;
	/**
	 * Shared key that links the draft row to its attachment rows in both content providers.
	 */
	public String draftKey;
	public Button editButton, deleteButton;
	public ImageButton attachPhotosButton;
	/**
	 * When non-null, `toggleLocation` shows its items instead of starting a new location fetch.
	 */
	public SuggestionList draft;
	public String labelsText;
	public LocationAction presenter;
	public LocationButton locationButton;
	/**
	 * Currently chosen location; `saveDraft` stores its title and url as the draft's location
	 * text.
	 */
	public Suggestion locationInfo;
	public ImageView locationRemoveButton, labelsClearButton;

	public BlogPostFragment() {
	};

	/**
	 * A non-null key marks the fragment as editing that stored draft; a null key leaves it as a
	 * new post.
	 */
	public BlogPostFragment(String key) {
		if (key != null) {
			this.hasDraft = true;
			this.draftKey = key;
		}
	}

	/** Returns the current image count and then increments it. */
	public static int incrementImageCount(BlogPostFragment fragment) {
		return fragment.imageCount++;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// A key passed to the constructor takes precedence over the one restored from saved state.
		if (savedInstanceState != null && draftKey == null) {
			draftKey = savedInstanceState.getString("draft_key");
		}
		// A new post gets a key built from the current time in milliseconds, so repeated
		// auto-saves update the same row instead of inserting new ones.
		if (draftKey == null) {
			draftKey = "uid_" + System.currentTimeMillis();
		}
		// The options menu stays off until media is added or a draft is loaded; the camera,
		// gallery and draft paths turn it on.
		setHasOptionsMenu(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (menu != null) {
			// Clears items contributed by the host activity, so only the post actions are shown.
			menu.clear();
		}
		inflater.inflate(R.menu.post_actions, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("callback", "oncraete viwe");
		// The cast assumes the host is a `BloggerActivity`; later calls use `activity` for views,
		// dialogs and toasts.
		activity = ((BloggerActivity) getActivity());

		final SharedPreferences prefs = getActivity().
				getPreferences(Context.MODE_PRIVATE);

		// Read only once, when the view is built, so the camera and gallery listeners below keep
		// this value even after "Never" is chosen in the GPS dialog.
		final boolean neverAsk = prefs.getBoolean("never_ask",
				false);

		contentView = inflater.inflate(R.layout.blog_post_screen, null);
		footer = (LinearLayout) contentView.findViewById(R.id.footer);

		contentView.findViewById(R.id.camera_launcher);

		imagePaths = new ArrayList<String>();
		rootView = contentView.findViewById(R.id.rootview);
		titleInput = ((EditText) contentView.findViewById(R.id.blog_post_title));
		contentInput = ((EditText) contentView
				.findViewById(R.id.blog_post_content));
		labelsInput = ((EditText) contentView
				.findViewById(R.id.blog_post_labels));
		labelsClearButton = (ImageView) contentView
				.findViewById(R.id.blog_post_labels_clear);
		labelsClearButton.setOnClickListener(this);

		locationRemoveButton = (ImageView) contentView
				.findViewById(R.id.location_remove_button);
		locationRemoveButton.setOnClickListener(this);
		locationButton = (LocationButton) contentView
				.findViewById(R.id.blogger_location_button);
		locationButton.setOnClickListener(this);
		attachPhotosButton = (ImageButton) contentView
				.findViewById(R.id.attachPhotos);
		attachPhotosButton.setOnClickListener(this);

		cameraBackground = (ImageView) contentView
				.findViewById(R.id.camera_launcher_background);
		mainImage = (ImageView) contentView.findViewById(R.id.image_large);
		imageOne = (ImageView) contentView.findViewById(R.id.imageOne);
		imageTwo = (ImageView) contentView.findViewById(R.id.imageTwo);
		imageThree = (ImageView) contentView.findViewById(R.id.imageThree);

		mainImage.setOnClickListener(this);
		imageOne.setOnClickListener(this);
		imageTwo.setOnClickListener(this);
		imageThree.setOnClickListener(this);

		cameraButton = contentView.findViewById(R.id.ivButtonCamera);
		galleryButton = contentView.findViewById(R.id.ivButtonGallery);
		labelsAutoComplete = ((MultiAutoCompleteTextView) contentView
				.findViewById(R.id.blog_post_labels));
		// Opens the picker and, when device location is off and the user has not opted out, resets
		// the location UI and offers to open GPS settings.
		galleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery();
				setHasOptionsMenu(true);
				if (!isLocationEnabled(getActivity())) {

					if (!neverAsk) {
						clearLocation();
						showGpsDialog();
					}
				}
			}
		});
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCamera();
				setHasOptionsMenu(true);
				if (!isLocationEnabled(getActivity())) {

					if (!neverAsk) {
						clearLocation();
						showGpsDialog();
					}
				}
			}
		});

		imageDescriptionInput = (EditText) contentView
				.findViewById(R.id.image_content_description);
		// Each edit of the caption field is copied into the selected slot's content description,
		// which `saveDraft` later encodes into the draft row.
		imageDescriptionInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity().findViewById(selectedImageId) != null) {
					getActivity().findViewById(selectedImageId)
							.setContentDescription(s.toString());
				}
			}
		});

		imagesContainer = (LinearLayout) contentView
				.findViewById(R.id.linear_images);
		// The first slot starts selected, so a caption typed before any thumbnail is tapped goes
		// to slot one.
		selectedImageId = imageOne.getId();
		if (mainImage != null) {
			mainImage.requestFocus();
		}

		// A new post with no saved state starts with the empty layout; a draft or a recreated
		// fragment shows the editing footer and content right away and asks about GPS, without
		// checking the never-ask preference.
		if (!hasDraft && savedInstanceState == null)
			this.refreshAttachments();
		else {
			footer.setVisibility(View.VISIBLE);
			cameraBackground.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);
			if (!isLocationEnabled(getActivity())) {
				clearLocation();
				showGpsDialog();
			}

		}

		final Button createButton = (Button) contentView
				.findViewById(R.id.bt_create);

		final Button cancelButton = (Button) contentView
				.findViewById(R.id.bt_cancel);

		// Clearing `shouldAutoSave` before saving makes `saveDraft(false)` replace this screen
		// with the drafts list.
		createButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shouldAutoSave = false;
				saveDraft(false);
			}
		});
		// Clearing `shouldAutoSave` keeps the upcoming `onPause` from saving the abandoned post.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shouldAutoSave = false;
				getFragmentManager().popBackStack();
			}
		});

		editButton = (Button) contentView.findViewById(R.id.b_edit);
		deleteButton = (Button) contentView.findViewById(R.id.b_delete);
		deleteButton.setText("DELETE");
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete,
				0, 0, 0);
		editButton.setText("EDIT");
		editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit, 0,
				0, 0);
		// Opens the main image in the editor under request 111 with delete=true; videos (paths
		// containing "mp4") and an empty main image are rejected.
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mainImage.getTag() == null) {
					return;
				} else if (mainImage.getTag().toString().contains("mp4")) {
					Toast.makeText(activity, "Cannot edit video",
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(getActivity(), EditorActivity.class);

				intent.putExtra("file_path", mainImage.getTag().toString());
				intent.putExtra("media_type", true);
				intent.putExtra("return_to_cam", true);
				intent.putExtra("preview", false);
				intent.putExtra("delete", true);

				// The selected slot's path is dropped from `imagePaths` and its tags cleared
				// before launch, so the edited file returned by the editor fills a free slot
				// rather than adding a duplicate.
				if (getActivity().findViewById(selectedImageId).getTag() != null) {
					imagePaths.remove(getActivity()
							.findViewById(selectedImageId).getTag().toString());
					mainImage.setTag(null);
					getActivity().findViewById(selectedImageId).setTag(null);
					startActivityForResult(intent, 111);
				}

				else {
					Toast.makeText(activity, "Cannot edit", Toast.LENGTH_LONG)
							.show();
					return;
				}

			}
		});
		// Deletes whatever the main image shows; `removeImage` then rebuilds the thumbnail row.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeImage(mainImage.getTag());

			}
		});
		playIcon = (ImageView) contentView.findViewById(R.id.image_play);
		return contentView;
	}

	/**
	 * Re-enables auto-save after any action that turned it off, restarts location lookup and
	 * attaches a `LabelsWatcher` bound to this fragment to the label field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("callback", "onstart");
		shouldAutoSave = true;
		initLocation();
		labelsAutoComplete.addTextChangedListener(new LabelsWatcher(this));

	}

	@Override
	public void onResume() {
		super.onResume();

		autoSaveTask = new NoOpTimerTask(this);
		autoSaveTimer = new Timer();
		// Runs the task after 1 ms and then every 30000 ms (30 s); `onPause` cancels the task.
		autoSaveTimer.scheduleAtFixedRate(autoSaveTask, 1, 30000);
		Log.d("callback", "onresume");

	}

	/**
	 * The keys written here are read back by `onCreate` ("draft_key") and `onActivityCreated` (the
	 * others).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("count", imageCount);
		outState.putStringArrayList("arr", imagePaths);
		outState.putString("draft_key", draftKey);
		if (pendingUri != null) {
			outState.putString("key", pendingUri.toString());
		}
	}

	/**
	 * Runs only when no `draft` is set; a new `LocationPicker` presenter is created on each call.
	 * With no chosen location and location services on, the fetching state is shown and
	 * `LocationHelperImpl` starts a lookup; with services off, the unavailable state is shown.
	 */
	public void initLocation() {

		if (this.draft == null) {
			presenter = new LocationPicker(this);
			if (presenter != null) {
				if (locationInfo == null && isLocationEnabled(getActivity())) {
					((LocationPicker) presenter).showFetchingState();
					new LocationHelperImpl(this).fetch();
				} else if (!isLocationEnabled(getActivity())) {
					((LocationPicker) presenter).showUnavailableState();
				}
			}
			
		}

	}

	/**
	 * Always makes the remove button visible. Without a `draft` it restarts the fetch; with one,
	 * it shows the options for an already chosen location, or snaps to the draft's first item and
	 * remembers it.
	 */
	public void toggleLocation() {
		activity.findViewById(R.id.location_remove_button).setVisibility(View.VISIBLE);
		if (draft == null) {
			if (presenter != null) {
				((LocationPicker) presenter).showFetchingState();
			}

			initLocation();
		} else {
			if (locationInfo != null) {
				((LocationPicker) presenter).showLocationOptions(draft,
						locationInfo, lastAddress);
				return;
			}
			if (draft.items.size() > 0) {
				((LocationPicker) presenter)
						.showSnappedLocation(draft.getItem(0), draft);
				this.locationInfo = draft.getItem(0);
			}
		}
	}

	public void clearLocation() {
		if (locationInfo == null) {
			locationInfo = null;

			if (presenter != null) {
				((LocationPicker) presenter).showUnavailableState();
			}
		}
	}

	/**
	 * Does nothing when no view in the activity has focus, since the window token comes from the
	 * focused view.
	 */
	public void hideKeyboard() {
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Auto-save runs only while `shouldAutoSave` is true; on this path `saveDraft` stays on screen
	 * because the flag is still set.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("callback", "onpause");
		if (shouldAutoSave) {
			saveDraft(false);
		}
		autoSaveTask.cancel();

	}

	/**
	 * Rebuilds the thumbnails from the saved path list after recreation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			String key = savedInstanceState.getString("key");
			if (key != null) {
				pendingUri = Uri.parse(key);
			}
			imageCount = savedInstanceState.getInt("count");
			imagePaths = savedInstanceState.getStringArrayList("arr");
			if (imagePaths != null) {
				// For each path, the main image takes the first one, and the path also goes into
				// the first empty slot; for paths A and B, A fills the main image and slot one,
				// and B fills slot two. Paths beyond three are kept in the list but not shown.
				for (String imagepath : imagePaths) {
					Uri imageUri = Uri.parse("file://" + imagepath);
					if (mainImage.getTag() == null) {
						showImage(imagepath, mainImage, imageUri);
					}
					if (imageOne.getTag() == null) {

						showImage(imagepath, imageOne, imageUri);
					}

					else if (imageTwo.getTag() == null) {
						showImage(imagepath, imageTwo, imageUri);
					} else if (imageThree.getTag() == null) {

						showImage(imagepath, imageThree, imageUri);
					}
				}
			}

		}
	}

	/**
	 * Request 111 carries results that include "image_uri" (camera capture or editor); other
	 * results with data are first sent to the editor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if ((requestCode == 111) && (result != null)
				&& (result.getStringExtra("image_uri") != null)) {

			// A "delete" flag means the edited file replaces the currently selected item, so that
			// item's path and tags are cleared first.
			if (result.getBooleanExtra("delete", false)) {
				imagePaths.remove(getActivity().findViewById(selectedImageId)
						.getTag().toString());
				mainImage.setTag(null);
				getActivity().findViewById(selectedImageId).setTag(null);
			}

			footer.setVisibility(View.VISIBLE);
			cameraBackground.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);

			caption = result.getStringExtra("caption");

			// Action "SHOW_CAM" marks a still image, shown through `showImage`; any other action
			// is treated as video and handled by `addImage`.
			if (result.getAction().equals("SHOW_CAM")) {
				Uri uri = Uri.parse("file://"
						+ result.getStringExtra("image_uri"));
				String path = result.getStringExtra("image_uri");

				scanNewPicture();
				// The count rises before the check, so the third item added while the chooser is
				// open shows the maximum-images toast.
				imageCount++;
				if (chooserDialog != null) {
					chooserDialog.hide();
					if (imageCount >= 3) {
						Toast.makeText(activity, getString(R.string.add_product_max_image),
								Toast.LENGTH_LONG).show();
					}
				}
				// The new item becomes the main image only when none is shown; it then goes into
				// the first empty thumbnail slot and carries the returned caption.
				if (mainImage.getTag() == null) {
					showImage(path, mainImage, uri);
					imageDescriptionInput.setText(caption);
				}
				if (imageOne.getTag() == null) {
					showImage(path, imageOne, Uri.parse(uri.toString()));
					imageOne.setContentDescription(caption);
				} else if (imageTwo.getTag() == null) {
					showImage(path, imageTwo, uri);
					imageTwo.setContentDescription(caption);
				} else if (imageThree.getTag() == null) {
					showImage(path, imageThree, uri);
					imageThree.setContentDescription(caption);
				}

				// The path is added even when all three slots are full, so `imagePaths` can list
				// more items than are visible.
				imagePaths.add(path);
				refreshAttachments();
				if (mainImage.getTag() != null
						&& mainImage.getTag().toString().contains("mp4")) {
					playIcon.setVisibility(View.VISIBLE);

				}

			} else {
				Uri.parse("file://"
						+ result.getStringExtra("image_uri"));
				addImage(result.getStringExtra("image_uri"));
			}

		} else {

			// Requests 3 and 5 skip the base handler; every other code, including 6, is passed to
			// it.
			if ((requestCode != 5) && (requestCode != 3)) {
				super.onActivityResult(requestCode, resultCode, result);
			}
			// 0 is `Activity.RESULT_CANCELED`, so a cancelled pick changes nothing.
			if (resultCode == 0) {
				return;
			}
			// Request 6 replaces the selected item: its path is removed, the count drops by one
			// and the draft flag is cleared before the new media goes to the editor.
			if (requestCode == 6) {
				imageCount--;
				hasDraft = false;
				imagePaths.remove((String) getActivity()
						.findViewById(selectedImageId).getTag());

				getActivity().findViewById(selectedImageId).setTag(null);
				mainImage.setTag(null);
			}

			// The picked content uri is sent to the editor under request 111, so it returns
			// through the first branch above.
			if ((requestCode == 5) || (requestCode == 3)
					|| (requestCode == 6)) {

				Intent intent = new Intent(getActivity(), EditorActivity.class);
				intent.putExtra("file_path", result.getData().toString());
				Log.d("gallery", result.getData().toString());
				intent.putExtra("media_type", true);
				intent.putExtra("return_to_cam", true);
				intent.putExtra("preview", false);
				startActivityForResult(intent, 111);

			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("callback", "onstop");
	}

	/**
	 * Loads the stored draft for `draftKey`: its text fields, labels, location, captions, display
	 * image and attachment thumbnails.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (hasDraft) {
			final String key = draftKey;
			setHasOptionsMenu(true);

			hasDraft = true;
			Cursor query = getActivity().getContentResolver().query(
					BlogProvider.contentUri, null, "unique_key = ? ",
					new String[] { key }, null);
			if (query != null) {
				// Each matching row repopulates the form; the key is unique per draft, so normally
				// a single row is read.
				while (query.moveToNext()) {
					this.draftKey = query.getString(query
							.getColumnIndex("unique_key"));

					String title = query.getString(query
							.getColumnIndex("title"));

					titleInput.setText(title == null ? "" : title);

					String content = query.getString(query
							.getColumnIndex("content"));

					contentInput.setText(content == null ? "" : content);

					// The stored label text is applied only when it differs from the current list
					// joined with ", "; for example "news, , travel" becomes the list [news,
					// travel], backing comma-tokenized autocompletion.
					if ((labels == null) || !labels.isEmpty()) {
						labelsText = query.getString(query
								.getColumnIndex("label"));

						if (!TextUtils.isEmpty(labelsText)
								&& ((labels == null) || labels.isEmpty() || !((String) TextUtils
										.join(SEPARATOR, labels))
										.equals(labelsText))) {

							if (!TextUtils.isEmpty(labelsText)) {
								String[] parts = labelsText.split(",");
								labels = new ArrayList<String>();
								for (String part : parts) {
									String trimmed = part.trim();
									if (!TextUtils.isEmpty(trimmed)) {
										labels.add(trimmed);
									}
								}
							} else {
								labels = null;
							}
							labelsAdapter = new ArrayAdapter<String>(activity,
									R.layout.simple_autocomplete_dropdown_item,
									labels);
							if (labelsAutoComplete != null) {
								labelsAutoComplete.setAdapter(labelsAdapter);
								labelsAutoComplete.setText(labelsText);
								labelsAutoComplete
										.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
							}
						}
					}

					String location = query.getString(query
							.getColumnIndex("location"));

					// Only an already chosen location gets the stored title; the stored text is
					// otherwise not parsed back into a location.
					if (locationInfo != null) {
						locationInfo.title = location;
					}

					toggleLocation();

					String upLoadedImageDesc = query.getString(query
							.getColumnIndex("image_desc"));
					// Captions were saved as URL-encoded values joined by commas, so splitting on
					// commas (with surrounding spaces) and URL-decoding restores them; "a%2C+b,,c"
					// yields "a, b", "" and "c". Trailing empty captions are dropped by `split`.
					String[] arrOfStr = upLoadedImageDesc
							.split("\\s*,\\s*");

					for (int i = 0; i < arrOfStr.length; i++) {

						try {
							arrOfStr[i] = URLDecoder.decode(
									arrOfStr[i], "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
					}
					List<String> caption = Arrays.asList(arrOfStr);
					String main = query.getString(query
							.getColumnIndex("display_image"));
					// The 100 ms delay posts work after the current layout pass; the display image
					// is handed to `OpenMediaRunnable`.
					mainImage.postDelayed(new OpenMediaRunnable(this, main), 100);
					if (caption.size() > 0) {
						imageDescriptionInput.setText(caption.get(0));

					}

					// Attachment rows share the draft's key; each path is handed with the caption
					// list to a `ThumbnailLoader` posted on slot one.
					Cursor attachments = getActivity().getContentResolver()
							.query(AttachmentDB.contentUri, null,
									"unique_key = ? ", new String[] { key },
									null);

					while (attachments.moveToNext()) {
						String path = attachments.getString(attachments
								.getColumnIndex("path"));
						imageOne.postDelayed(new ThumbnailLoader(this, path, caption), 100);
					}
					attachments.close();
				}

			}
			// The first slot is selected after loading, matching the initial state of a new post.
			selectedImageId = imageOne.getId();
			if (query != null) {
				query.close();
			}
			refreshAttachments();
			titleInput.requestFocus();

		}
	}

	/**
	 * Runs when the chooser dialog is cancelled; the flag argument is not read.
	 */
	public static void onChooserCancelled(BlogPostFragment object, boolean b) {
		object.refreshAttachments();
	}

	public void labelsClearButtonClicked(View v) {
		labelsInput.setText("");
	}

	/**
	 * Handles thumbnail taps, location controls, the label clear button and the attach button that
	 * were registered in `onCreateView`.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.image_large:
			String path = (String) view.getTag();

			// An empty main image opens the chooser; a filled one opens the editor in preview
			// mode, as video for paths containing "mp4" and as an image for paths containing
			// "jpg".
			if (path == null) {
				showImageChooser();
			} else if (path.contains("mp4")) {
				Intent intent = new Intent(getActivity(), EditorActivity.class);
				intent.putExtra("file_path", (String) view.getTag().toString());
				intent.putExtra("media_type", false);
				intent.putExtra("return_to_cam", true);
				intent.putExtra("preview", true);
				startActivity(intent);
			}
			else if (path.contains("jpg")) {

				Intent intent = new Intent(getActivity(), EditorActivity.class);
				intent.putExtra("file_path", (String) view.getTag().toString());
				intent.putExtra("media_type", true);
				intent.putExtra("return_to_cam", true);
				intent.putExtra("preview", true);
				startActivity(intent);

			}
			break;
		// An empty slot opens the chooser; a filled one is shown in the main image, becomes
		// selected and loads its caption into the caption field.
		case R.id.imageOne:
			if ((view.getTag() == null)) {

				showImageChooser();

			} else {
				if (view.getTag().toString().contains("mp4")) {
					showVideoThumbnail(mainImage, view.getTag().toString());
				} else {

					showImage((String) view.getTag(), mainImage,
							Uri.parse("file://" + view.getTag().toString()));
				}
				selectedImageId = view.getId();

				if (getActivity().findViewById(selectedImageId)
						.getContentDescription() != null) {
					imageDescriptionInput.setText(getActivity().findViewById(
							selectedImageId).getContentDescription().toString());
				} else {
					imageDescriptionInput.setText(null);
				}

			}

			break;
		case R.id.imageTwo:
			// Unlike slots one and three, this slot becomes selected before the empty check, so it
			// stays selected even when the chooser opens.
			selectedImageId = view.getId();
			if ((view.getTag() == null)) {
				showImageChooser();

			} else {
				if (view.getTag().toString().contains("mp4")) {
					showVideoThumbnail(mainImage, view.getTag().toString());
				} else {

					showImage((String) view.getTag(), mainImage,
							Uri.parse("file://" + view.getTag().toString()));
				}

				if (getActivity().findViewById(selectedImageId)
						.getContentDescription() != null) {
					imageDescriptionInput.setText(getActivity().findViewById(
							selectedImageId).getContentDescription().toString());
				} else {
					imageDescriptionInput.setText(null);
				}

			}

			break;
		case R.id.imageThree:
			if ((view.getTag() == null)) {
				showImageChooser();

			} else {
				if (view.getTag().toString().contains("mp4")) {
					showVideoThumbnail(mainImage, view.getTag().toString());
				} else {
					showImage((String) view.getTag(), mainImage,
							Uri.parse("file://" + view.getTag().toString()));

				}
				selectedImageId = view.getId();
				if (getActivity().findViewById(selectedImageId)
						.getContentDescription() != null) {
					imageDescriptionInput.setText(getActivity().findViewById(
							selectedImageId).getContentDescription().toString());
				} else {
					imageDescriptionInput.setText(null);
				}

			}

			break;
		case R.id.location_remove_button:

			removeLocation();
			break;
		case R.id.blogger_location_button:
			toggleLocation();
			break;
		case R.id.blog_post_labels_clear:
			labelsClearButtonClicked(view);
			break;

		// Forwards the click to the first empty slot, which opens the chooser; when all three
		// slots are filled only the maximum-images toast appears.
		case R.id.attachPhotos:
			if (activity.findViewById(R.id.imageOne).getTag() == null) {
				onClick(activity.findViewById(R.id.imageOne));
			} else if (activity.findViewById(R.id.imageTwo).getTag() == null) {
				onClick(activity.findViewById(R.id.imageTwo));
			} else if (activity.findViewById(R.id.imageThree).getTag() == null) {
				onClick(activity.findViewById(R.id.imageThree));
			} else {
				Toast.makeText(activity, getString(R.string.add_product_max_image),
						Toast.LENGTH_LONG).show();
			}
			break;

		}

	}

	/**
	 * Shows the not-set state and hides the remove button; `locationInfo` itself is left
	 * unchanged.
	 */
	public void removeLocation() {

		((LocationPicker) presenter).showNotSetState();
		activity.findViewById(R.id.location_remove_button).setVisibility(View.GONE);
	}

	/**
	 * "Open Settings" opens the system location settings; "Never" stores never_ask=true in the
	 * activity's private preferences, read in `onCreateView`.
	 */
	public void showGpsDialog() {
		(new AlertDialog.Builder(activity))
				.setTitle("Location not available, Open GPS?")
				.setMessage("Activate GPS to use use location services?")
				.setPositiveButton("Open Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								activity.startActivity(intent);
							}
						})
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setNegativeButton("Never",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = getActivity()
										.getPreferences(Context.MODE_PRIVATE)
										.edit();
								editor.putBoolean("never_ask", true);
								editor.commit();
							}
						}).show();

	}

	/**
	 * The send item saves the draft and posts it; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_send) {
			saveDraft(true);
		}
		return true;
	}

	/**
	 * Reads `Settings.Secure.LOCATION_MODE`; when the setting is missing the mode stays 0, which
	 * equals `LOCATION_MODE_OFF`, so the result is false.
	 */
	public static boolean isLocationEnabled(Context c) {
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(c.getContentResolver(),
					Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * Forwards the index to the presenter; requires `presenter` to have been created by
	 * `initLocation`.
	 */
	public void selectLocationIndex(int index) {
		((LocationPicker) presenter).selectOption(index);
	}

	/**
	 * Applies the option picked in the location list: the suggestion is snapped, keeping the
	 * holder of its point when one is given; null clears the location.
	 */
	public void bindSnappedLocation(ItemHolder holder, Suggestion s) {
		if (s == null) {
			((LocationPicker) presenter).showNotSetState();
			return;
		}
		if (holder != null) {
			s.category = holder;
		}
		((LocationPicker) presenter).showSnappedLocation(s, draft);
	}

	/**
	 * Positions match the order of the list built in `showImageChooser`: 0 is the camera and 1 is
	 * the gallery.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		switch (position) {
		case 0:
			launchCamera();
			break;
		case 1:
			openGallery();
			break;

		}

	}

	/**
	 * Turning off auto-save keeps `onPause` from saving while the capture activity is in front;
	 * the result returns under request 111.
	 */
	public void launchCamera() {
		shouldAutoSave = false;
		footer.setVisibility(View.VISIBLE);
		cameraBackground.setVisibility(View.GONE);
		rootView.setVisibility(View.VISIBLE);

		if (chooserDialog != null)
			chooserDialog.dismiss();
		Intent i = new Intent(this.getActivity(), CaptureActivity.class);
		startActivityForResult(i, 111);

	}

	/**
	 * Lets the user pick one JPEG document; the result returns under request code 3.
	 */
	public void openGallery() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/jpeg");
		startActivityForResult(intent, 3);

	}

	/**
	 * Broadcasts a media-scanner request for a file uri built from the public Pictures directory.
	 */
	public final void scanNewPicture() {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File("file://"
				+ Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Writes the form to the draft row and its attachment rows. With `shouldPost` it starts the
	 * upload or asks the user to log in, then opens the home menu; otherwise, when auto-save is
	 * already off (the create button), it shows the drafts list. Auto-save is off afterwards until
	 * `onStart`.
	 */
	public final void saveDraft(boolean shouldPost) {
		getActivity();

		String caption = "";

		String title = titleInput.getText().toString();
		if (title.isEmpty()) {
			title = getString(R.string.no_title);
		}
		String contentbodyhtml = contentInput.getText().toString();
		if (contentbodyhtml.isEmpty()) {
			contentbodyhtml = "";
		}
		String labels = labelsInput.getText().toString();
		if (labels.isEmpty()) {

			labels = "";
		}
		// Builds exactly three URL-encoded captions joined by two commas; encoding turns commas
		// inside a caption into "%2C", so `onViewCreated` can split on commas. Captions "a, b",
		// none and "c" become "a%2C+b,,c".
		try {

			String img1Desc = "";
			String img2Desc = "";
			String img3Desc = "";
			if (imageOne.getContentDescription() != null) {
				String img1 = URLEncoder.encode(imageOne
						.getContentDescription().toString(), "UTF-8");
				img1Desc += img1 + ",";
			} else {
				img1Desc += "" + ",";
			}
			if (imageTwo.getContentDescription() != null) {
				String img2 = URLEncoder.encode(imageTwo
						.getContentDescription().toString(), "UTF-8");
				img2Desc += img2 + ",";
			} else {
				img2Desc += "" + ",";
			}
			if (imageThree.getContentDescription() != null) {
				String img3 = URLEncoder.encode(imageThree
						.getContentDescription().toString(), "UTF-8");
				img3Desc += img3;
			} else {
				img3Desc += "";
			}
			caption = img1Desc + img2Desc + img3Desc;

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String location = "";
		// The location is saved as "title, url", and only when a chosen location has a non-empty
		// title.
		if ((this.locationInfo != null) && !this.locationInfo.title.isEmpty())
			location = locationInfo.title + ", "
					+ (locationInfo.url);

		String[] array = imagePaths.toArray(new String[0]);
		String main_image = "";
		if (imagePaths.size() != 0) {
			main_image = imagePaths.get(0);
		}

		long currentTimeMillis = System.currentTimeMillis();

		ContentResolver cr = getActivity().getContentResolver();

		final ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", contentbodyhtml);
		values.put("label", labels);
		values.put("location", location);
		values.put("unique_key", draftKey);
		values.put("display_image", main_image);
		values.put("last_updated", currentTimeMillis);
		values.put("sync_state", 0);

		values.put("image_desc", caption);

		// `update` returns the number of rows changed: an existing draft has its old attachment
		// rows removed before re-insertion, and a new draft gets its row inserted.
		boolean existed = cr.update(BlogProvider.contentUri, values,
				"unique_key = ? ", new String[] { draftKey }) > 0;
		if (existed) {
			cr.delete(AttachmentDB.contentUri, "unique_key = ? ",
					new String[] { draftKey });
		} else {
			cr.insert(BlogProvider.contentUri, values);
		}
		Log.d("image_loader", "inserting" + values.get("display_image").toString());
		// One attachment row per path, holding the file's name, absolute path and size, with retry
		// count and state starting at 0.
		for (String element : array) {
			File file = new File(element);
			ContentValues cv = new ContentValues();
			cv.put("displayname", file.getName());
			cv.put("path", file.getAbsolutePath());
			cv.put("size", file.length());
			cv.put("retrycount", 0);
			cv.put("state", 0);
			cv.put("unique_key", draftKey);
			cr.insert(AttachmentDB.contentUri, cv);
		}

		if (chooserDialog != null)
			chooserDialog.dismiss();
		if (chooserDialog != null)
			chooserDialog.dismiss();

		hideKeyboard();
		if (shouldPost) {

			shouldAutoSave = false;
			// Uploading needs the login flag from the app's shared helper; the title is read back
			// from the row just saved and passed with the key to `UploadAttachmentService`.
			if (RediffApplication.appHelper.getBoolean(
					"rediffmp_login_done", false)) {

				Cursor query = getActivity().getContentResolver().query(
						BlogProvider.contentUri, null, "unique_key = ? ",
						new String[] { draftKey }, null);
				String title1 = "";
				if ((query != null) && query.moveToNext()) {
					title1 = query.getString(query.getColumnIndex("title"));
				}
				if (query != null)
					query.close();

				Intent uploadDraft = new Intent(this.getActivity(),
						UploadAttachmentService.class);
				{
					uploadDraft.setAction(AppConstants.uploadAttachKey);
					uploadDraft.putExtra("unique_key", draftKey);
					uploadDraft.putExtra("title", title1);
					this.getActivity().startService((uploadDraft));
				}
			}

			else {
				Toast.makeText(getActivity(), getString(R.string.login_confirm),
						Toast.LENGTH_LONG).show();
			}
			NavMenuHelper.getInstance().launchHomeMenu((BloggerActivity) getActivity());
		} else if (!shouldAutoSave) {
			// Replaces this fragment in `content_frame` with the drafts list, passing "showfilter"
			// = false.
			Fragment fragment = new BlogDraftsFragment(1355);
			Bundle argg = new Bundle();
			argg.putBoolean("showfilter", false);
			fragment.setArguments(argg);
			FragmentManager fragmentManager = getActivity()
					.getSupportFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(
							R.id.content_frame,
							fragment
					).commit();
		}
		shouldAutoSave = false;

	}

	/**
	 * Builds a two-entry list dialog (camera, gallery) whose clicks go to `onItemClick`;
	 * cancelling it calls `onChooserCancelled`.
	 */
	public final void showImageChooser() {
		ArrayList<String> files = new ArrayList<String>();
		files.add(getString(R.string.add_product_camera));
		files.add(getString(R.string.add_product_gallery));
		AlertDialog.Builder x = new AlertDialog.Builder(getActivity());
		View choiceViewList = View.inflate(getActivity(),
				R.layout.layout_dialog_chooser, null);
		x.setView(choiceViewList);
		TextView top = (TextView) choiceViewList
				.findViewById(R.id.textView_addnewproduct);
		top.setText(getString(R.string.add_product_from));
		ListView addNewPro_lv = (ListView) choiceViewList
				.findViewById(R.id.listView1);
		DialogItemAdapter adapter = new DialogItemAdapter(getActivity(),
				R.layout.item_text, files);
		addNewPro_lv.setAdapter(adapter);
		addNewPro_lv.setOnItemClickListener(this);

		chooserDialog = x.create();
		chooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onChooserCancelled(BlogPostFragment.this, true);

			}
		});
		chooserDialog.show();
	}

	/**
	 * Removes the path from `imagePaths`, empties the selected slot, then rebuilds the thumbnail
	 * row and picks a new main image.
	 */
	public void removeImage(Object tag) {
			
		if(imagePaths!=null)
		imagePaths.remove(tag);

		((ImageView) contentView.findViewById(selectedImageId))
				.setImageResource(R.drawable.add_new_image);

		((ImageView) contentView.findViewById(selectedImageId)).setTag(null);

		// Filled slots are re-added first in slot order and empty ones after, so a remaining item
		// sits in front; removing B from A, B, C gives the order one, three, two.
		imagesContainer.removeAllViews();
		if (imageOne.getTag() != null) {
			imagesContainer.addView(imageOne);
		} else {
			imageOne.setTag(null);
			imageOne.setImageResource(R.drawable.ic_content_add_box);
		}
		if (imageTwo.getTag() != null) {
			imagesContainer.addView(imageTwo);
		} else {
			imageTwo.setTag(null);
			imageTwo.setImageResource(R.drawable.ic_content_add_box);
		}
		if (imageThree.getTag() != null) {
			imagesContainer.addView(imageThree);
		} else {
			imageThree.setTag(null);
			imageThree.setImageResource(R.drawable.ic_content_add_box);
		}

		if (imageOne.getTag() == null) {
			imagesContainer.addView(imageOne);
		}
		if (imageTwo.getTag() == null) {

			imagesContainer.addView(imageTwo);
		}
		if (imageThree.getTag() == null) {
			imagesContainer.addView(imageThree);
		}

		// The first child becomes selected; if it holds media it fills the main image, otherwise
		// the main image returns to the placeholder.
		ImageView front = (ImageView) imagesContainer.getChildAt(0);

		selectedImageId = front.getId();
		if (front.getTag() != null) {
			if (!front.getTag().toString().contains("mp4")) {

				showImage(front.getTag().toString(), mainImage, Uri
						.parse("file://" + front.getTag().toString()));
			} else {

				showVideoThumbnail(mainImage, front.getTag().toString());
			}
		} else {
			mainImage.setImageResource(R.drawable.add_new_image);
			playIcon.setVisibility(View.GONE);

			mainImage.setTag(null);
		}

		// The count never goes below zero; at zero the main image tag is cleared as well.
		if (imageCount != 0) {
			imageCount--;
		}
		if (imageCount == 0) {
			mainImage.setTag(null);
		}

		// Empty slots are hidden depending on whether slot three is filled; when three is empty,
		// empty slots one and two are hidden.
		if (imageThree.getTag() == null) {
			if (imageTwo.getTag() == null) {
				imageTwo.setVisibility(View.GONE);
			}
			if (imageOne.getTag() == null) {
				imageOne.setVisibility(View.GONE);
			}
		} else if (imageTwo.getTag() == null && imageOne.getTag() == null) {

			imageOne.setVisibility(View.GONE);

		}

	}

	public final void refreshAttachments() {
	}

	/**
	 * Adds a video: its thumbnail fills the main image if that is empty and the first empty slot,
	 * carrying the current caption, and its path is appended to `imagePaths`.
	 */
	public final void addImage(final String url) {
		scanNewPicture();
		imageCount++;
		if (chooserDialog != null) {
			chooserDialog.hide();
			if (imageCount >= 3) {
				Toast.makeText(activity, getString(R.string.add_product_max_image),
						Toast.LENGTH_LONG).show();
			}
		}

		if (mainImage.getTag() == null) {

			showVideoThumbnail(mainImage, url);
			imageDescriptionInput.setText(caption);
		}

		if (imageOne.getTag() == null) {
			showVideoThumbnail(imageOne, url);
			imageOne.setContentDescription(caption);

		} else {

			if (imageTwo.getTag() == null) {
				showVideoThumbnail(imageTwo, url);
				imageTwo.setContentDescription(caption);
			}

			else {
				if (imageThree.getTag() == null) {
					showVideoThumbnail(imageThree, url);
					imageThree.setContentDescription(caption);
				}
			}

		}
		imagePaths.add(url);
		refreshAttachments();
	}

	public final void showVideoThumbnail(final ImageView imageView, final String path) {
		// The tag is set before the delayed load, so the slot already counts as filled for later
		// checks.
		imageView.setTag(path);

		if (imageView.getId() == R.id.image_large)
			playIcon.setVisibility(View.VISIBLE);
		// After 500 ms a micro-size frame is taken from the video file at `path` and the view is
		// made visible.
		imageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MICRO_KIND);
				imageView.setImageBitmap(bmThumbnail);
				imageView.setTag(path);
				imageView.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	/**
	 * The tag is set and the view measured right away; decoding runs 100 ms later, when the view
	 * is more likely to have its laid-out size.
	 */
	public final void showImage(final String path, final ImageView imageView,
			final Uri uri) {
		imageView.setTag(path);
		imageView.setVisibility(View.VISIBLE);
		imageView.measure(0, 0);

		if (!path.contains("mp4")) {
			playIcon.setVisibility(View.GONE);
		}
		imageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
					// A bounds-only pass reads the image size without allocating pixels; the
					// second pass decodes with the chosen sample size.
					bmpFactoryOptions.inJustDecodeBounds = true;
					InputStream is = activity.getContentResolver()
							.openInputStream(uri);
					BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
					is.close();
					int targetWidth = imageView.getWidth();
					int targetHeight = imageView.getHeight();
					int actualHeight = bmpFactoryOptions.outHeight;
					int actualWidth = bmpFactoryOptions.outWidth;
					// The factor doubles while both halved sides divided by it stay larger than
					// the view; a 4000x3000 image in a 500x400 view gives 1 → 2 → 4, stopping at
					// 375 ≤ 400, so it decodes at about 1000x750. A view with zero size keeps the
					// factor doubling until a halved side divided by it reaches 0.
					int inSampleSize = 1;
					if (actualHeight > targetHeight || actualWidth > targetWidth) {
						int halfHeight = actualHeight / 2;
						int halfWidth = actualWidth / 2;

						while (((halfHeight / inSampleSize) > targetHeight)
								&& ((halfWidth / inSampleSize) > targetWidth)) {
							inSampleSize *= 2;
						}
					}

					bmpFactoryOptions.inSampleSize = inSampleSize;
					bmpFactoryOptions.inJustDecodeBounds = false;
					InputStream in = activity.getContentResolver()
							.openInputStream(uri);
					Bitmap bmp = BitmapFactory.decodeStream(in, null,
							bmpFactoryOptions);
					// The rotation is looked up by the uri's path, so only file uris indexed by
					// the media store can be rotated.
					bmp = applyExifRotation(activity, bmp,uri);
					imageView.setImageBitmap(bmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, 100);
	}
	
	/**
	 * Rotates the bitmap by the orientation stored in the media store row whose data column equals
	 * the uri's path; with no such row the orientation stays 0 and the same bitmap is returned.
	 */
	public static Bitmap applyExifRotation(Context c, Bitmap bmp,Uri uri) {
		  int orientation = 0;

		  Cursor cur = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  new String[]{
	                MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
	                MediaStore.Images.ImageColumns.ORIENTATION
	    } , MediaStore.Images.ImageColumns.DATA+"=?", new String[] { uri.getPath() }, null);
		  if (cur != null && cur.getCount()!=0) {
			  cur.moveToFirst();
		      orientation = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));


		  }
		cur.close();
		  Bitmap rotateBitmap = null;
		  // A rotation such as 90 builds a new rotated bitmap and recycles the input, so callers
		  // must use only the returned bitmap.
		  if (orientation != 0) {
		      Matrix matrix = new Matrix();
		      matrix.postRotate(orientation);
		      rotateBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		      bmp.recycle();
		  }
		  else {
			  rotateBitmap = bmp;
		  }
		return rotateBitmap;
		  
	}
}
