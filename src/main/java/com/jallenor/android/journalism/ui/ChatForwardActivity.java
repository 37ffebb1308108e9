/*
 * Screen for choosing where to forward content. It styles the toolbar and status bar and shows the
 * title "Forward to...", which a non-blank sendTitle extra overrides. It raises an OK-only dialog
 * for each warning extra that is present (oversized files, restricted upload, file not
 * downloaded). Finally it hosts a ChatForwardFragment in conv_frame, passing it all the launching
 * extras plus the intent action.
 */
package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.chat.ui.ChatForwardFragment;
import app.chat.message2.ChatUtils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallenor.android.enterprisechat.R;

public class ChatForwardActivity extends AppCompatActivity {
	public Toolbar toolbar;
	public ChatForwardFragment forwardFragment;

    public Window window;

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = null;
        
		setContentView(R.layout.chatforward_activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		
        // Adding Toolbar to Main screen
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final int currentapiVersion = Build.VERSION.SDK_INT;
		window = getWindow();
        // The status bar colour applies only with system-bar background drawing on and translucent
        // status off, hence these flag changes.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        if (window != null) {
        	int statuscolor = getResources().getColor(R.color.status_conversations);
        	// The second lookup overwrites the first, so the status bar ends up with
        	// status_background.
        	statuscolor = getResources().getColor(R.color.status_background);
            window.setStatusBarColor(statuscolor); 
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_conversations));
		// Likewise, only toolbar_background stays applied to the toolbar.
		toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
		toolbar.setTitle("Forward to...");
		
		extras = getIntent().getExtras();
		if (extras != null) {
			String sendTitle = extras.getString("sendTitle");
			// A title that is blank after trimming, such as "  ", is ignored and "Forward to..."
			// stays.
			if (sendTitle != null && !"".equalsIgnoreCase(sendTitle.trim())) {
				toolbar.setTitle(sendTitle);
			}
			
			
		}

		// The invalid file names are joined with ". " and then with the size-restriction message
		// before being shown.
		String strFiles = getIntent().getStringExtra("invalidFiles");
		if(strFiles != null) {
			// FileSize
            ChatUtils.showDialog(ChatForwardActivity.this,
                    AppUtils.concatBuilderPair(strFiles, ". ").append(getString(R.string.msg_file_size_restriction)).toString(),
                    false, "Ok", null, null, null);
		}
		
		// Each warning extra is checked on its own, so two or three dialogs can be raised
		// together.
		String strResult= getIntent().getStringExtra("uploadRestricted");
		if(strResult != null)
			ChatUtils.showDialog(ChatForwardActivity.this, strResult, false, "Ok", null, null, null);
		
		strResult= getIntent().getStringExtra("fileNotDwlded");
		if(strResult != null)
			ChatUtils.showDialog(ChatForwardActivity.this, strResult, false, "Ok", null, null, null);
		
		// Pass the extras and the intent action on to the fragment
		Bundle arguments = new Bundle();
		// Extras are copied only when the launching intent carries them, because putAll
		// needs a bundle.
		if (extras != null) arguments.putAll(extras);
		// The launching action travels under "re_c_action"; it may be null when the intent has no
		// action.
		arguments.putString("re_c_action", intent.getAction());	
		forwardFragment = new ChatForwardFragment();

		forwardFragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
                    .replace(R.id.conv_frame, forwardFragment)
                    .commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_forward_activity, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button

	    case android.R.id.home:

	        // Up is handled as a plain back press.
	        onBackPressed();
               return true;
	    
	    default:
	    	return super.onOptionsItemSelected(item);
		}
	}
	

}
