/*
 * Requests a keep-alive value for one conversation from the bound service in the background. On
 * success, it stores the value in the conversation list provider row with the matching cid and
 * hands it to the listener. On failure it starts a fresh task with a higher retryCount, so the
 * attempt count travels along a chain of tasks rather than one task looping.
 */
package app.chat.message2;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ConversationListProvider;

public class KeepAliveTask extends AsyncTask<String, Void, Object>{

	public Context context;
	public String conversationId;
	public Integer retryCount;
	public KeepAliveListener listener;
	
	public KeepAliveTask(Context context, KeepAliveListener listener, Integer retryCount) {
		this.context = context;
		this.listener = listener;
		this.retryCount = retryCount;
	}


	@Override
	public Object doInBackground(String... input) {
		if(input[0] != null)
			conversationId = input[0].trim();
		// With no authenticated HTTP client or a null id, the task returns null without calling
		// the service, which takes the retry path in onPostExecute.
		if(JournalismApplication.authHttpClient != null) {
			if(input[0] != null){
				Bundle params = new Bundle();
				params.putString("cid", conversationId);
				try {
					NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
					return binder.openSession(SyncAdapter.SyncType.CONV_KEEP_ALIVE.ordinal(), params, true);
				} catch (RemoteException | ServiceException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}


	@Override
	public void onPostExecute(Object output) {
		super.onPostExecute((ServerResponse)output);
		ServerResponse wrapper = (ServerResponse) output;

		if (wrapper != null && wrapper.success) {

			String msg = wrapper.resMessage;
			
			ContentValues values = new ContentValues();
			values.put("keep_alive", msg);
			// The row is matched by the trimmed id; a success only happens when the input id was
			// non-null.
			context.getContentResolver().update(ConversationListProvider.contentUri, values, "cid=?", new String[]{conversationId});
			if(listener !=null){
				listener.onResult(wrapper.resMessage);
			}
		}else{
			// retry up to the fourth attempt, then report an empty result
			retryCount = retryCount + 1;
			// Starting from 0, failures raise the count to 1, 2 and 3, and each of these launches
			// a new task. The fourth failure makes it 4 and the listener receives an empty string,
			// so there are four attempts in all.
			if(retryCount < 4)
				new KeepAliveTask(context, listener, retryCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversationId);
			else{
				if(listener !=null){
					listener.onResult("");
				}
			}
		}

	}

}
