/*
 * Uploads a profile photo in the background: each intent supplies a file URL and name, and the
 * file read from that URL is passed to MediaUploader while the uploading flag is raised.
 * onStartCommand creates a new LocalBinder on every start, so onBind returns null to a client that
 * binds before any start.
 */
package com.jallenor.android.journalism.service;

import app.journalism.api.MediaUploader;
import app.exception.ServiceException;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserInfoUploadService extends IntentService {

	public String fileName;
	public String fileUrl;
	/**
	 * True only while onHandleIntent runs. An unchecked exception leaves it true.
	 */
	public AtomicBoolean uploading = new AtomicBoolean();
	public String composeKey;
	public String title;
	public LocalBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		uploading.set(true);
		fileName = intent.getStringExtra("file_name");
		fileUrl = intent.getStringExtra("file_url");
		composeKey = intent.getStringExtra("compose_key");
		title = intent.getStringExtra("title");
		// upload image
		File imageFile = new File(URI.create(fileUrl));
		final MediaUploader uploader = new MediaUploader(this);
		uploader.uploadProfilePhoto(imageFile, fileName);
		uploading.set(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		binder = new LocalBinder();
		return super.onStartCommand(intent, flags, startId);
	}

	public UserInfoUploadService() {
		super(null);
	}

	public class LocalBinder extends Binder {
	}
}
