/*
 * Sends one chat message in the background. The constructor copies the cid, text and id from a
 * bundle built by CallUtils.createMessageBundle. doInBackground turns them into service parameters
 * and opens a CONV_POST_MESSAGE_NEW session on the bound NewsCenterBinder. Nothing is done with
 * the result after execution.
 */
package app.call;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.sync.SyncAdapter;
import app.task.BackgroundTask;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.jallenor.android.journalism.JournalismApplication;

public class PostMessageTask extends BackgroundTask<String, Void, ResponseType> {

    public String messageCid;
    public String message;
    public String msgId;

    public PostMessageTask(Bundle messageBundle) {
        this.messageCid = messageBundle.getString("messageCid");
        this.message = messageBundle.getString("message");
        this.msgId = messageBundle.getString("msgId");
    }

    // Posts the message to the conversation through the bound service
    @Override
    public ResponseType doInBackground(String... args) {
        // Whatever arguments execute received are replaced. With nulls in slots 2, 3, 5 and 6 and
        // "" in slot 7, only cid, message and msgid reach params.
        args = new String[] { messageCid, message, null, null, msgId, null, null, "" };
        // Without an authenticated client nothing is posted and the result is null.
        if (JournalismApplication.authHttpClient != null) {
            Bundle params = new Bundle();
            params.putString("cid", args[0]);
            params.putString("message", args[1]);

            try {
                if (args[2] != null) {
                    params.putString("attachment", args[2]);
                }
                if (args[3] != null) {
                    params.putString("composekey", args[3]);
                }
                if (args[4] != null) {
                    params.putString("msgid", args[4]);
                }
                if (args[5] != null) {
                    params.putString("size", args[5]);
                }
                if (args[6] != null) {
                    params.putString("type", args[6]);
                }
                if (args[7] != null && !args[7].equals("")) {
                    params.putString("replytoid", args[7]);
                }

            } catch (ArrayIndexOutOfBoundsException e) {
            }
            Log.d("postmsg", params.toString());

            try {
                // Returns the service response, or null when the call throws RemoteException or
                // ServiceException.
                return ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.CONV_POST_MESSAGE_NEW.ordinal(), params, true);
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setUpUI() {

        super.setUpUI();
    }

    @Override
    public void onPostExecute(ResponseType result) {
    }

}
