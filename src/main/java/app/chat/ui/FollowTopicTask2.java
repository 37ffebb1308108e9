/*
 * Follows a topic through the news center service without blocking the UI, and updates the view
 * passed in as the follow button. onPreExecute hides the view, doInBackground sends args through
 * openSession with the FOLLOW_TOPIC sync type, and onPostExecute acts only while the fragment
 * still has an activity. When a response arrives, it shows the view again and either toasts
 * success and restyles the view as following, or reports the error. Then, if args hold a non-empty
 * topic_author_string, it also follows that author through WebUIFragment.followAuthorFrom,
 * whatever the topic result was.
 */
package app.chat.ui;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.WebUIFragment;

public class FollowTopicTask2 extends AsyncTask<Void, Void, ResponseType> {

    public final Bundle args;
    public final WebUIFragment fragment;
    public final View view;

    public FollowTopicTask2(WebUIFragment fragment, View view, Bundle args) {
        super();
        this.fragment = fragment;
        this.view = view;
        this.args = args;
    }

    @Override
    public void onPreExecute() {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public ResponseType doInBackground(Void... params) {
        ResponseType response = null;
        try {
            NewsCenterBinderContract service = ((NewsCenterBinderContract) ServiceHelper.getService());
            // SyncType is passed by its ordinal, so reordering that enum changes the session type
            // sent. A RemoteException or ServiceException is printed and the task returns null.
            response = (ResponseType) service.openSession(SyncAdapter.SyncType.FOLLOW_TOPIC.ordinal(), args, true);
        } catch (RemoteException | ServiceException e1) {
            e1.printStackTrace();
        }
        return response;
    }

    @Override
    public void onPostExecute(ResponseType type) {
        super.onPostExecute(type);
        if (fragment.getActivity() != null) {
            // A null response skips all result handling and leaves the view hidden from
            // onPreExecute.
            if (type != null) {
                view.setVisibility(View.VISIBLE);
                ServerResponse response = (ServerResponse) type;
                if (response.success) {

                    int i = R.string.follow_topic_success_text;
                        // getInt gives 0 when the key is absent, so only an explicit 1100 switches
                        // the success toast to the location text.
                        if (args.getInt("story_api_type") == 1100) {
                            i = R.string.follow_location_success_text;
                        }
                    Toast.makeText(fragment.getActivity(), i, Toast.LENGTH_LONG).show();
                    ((TextView) view).setText(fragment.context.getString(R.string.following));
                    ((TextView) view).setBackgroundColor(fragment.context.getResources().getColor(R.color.white_btn));
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_beenhere, 0, 0, 0);

                } else {
                    // Error code 4 goes to the fragment's action snackbar with argument 2; every
                    // other error is shown as a long toast.
                    if (response.errorCode == 4) {
                        fragment.showActionSnack(response.errorString, 2);
                    } else {
                        Toast.makeText(fragment.getActivity(), response.errorString, Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (args.getString("topic_author_string") == null || args.getString("topic_author_string").isEmpty()) {
                Log.i("WebUIFragment", "failure case");
            } else {
                Log.i("WebUIFragment", AppUtils.newBuilderWith("Author Id: ").append(args.getString("topic_author_string")).toString());
                Bundle bundle = new Bundle();
                bundle.putInt("type_string", 4);
                bundle.putString("topic_author_string", args.getString("topic_author_string"));
                WebUIFragment.followAuthorFrom(fragment, bundle);

            }
        }
    }
}
