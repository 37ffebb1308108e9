/*
 * Hosts a GuruMasterFragment in guru_frame, sets the toolbar title from the guru_name extra and
 * tints the status bar on Lollipop and later. The intent extras are passed straight to the
 * fragment as its arguments. Emoji picker events go to the holder of the fragment's header
 * adapter, reached through a weak reference that the fragment must register with setFragmentRef
 * before any emoji event arrives.
 */
package com.jallenor.android.journalism.ui;

import app.chat.ui.GuruMasterFragment;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.lang.ref.WeakReference;

public class GuruActivity extends AppCompatActivity
        implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    public GuruMasterFragment fragment;
    public Bundle extras;
    public Toolbar toolbar;
    public WeakReference<GuruMasterFragment> fragmentRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guru_activity_main);

        extras = getIntent().getExtras();

        toolbar = findViewById(R.id.guru_toolbar);
        // Requires intent extras; getString returns null when guru_name is absent.
        toolbar.setTitle(extras.getString("guru_name"));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is only
        // looked up here; creating one would add a second copy.
        if (savedInstanceState != null) {
            fragment = (GuruMasterFragment) fm.findFragmentById(R.id.guru_frame);
        } else {
        fragment = new GuruMasterFragment();
        fragment.setArguments(extras);
        FragmentTransaction ft = fm.beginTransaction();
        // Because of the back-stack entry, super.onBackPressed pops the fragment, and finish then
        // closes the activity on the same press.
        ft.addToBackStack("MASTER_FRAGMENT");
        ft.replace(R.id.guru_frame, fragment);
        ft.commit();
        }

        //status bar color
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.status_background_gurus));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Typed emoji go to the header adapter's holder; nothing happens while the adapter is
        // unset.
        GuruHeaderAdapter headerAdapter = this.fragmentRef.get().headerAdapter;
        if (headerAdapter != null) {
            headerAdapter.holder.onEmojiconClicked(emojicon);
        }
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);

    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        GuruHeaderAdapter headerAdapter = this.fragmentRef.get().headerAdapter;
        if (headerAdapter != null) {
            headerAdapter.holder.onEmojiconBackspaceClicked(v);
        }

    }


    public interface Callbacks {
    }

    /**
     * A weak reference keeps the activity from holding the fragment alive.
     */
    public void setFragmentRef(GuruMasterFragment fragmentRef) {
        this.fragmentRef = new WeakReference<GuruMasterFragment>(fragmentRef);
    }

}
