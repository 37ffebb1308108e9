/*
 * Shares a link with a title and description taken from the launching intent. onCreate either
 * shares the URL at once through shareToApps or, when no URL is available, starts a ShortenUrlTask
 * with the same values. shareToApps builds one ACTION_SEND intent per app that accepts plain text,
 * shapes the text per package, and opens a chooser. onResume finishes the activity, so it shows no
 * screen of its own.
 */
package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.chat.ui.ShortenUrlTask;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends FragmentActivity {
	public String TAG = ShareActivity.class.getSimpleName();
	public String title;
	public boolean useBlogger;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String urlToShorten = getIntent().getStringExtra("urlToShorten");
		title = getIntent().getStringExtra("title");
		String desc = getIntent().getStringExtra("desc");
		Log.d(TAG, "title:" + title);
		// viewId defaults to R.id.share, the only value for which shareToApps does anything.
		int viewId = getIntent().getIntExtra("viewID", R.id.share);

		String urlShortened = null;
		// When useBlogger is false, its default, the incoming URL is used as it is. A null URL,
		// from a missing extra or a null short URL, goes to ShortenUrlTask instead.
		if(useBlogger)
			urlShortened = BloggerHomeProvider.getShortUrl(this, urlToShorten);
		else
			urlShortened = urlToShorten;
		if (null != urlShortened) {
			shareToApps(urlShortened, title, desc, viewId);
		} else {
			new ShortenUrlTask(this, urlToShorten, title, desc, viewId).execute();
		}
	}

	/**
	 * Static route into shareToApps for code that holds the activity instance.
	 */
	public static void shareByActivity(final ShareActivity activity, String shortUrl,
			String title, String desc, int viewId) {
		activity.shareToApps(shortUrl, title, desc, viewId);
	}

	public final void shareToApps(String shortUrl, String title, String desc, int viewId) {

		if (viewId == R.id.share) {
				List<Intent> targetShareIntents = new ArrayList<Intent>();
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// When no app matches, no chooser is started.
				List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
				if (!resInfos.isEmpty()) {
					for (ResolveInfo resInfo : resInfos) {
						String packageName = resInfo.activityInfo.packageName;
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");

						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

						// Packages are matched by substring in this order, and the first matching
						// branch sets the text. Mail clients also replace the subject with a
						// prefixed one, and unmatched packages get only the URL and the
						// attribution.
						if (packageName.contains("com.facebook.katana")) {
							intent.putExtra(Intent.EXTRA_TEXT,
									AppUtils.concatQuad(title, "\n", shortUrl, " -via Example Chat"));
						} else if (packageName.contains("twitter")
								|| packageName.contains("tweetcaster")
								|| packageName.contains("tweet")) {
							intent.putExtra(Intent.EXTRA_TEXT, AppUtils.concatQuad(title, " ", shortUrl, " -via @DemoMobile"));
						} else if (packageName.contains("com.google.android" + ".apps.plus")) {
							intent.putExtra(Intent.EXTRA_TEXT, AppUtils.concatQuad(title, "\n", shortUrl, " #DemoHeadlines"));
						} else if (packageName.contains("com.google.android.talk")) {
							intent.putExtra(Intent.EXTRA_TEXT, AppUtils.concatQuad(title, "\n", shortUrl, " -via Example Chat"));
						} else if (packageName.contains("com.yahoo.mobile.client.android.mail")
								|| packageName.contains("com.google.android.gm")
								|| packageName.contains("com.jallenor.mail.and")) {
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "news.example: " + title);
							StringBuilder sb = new StringBuilder();
							sb.append(title);
							AppUtils.appendQuad(sb, "\n\n", desc, "...\n\n", shortUrl);
							sb.append("\n\n");
							sb.append(" -via Example Chat");
							intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
						} else {
							if (packageName.contains("com.whatsapp")) {
								intent.putExtra(Intent.EXTRA_TEXT, AppUtils.concatQuad(desc, "...\n\n", shortUrl,
										" -via Example Chat"));
							} else {
								intent.putExtra(Intent.EXTRA_TEXT, shortUrl + " -via Example Chat");
							}
						}

						// Each intent targets that exact activity, so the chooser does not resolve
						// it again to other apps.
						intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);

						targetShareIntents.add(intent);
					}

					// The first intent becomes the chooser's base and the rest are shown as extra
					// initial choices, so each listed app appears once.
					Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.dialog_share_title));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
					startActivity(chooserIntent);
				}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Finishing on resume ends this activity as soon as it comes to the front, including after
		// returning from the chooser.
		finish();
	}
}
