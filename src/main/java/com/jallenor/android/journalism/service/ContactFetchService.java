package com.jallenor.android.journalism.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.chat.message2.ServiceHelper;
import app.sync.SyncAdapter.SyncType;

/**
 * ContactFetchService
 * <p/>
 * Intent Service that handles the contact fetch action
 */
public class ContactFetchService extends IntentService {

    public ContactFetchService() {
        super(ContactFetchService.class.getName());
    }

    /**
     * Fetches the address book for the contact-fetch action. The wake lock taken by WakefulBroadcastReceiver is
     * released whatever action arrives.
     */
    @Override
    public void onHandleIntent(Intent intent) {

        Log.d("tag_extra", "insideeee ContactFetchService");
        if (intent.getAction().equals("com.jallenor.android.journalism.service.contactFetchService.action")) {
            Log.d("tag_extra", "insideeee ContactFetchService condition true");
            try {
                ServiceHelper.getService().openSession(SyncType.FETCH_ADDRESS_BOOK.ordinal(), null, true);
            } catch (Exception e) {
                Log.d("tag_extra", "contact fetch failed: " + e);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }
}
