/*
 * Asks the user whether to update, then downloads an APK from a stored link into the app's cache
 * and opens it with the system package installer. onCreate wires four buttons; confirming hides
 * the prompt, shows the progress layout and starts ApkDownloadTask on BackgroundTask's thread
 * pool. The task streams the file to apkPath, publishes a percentage that drives progressBar, and
 * when done clears the stored update keys, swaps the buttons and calls installApk. The activity
 * and the inner task share apkPath, progressBar and both buttons, so onCreate must set them before
 * a download starts.
 */
package com.jallenor.androidlib.ui;

import com.jallenor.android.enterprisechat.R;
import app.res.ViewIds;
import app.task.BackgroundTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.jallenor.androidlib.RediffApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This activity does a simple job.It downlaod the apk and install .
 */
public class AppUpdateActivity extends AppCompatActivity {
    /**
     * Fields are read by the inner task through its enclosing activity instance, not passed to it.
     */
    public ProgressBar progressBar;
    public Button installButton, downloadCancelButton;
    public String apkPath;
    public ApkDownloadTask downloadTask;
    /**
     * Start Activity for apk installation
     */
    public void installApk() {
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        // The file is exposed as a content URI under the given provider authority, so apkPath must
        // lie inside a path that provider declares. The read-grant flag lets the installer open
        // it.
        i.setDataAndType(FileProvider.getUriForFile(this, "com.jallenor.android.enterprisechat.provider", new File(apkPath)), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any click so the task and installApk both use this one file under the cache
        // directory.
        apkPath = getCacheDir() + "/exampleco/exampleapp/exampleApp.apk";
        setContentView(R.layout.activity_app_update);
        Button cancel = (Button) findViewById(ViewIds.btn_cancel);
        final LinearLayout layout = (LinearLayout) findViewById(ViewIds.layout_id);
        Button ok = (Button) findViewById(ViewIds.btn_ok);
        progressBar = (ProgressBar) findViewById(ViewIds.app_progress);
        final LinearLayout progressLayout = (LinearLayout) findViewById(ViewIds.progress_layout);
        downloadCancelButton = (Button) findViewById(ViewIds.btn_dncancel);
        installButton = (Button) findViewById(ViewIds.btn_install);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                // With no stored link there is nothing to fetch, so the activity just closes.
                String link = RediffApplication.appHelper.getString("appLink", "");
                if (link.isEmpty()) {
                    finish();
                    return;
                }
                downloadTask = new ApkDownloadTask(AppUpdateActivity.this);
                // The link is the only parameter; doInBackground reads element 0.
                downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{link});
            }
        });
        downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel(true) only requests a stop; the download loop checks isCancelled after
                // each read.
                downloadTask.cancel(true);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installApk();
            }
        });
    }

    /**
     * Asynctask to download apk from given url
     * returns apkpath
     */
    public class ApkDownloadTask extends BackgroundTask {
        /**
         * The context argument is not stored or used.
         */
        public ApkDownloadTask(Context applicationContext) {
        }

        @Override
        public Object doInBackground(Object[] params) {

            try {
                URL url = new URL(((String[]) params)[0]);
                URLConnection connection;

                connection = url.openConnection();
                connection.connect();

                // Detect the file lenght
                int fileLength = connection.getContentLength();

                // Locate storage location
                String filepath = apkPath;

                // Download the file (into the folder of apkPath, made on the first update)
                new File(filepath).getParentFile().mkdirs();
                // openStream makes a second request, separate from the connection used for the
                // length.
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(filepath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publish the progress
                    if (isCancelled()) {
                        // On cancel, the chunk just read is not written, and the streams are still
                        // flushed and closed after the loop.
                        break;
                    }
                    if (!isCancelled()) {
                        // The multiplication is done in long before the int cast. For example,
                        // 512000 of 1024000 bytes gives 100*512000/1024000 = 50.
                        BackgroundTask.handler.obtainMessage(2, new BackgroundTask.TaskResult(this,
                                new Integer[]{(int) (100 * total / fileLength)})).sendToTarget();
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("YourApp", "Well that didn't work out so well...");
                Log.e("YourApp", String.valueOf(e.getMessage()));
            }
            return apkPath;
        }

        @Override
        public void onPostExecute(Object result) {
            String filePath = (String) result;
            // Removes both stored update keys once the task has returned.
            RediffApplication.appHelper.remove("appVerChanged");
            RediffApplication.appHelper.remove("appLink");
            // Swapping in the install button lets the user reopen the installer if they leave it.
            downloadCancelButton.setVisibility(View.GONE);
            installButton.setVisibility(View.VISIBLE);
            installApk();
        }

        @Override
        public void onProgressUpdate(Object[] progress) {
            // Progress arrives as an Integer array whose first element is the percentage.
            Integer[] values = (Integer[]) progress;
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0].intValue());
        }
    }
}
