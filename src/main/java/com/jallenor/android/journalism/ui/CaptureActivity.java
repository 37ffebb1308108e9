/*
 * Full-screen, title-less host for the camera fragment. On first creation it makes sure the base
 * media directory and the document, image, video, download and temp-video folders exist, then adds
 * the camera fragment to the container. Key presses and releases go to that fragment first, but
 * only while it is resumed.
 */
package com.jallenor.android.journalism.ui;

import app.chat.ui.CameraFragment;
import app.journalism.util.JournalUtils;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;

import java.io.File;

public class CaptureActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before any content is added, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_capture);
		// On recreation the fragment manager restores the existing camera fragment, so creating
		// folders and adding a new fragment here would duplicate it.
		if (savedInstanceState == null) {

			// Make sure all media directories exist
			String basepathVar = JournalUtils.getBaseDir(this);
			// mkdir creates only the last path segment, so the base directory is made first; the
			// two folders built below are children of it.
			File basepath = new File(basepathVar);
			if (!basepath.exists()) {
				basepath.mkdir();
			}
			// documentDir is a shared static that is filled once from the base directory and then
			// reused as it stands.
			if (JournalUtils.documentDir == null) {
				JournalUtils.documentDir = JournalUtils.getBaseDir(this)
						+ "/.Sent Videos/";
			}
			String docDirVar = JournalUtils.documentDir;
			File docdir = new File(docDirVar);
			if (!docdir.exists()) {
				docdir.mkdir();
			}
			String imageDirVar = JournalUtils.getImagesDir(this);
			File imagedir = new File(imageDirVar);
			if (!imagedir.exists()) {
				imagedir.mkdir();
			}
			String videoDirVar = JournalUtils.getVideosDir(this);
			File videosdir = new File(videoDirVar);
			if (!videosdir.exists()) {
				videosdir.mkdir();
			}
			if (JournalUtils.downloadDir == null) {
				JournalUtils.downloadDir = JournalUtils.getBaseDir(this)
						+ "/.Downloaded Videos/";
			}
			String downloadDirVar = JournalUtils.downloadDir;
			File downloaddir = new File(downloadDirVar);
			if (!downloaddir.exists()) {
				downloaddir.mkdir();
			}
			String tempVideoDirVar = JournalUtils.getTempVideoDir(this);
			File tempvideosdir = new File(tempVideoDirVar);
			if (!tempvideosdir.exists()) {
				tempvideosdir.mkdir();
			}

			// Initialize CameraFragment
			CameraFragment fragment = new CameraFragment(this);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		CameraFragment fragment = (CameraFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		// The key is consumed only if the fragment is present, resumed and reports it handled;
		// otherwise default handling applies.
		if (fragment != null && fragment.isResumed()
				&& fragment.handleKeyDown(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		CameraFragment fragment = (CameraFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		if (fragment != null && fragment.isResumed()
				&& fragment.handleKeyUp(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
