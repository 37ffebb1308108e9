/*
 * Hosts a ChatFragment in chat_frame, set up from the launching intent's extras, and relays
 * callbacks from dialogs and the emoji panel. Filter and user-selection results go to listeners
 * that other code registers through weak references. Emoji input and backspace act on
 * activeFragment's messageInput, so setActiveFragment must be called before the emoji panel is
 * used. onBundle swaps in a fresh ChatFragment built from a given bundle. Each resume checks a
 * stored login flag and closes the activity when it is not set.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message.Address2;
import app.chat.message.Conversation;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.ui.AddUserDialogFragment;
import app.chat.ui.FilterDialogFragment;
import app.chat.ui.GuruMasterFragment;
import app.chat.message2.ChatNotifier;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChatActivity extends AppCompatActivity implements FilterDialogFragment.FilterDialogListener,
	EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, AddUserDialogFragment.SelectionCallback,
	ChatFragment.BundleCallback, GuruMasterFragment.GuruMasterListener {

	public Toolbar toolbar;
	public ChatFragment chatFragment;
  	public String conversationId;
	public File outputFile;
	public Bundle extras;
    /**
     * The activity holds registered listeners only weakly; once a listener is collected, its
     * callbacks are dropped without notice.
     */
    public WeakReference<FilterDialogFragment.FilterDialogListener> dialogListenerRef;
    public WeakReference<AddUserDialogFragment.SelectionCallback> chatListenerRef;
    /**
     * Emoji callbacks dereference this field directly, so it must be set through setActiveFragment
     * before they arrive.
     */
    public ChatFragment activeFragment;
	
	public void setChatListener(AddUserDialogFragment.SelectionCallback listener) {
        this.chatListenerRef = new WeakReference<>(listener);
    }

	public void setConversationId(String cid) {
		this.conversationId = cid;
	}
	
	public String getConversationId() {
		return this.conversationId;
	}
	
	public Toolbar getToolbar() {
		return this.toolbar;
	}

	public File getOutputFile() {
		return this.outputFile;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	
	/**
	 * After the default back handling, the fragment back stack is also popped; the toolbar's Up
	 * button routes here too.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ChatActivity.this.getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		setContentView(R.layout.chat_activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        EmojiEditText messageInput = (EmojiEditText) findViewById(R.id.message_input);
		// Adding Toolbar to Main screen
		setSupportActionBar(toolbar);
		// The Up arrow is enabled here and handled as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(getToolbar() != null) {
			getToolbar().setBackgroundColor(getResources().getColor(R.color.toolbar_background));
		}

		chatFragment = new ChatFragment();

		extras = intent.getExtras();
		if (extras != null) {
			String cid = extras.getString("cid");
			String convname = extras.getString("convname");

			toolbar.setTitle(convname);
			// The whole extras bundle becomes the fragment's arguments, so every key the launcher
			// passed, such as cid and convname, reaches it. Without extras the fragment starts
			// with no arguments and the toolbar keeps its default title.
			chatFragment.setArguments(extras);
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.chat_frame, chatFragment)
				.commit();

		// Refresh ChatNotifier
		if (getApplicationContext() != null) {
			// The shared notifier is reset each time the activity is created, as long as an
			// application context is available.
			ChatNotifier.chatNotifier.reset(getApplicationContext());
		}

		final int currentapiVersion = Build.VERSION.SDK_INT;
		Window window = getWindow();
		// setStatusBarColor takes effect only when the system bars draw their own background and
		// translucent status is off, hence these two flag changes first.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.status_background));

		toolbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				

			}
		});

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(activeFragment.messageInput);
    }

    @Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the stored intent is replaced; onCreate does not run again, so the fragment that is
		// shown keeps its original arguments.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing login flag defaults to false, so the activity finishes on any resume until the
		// flag is stored as true.
		if (!RediffApplication.appHelper.getBoolean(
				"rediffmp_login_done", false)) {
			finish();
		}
		
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		return false;
	}

    @Override
    public void onUsersSelected(ArrayList<Conversation> selectedContacts, String chatType, String title) {
        // Results are forwarded only while a listener is registered and still reachable; otherwise
        // they are discarded.
        if (chatListenerRef != null && chatListenerRef.get() != null) {
            chatListenerRef.get().onUsersSelected(selectedContacts, chatType, title);
        }
    }

    @Override
    public void onBundle(Bundle bundle) {
        // Each call builds a new fragment that replaces whatever sits in chat_frame;
        // activeFragment is not changed here.
        Fragment fragment = new ChatFragment();
        fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.chat_frame, fragment)
				.commit();
    }

    public void setDialogListener(FilterDialogFragment.FilterDialogListener listener) {
        this.dialogListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onFilterApplied(DialogFragment dialogFragment, ArrayList<Follower> values, int type) {
        // Filter results are passed on only while the weakly held dialog listener is still alive.
        if (dialogListenerRef != null && dialogListenerRef.get() != null) {
            dialogListenerRef.get().onFilterApplied(dialogFragment, values, type);
        }
    }

    /**
     * The confirm, search, category and cancel filter callbacks are accepted but have no effect
     * here.
     */
    @Override
    public void onFilterConfirmed(DialogFragment dialogFragment, ArrayList<SectionItem> result, int type) {
    }

    @Override
    public void onFilterSearch(DialogFragment dialogFragment, MediaItem mediaItem, int type) {
    }

    @Override
    public void onCategoriesChanged(DialogFragment dialogFragment, ArrayList<Address2> reports, int type) {
    }

    @Override
    public void onFilterCancelled(DialogFragment dialogFragment, int type) {
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // The emoji is inserted into the active fragment's message input.
        EmojiconsFragment.input(activeFragment.messageInput, emojicon);
    }

    public void setActiveFragment(ChatFragment fragment) {
        this.activeFragment = fragment;
	}

	public void setOutputFile(File path) {
		this.outputFile = path;
	}

}
