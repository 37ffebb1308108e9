/*
 * Fetches four certificate and key-store files into the app's private files directory when they
 * are absent. downloadMissingCertificates checks each file name and starts one CertDownloadTask
 * per missing file on the thread-pool executor, so the downloads can run in parallel. Each task
 * asks the bound service for a certificate-download session in the background. Back on the main
 * thread, it writes the returned message to the file named in its bundle.
 */
package app.chat.message2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CertificateLoader  {
	public Context context;
	public CertificateLoader(Context context) {
		this.context = context;
	}
	


	public void downloadMissingCertificates() {
		ArrayList<String> files = new ArrayList<String>();
		files.add("usercalist.pem");
		files.add("usercert.pem");
		files.add("userprivkey.pem");
		files.add("mystore.bks");
		for(String fileName : files) {
			File file = new File(context.getFilesDir(), fileName);
			if(! file.exists()) {
				Bundle args = AppUtils.bundleString("filename", fileName);
				new CertDownloadTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}


	public class CertDownloadTask extends AsyncTask<Void, Void, ServerResponse> {
		public Bundle args;
		public CertDownloadTask(Bundle args) {
			this.args = args;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public ServerResponse doInBackground(Void... input) {	
			NewsCenterBinder binder = null;
			ServerResponse ret = null;
			try {
			 binder = (NewsCenterBinder) ServiceHelper.getService();
			// The sync type's ordinal tells the service which session to open, and the bundle
			// carries the file name. A service or remote failure leaves ret null, and
			// onPostExecute then writes nothing.
			ret = (ServerResponse) binder.openSession(SyncAdapter.SyncType.CERTIFICATE_DOWNLOAD.ordinal(), args, true);

			} catch (ServiceException | RemoteException e) {
				e.printStackTrace();
			}
			return ret;
		}



		@Override
		public void onPostExecute(ServerResponse wrapper) {
			super.onPostExecute(wrapper);
			if ( wrapper != null && wrapper.success) {
				String msg = wrapper.resMessage;		
				// An empty message writes nothing, so the file stays missing and is requested
				// again on the next call to downloadMissingCertificates.
				if (msg.length() != 0) {	
					File file = new File(context.getFilesDir(), args.getString("filename"));	
					FileOutputStream stream = null;
					try {
						stream = new FileOutputStream(file);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					try {
						// the key store arrives Base64 encoded, the PEM files as plain text
						if(args.getString("filename").equals("mystore.bks"))
							stream.write(Base64.decode(msg, Base64.DEFAULT));	
						else
							stream.write(msg.getBytes());
						stream.close();
					} catch (IOException | IllegalArgumentException e) {
						e.printStackTrace();
						try {
							stream.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						// A failed write or a malformed Base64 payload deletes the partial file,
						// so the existence check will request it again later.
						file.delete();
					}
				}
			}
		}
	}
}
