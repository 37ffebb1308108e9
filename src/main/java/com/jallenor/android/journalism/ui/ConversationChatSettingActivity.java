/*
 * Shows a settings screen for one conversation by placing a ConversationFragment in the activity's
 * frame, and gives that fragment the launching intent's extras as its arguments. The toolbar title
 * is built from the "convname" extra. Of the filter-dialog callbacks this activity receives, only
 * the applied-filter result is used, and it is forwarded to a listener held weakly in a public
 * field. The other filter callbacks do nothing.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message.Address2;
import app.chat.message.Follower;
import app.chat.message.MediaItem;
import app.chat.message.SectionItem;
import app.chat.ui.ConversationFragment;
import app.chat.ui.FilterDialogFragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ConversationChatSettingActivity extends AppCompatActivity implements FilterDialogFragment.FilterDialogListener{
    public Toolbar toolbar;
    public Bundle extras;
    public ConversationFragment settingsFragment;
    public WeakReference<FilterDialogFragment.FilterDialogListener> listener;

    /**
     * Appends a fixed suffix to the name, so "Team" becomes "Team - Settings" and a null name
     * becomes "null - Settings".
     */
    public void setSettingsTitle(String title){
        toolbar.setTitle(title+" - Settings");
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because they are read for the title and passed
        // on to the fragment.
        extras = getIntent().getExtras();
        setContentView(R.layout.chat_activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSettingsTitle(extras.getString("convname"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getToolbar()!=null)
            getToolbar().setBackgroundColor(getResources().getColor(R.color.toolbar_background));

        // This runs on every onCreate, including recreation, so any fragment the system restores
        // is replaced by a new one built from the current extras.
        settingsFragment = new ConversationFragment();
        settingsFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_frame, settingsFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The toolbar Up arrow behaves exactly like the system back button.
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFilterSearch(DialogFragment dialog, MediaItem query, int actionType) {
        //no-op
    }

    @Override
    public void onFilterApplied(DialogFragment dialog, ArrayList<Follower> selectedPeople, int actionType) {
        // Nothing in this class assigns the listener, so callers must set it. The result is
        // dropped if the listener is unset or its target has been collected.
        if(listener!=null && listener.get()!=null){
            listener.get().onFilterApplied(dialog, selectedPeople, actionType);
        }
    }

    @Override
    public void onFilterConfirmed(DialogFragment dialog, ArrayList<SectionItem> latestCheckedValues, int actionType) {
        //no-op
    }

    @Override
    public void onCategoriesChanged(DialogFragment dialog, ArrayList<Address2> latestCheckedValues, int actionType) {

    }

    @Override
    public void onFilterCancelled(DialogFragment dialog, int actionType) {
        //no-op
    }
}
