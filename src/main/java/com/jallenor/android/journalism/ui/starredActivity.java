/*
 * Sets up the toolbar with an up arrow and places one starredFragment in the starred_frame
 * container, passing the launching intent's extras to it as arguments. The up arrow simply
 * finishes the activity.
 */
package com.jallenor.android.journalism.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallenor.android.enterprisechat.R;

/**
 * Hosts the starred messages list. The intent's extras become the fragment's arguments.
 */
public class starredActivity extends AppCompatActivity {

	public Toolbar toolbar;
	/**
	 * Set from the new instance on first creation, and from the fragment manager's lookup after
	 * recreation, so it points at the attached fragment either way.
	 */
	public starredFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starred_activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.starred_title);
		setSupportActionBar(toolbar);
		// getSupportActionBar returns the toolbar here only because setSupportActionBar ran on the
		// line before.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			fragment = new starredFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.starred_frame, fragment).commit();
		} else {
			fragment = (starredFragment) getSupportFragmentManager().findFragmentById(R.id.starred_frame);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Returning true marks the up item as handled, so the superclass never sees it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
