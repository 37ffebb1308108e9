/*
 * Hosts a ContactForwardFragment for picking contacts. onCreate styles the toolbar and status bar,
 * passes the launching intent's action to the fragment as the "re_c_action" argument, and places
 * the fragment in conv_frame. The toolbar's up button and an options menu inflated from
 * chat_forward_activity are handled here; other menu items go to the default handling.
 */
package com.jallenor.android.journalism.ui;

import app.chat.ui.ContactForwardFragment;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jallenor.android.enterprisechat.R;

public class PhoneContactActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public String action;
    public Window window;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the intent carries no action; it is passed to the fragment unchanged.
        action =getIntent().getAction();
        setContentView(R.layout.chatforward_activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        window=getWindow();
        final int Sdk_int = Build.VERSION.SDK_INT;
        if (Sdk_int >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (window != null)
        {
            int conversationStatusBarColor = getResources().getColor(R.color.status_conversations);
            int statusBarColor =getResources().getColor(R.color.status_background);
            window.setStatusBarColor(statusBarColor);
        }
        // Two colours are applied in a row, and the second, toolbar_background, is the one that
        // remains.
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_conversations));
        //setting background to toolbar
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        toolbar.setTitle("Contacts to send...");

        Bundle args = new Bundle();
        args.putString("re_c_action", action);

        Fragment fragment = new ContactForwardFragment();
        fragment.setArguments(args);
        // replace removes any fragment already in conv_frame, so a recreated activity ends up with
        // one fresh ContactForwardFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.conv_frame, fragment).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_forward_activity, menu);
        // The superclass result is returned so the inflated items remain shown.
        return super.onCreateOptionsMenu(menu);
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
}
