package com.jallenor.androidlib.ui.splashscreen;

import com.jallenor.android.enterprisechat.R;
import app.res.ViewIds;
import app.res.core.ui.splash.SplashImageFragment;
import app.res.core.ui.splash.SplashImageHandler;
import app.res.core.ui.splash.SplashLayoutFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jallenor.androidlib.RediffApplication;

public abstract class AbstractSplashScreenActivity extends FragmentActivity {

	public SplashState state;
	public static long splashDelay;
	public static boolean showOnResume;
	public boolean navigated = false;
	public Handler handler;

	/** Survives configuration changes; tells whether the timer still has to be started. */
	public class SplashState {
		public boolean pendingShow = true;
	}

	public abstract SplashImageHandler createSplashConfig();

	public SplashImageHandler splashConfig;
	public boolean skipDelay = false;

	public void scheduleNavigation(long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed runnable, the message handler and touches can all navigate. This
				// flag lets only the first one start the target and finish.
				if (!navigated) {
					Intent intent = new Intent(AbstractSplashScreenActivity.this, splashConfig.targetActivity);
					startActivity(intent);
					finish();
					navigated = true;
				}
			}
		}, delay);
	}

	public void startTimer() {
		this.state.pendingShow = false;
		splashDelay = RediffApplication.appHelper.getLong("splash_timeout", 3000);
		// A zero delay still goes through the handler, so navigation runs after the current
		// message finishes.
		if (skipDelay)
			splashDelay = 0;
		this.scheduleNavigation(splashDelay);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.SplashScreenTheme);
		setContentView(R.layout.splashscreen_fragment);
		Log.d("SPLASH", "onCreate - AbstractSplash  " + System.currentTimeMillis());

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 10 navigates at once through the same guarded path.
				if (msg.what == 10) {
					scheduleNavigation(0);
				}
			}
		};

		splashConfig = createSplashConfig();
		Log.d("SPLASH", new StringBuilder().append("onCreate - AbstractSplash  Content set ").append(System.currentTimeMillis()).toString());

		// Non-null only when the activity is recreated after a configuration change; the fragment
		// is then not added again, and the carried-over pendingShow restarts the timer on this
		// instance unless the old one had already navigated.
		state = (SplashState) getLastCustomNonConfigurationInstance();
		Log.d("SPLASH", new StringBuilder().append("onCreate - AbstractSplash  after config instance ").append(System.currentTimeMillis()).toString());
		if (state==null) {
			state = new SplashState();
			// 0: image splash, 1: layout splash
			if (splashConfig.splashType == 0) {
				Log.d("SPLASH", new StringBuilder().append("onCreate - AbstractSplash inside image splash ").append(System.currentTimeMillis()).toString());
				Fragment f = new SplashImageFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("position", splashConfig.position);
				bundle.putInt("image_id", splashConfig.imageId);
				bundle.putInt("default_image_id", splashConfig.defaultImageId);
				f.setArguments(bundle);
				// Zero animation ids show the image without a transition.
				getSupportFragmentManager().beginTransaction().setCustomAnimations(0, 0).replace(ViewIds.fragment_container, f).commit();
				Log.d("SPLASH", new StringBuilder().append("onCreate - AbstractSplash  after beginTransaction ").append(System.currentTimeMillis()).toString());
				Log.d("SPLASH", new StringBuilder().append("onCreate - AbstractSplash after doInit  ").append(System.currentTimeMillis()).toString());
			} else if (splashConfig.splashType == 1) {
				Fragment f = new SplashLayoutFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("layout_id", splashConfig.position);
				bundle.putInt("image_id", splashConfig.imageId);
				f.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container, f).commit();
		
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer starts at most once per instance, because startTimer clears pendingShow on the
		// retained state. If showOnResume is false, navigation waits for a message with what 10 or
		// a touch.
		if (state.pendingShow) {
			if (showOnResume) {
				this.startTimer();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The dying instance's timer is dropped; the recreated one starts it again on resume.
		handler.removeCallbacksAndMessages(null);
		this.state.pendingShow = !navigated;
		return this.state;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		// Any down, move or up counts as a skip. Every event is reported as consumed.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!navigated) {
				startActivity(new Intent(AbstractSplashScreenActivity.this, splashConfig.targetActivity));
				finish();
				navigated = true;
			}
			return true;
		}
		return true;
	}

}
