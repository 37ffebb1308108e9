/*
 * Drives a home-screen app widget that shows the newest matching blogger-home row. Every broadcast
 * received becomes a refresh of all of this provider's widget ids. onUpdate queries one row, fills
 * a RemoteViews for each widget with the title, a relative time and a tap target, and pushes it.
 * ImageLoadTask downloads the image off the main thread and pushes the same views again with the
 * bitmap.
 */
package com.jallenor.android.journalism.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.helpers.AppUtils;
import app.task.BackgroundTask;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.ui.BloggerActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;

public class EdgeAppWidgetProvider extends AppWidgetProvider {
	public EdgeAppWidgetProvider() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("edgeapp", "onReceive");
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context.getApplicationContext());
		ComponentName thisAppWidget = new ComponentName(context
				.getApplicationContext(), EdgeAppWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			// Update the widgets directly
			onUpdate(context, appWidgetManager, appWidgetIds);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		String[] projection = new String[] { "_id",
				"apiType",
				"author",
				"title",
				"clusterimageharvesttime",
				"tags",
				"source",
				"imageurl",
				"url",
				"description", };

		// Two arguments for the two placeholders. The first wraps 3000 in % wildcards, so LIKE
		// matches any apiType containing 3000. The second matches an apiType of exactly 999.
		String[] selectionArgs = {
				AppUtils.newBuilderWith("%").append(
						String.valueOf(3000)).append(
						"%").toString(),
				String.valueOf(999) };
		String whereClause = AppUtils.concatQuad("apiType LIKE ?", " OR ", "apiType", " =?");

		// LIMIT 1 rides on the sort order, so at most one row comes back: the one with the latest
		// clusterimageharvesttime.
		String orderByLastInserted = "clusterimageharvesttime DESC LIMIT 1";
		Cursor c = context.getContentResolver().query(
				BloggerHomeProvider.CONTENT_URI, projection, whereClause,
				selectionArgs, orderByLastInserted);
		BloggerHome mbloggerHome = null;
		if (c != null) {
			try {
				// Keeps the last row read; with LIMIT 1 that is the only one.
				while (c.moveToNext()) {
					mbloggerHome = new BloggerHome(c);
				}
			} finally {
				c.close();
			}
		}
		// With no matching row, every widget is left untouched.
		if (mbloggerHome == null) {
			return;
		}

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Create an Intent to launch com.jallenor.android.journalism.ui.BloggerActivity
			Intent intent = new Intent(context, BloggerActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			// Get the layout for the App Widget and attach an on-click
			// listener to the view
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.edge_appwidget);

			views
					.setOnClickPendingIntent(
							R.id.widget_listitem_layout,
							pendingIntent);

			Log.d("widget", "image uri :" + mbloggerHome.getImageUrl());
			if (mbloggerHome.getImageUrl() == null
					|| mbloggerHome.getImageUrl().equals("")) {

				views.setViewVisibility(
						R.id.widget_downloadIcon,
						View.GONE);
			} else {
				views.setViewVisibility(
						R.id.widget_downloadIcon,
						View.VISIBLE);

				// The task holds this same views object and widget id, so after the download it
				// sets the bitmap and calls updateAppWidget again. Until then the icon view shows
				// whatever the layout holds.
				BackgroundTask imageLoadTask = new ImageLoadTask(views,appWidgetId, appWidgetManager);
				String[] imagaURLs = { mbloggerHome.getImageUrl()};
				imageLoadTask.executeOnExecutor(
						BackgroundTask.THREAD_POOL_EXECUTOR,imagaURLs);
				}

			views.setTextViewText(R.id.widget_senderLabel,
					Html.fromHtml(mbloggerHome.getTitle()));

			if (mbloggerHome.getClusterImageHarvestTime() == 0) {
				views.setViewVisibility(R.id.widget_timeLabel,
						View.GONE);

			} else {
				views.setViewVisibility(R.id.widget_timeLabel,
						View.VISIBLE);

				long now = new Date().getTime();
				// Relative to now with one-second resolution; in English, a time 30 seconds ago
				// gives "30 seconds ago".
				String relativeTime = DateUtils
						.getRelativeTimeSpanString(
								mbloggerHome
										.getClusterImageHarvestTime(),
								now, DateUtils.SECOND_IN_MILLIS)
						.toString();

				if (null != relativeTime) {
					try {
						// The relative string is URL-decoded as UTF-8; if that encoding were
						// unsupported, the undecoded text would be kept.
						relativeTime = URLDecoder.decode(
								relativeTime,
								"UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				views.setTextViewText(
						R.id.widget_timeLabel,
						relativeTime);

			}
			
			// Tell the AppWidgetManager to perform an update on the current app
				// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * A non-static inner class; each instance serves one widget id and writes into the RemoteViews
	 * handed to it.
	 */
	public class ImageLoadTask extends BackgroundTask {
		public int widgetId;
		public RemoteViews views = null;
		public AppWidgetManager appWidgetManager;

		public ImageLoadTask(RemoteViews views,int widgetId,AppWidgetManager appWidgetManager) {
			this.views = views;
			this.widgetId = widgetId;
			this.appWidgetManager = appWidgetManager;
		}

		@Override
		public Object doInBackground(Object[] params) {
			// The cast relies on the caller passing a String array; only the first URL is fetched.
			String[] uris = (String[]) params;
			Bitmap bitmap = null;
			InputStream in = null;
			BufferedInputStream buf = null;
			try {
				URL url = new URL(uris[0]);
				URLConnection conn = url.openConnection();
				conn.connect();

				in = conn.getInputStream();
				buf = new BufferedInputStream(in);
				// decodeStream returns null when the bytes are not a decodable image; an
				// IOException is logged and also yields null.
				bitmap = BitmapFactory.decodeStream(buf);
				if (buf != null) {
					buf.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (IOException e) {
				Log.e("imagefetch", "Error getting bitmap", e);
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Object calculationResult) {
			// The bitmap may be null; any exception while applying it is printed and swallowed.
			Bitmap icon = (Bitmap) calculationResult;
			try {
				if(views != null){
				views.setImageViewBitmap(R.id.widget_downloadIcon, icon);
				appWidgetManager.updateAppWidget(widgetId, views);
				}
				
			} catch (Exception e) {
				

				e.printStackTrace();
			}

		}

	}
}
