/*
 * List adapter that shows one row per SipCall, with the remote URI, local URI, an optional profile
 * photo and a hang-up button. The adapter itself is the click listener for every row's hang-up
 * button. Each button carries its SipCall as a view tag, which onClick reads to decline the call,
 * drop it from SipManager.activeCalls and refresh the list.
 */
package app.sip.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.helpers.AppUtils;
import com.bumptech.glide.Glide;

import com.jallenor.android.enterprisechat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * [View]List-Adapter class that shows SIP calls and their state, with a hang-up button
 *
 */

public class SipCallListAdapter extends ArrayAdapter<SipCall> implements View.OnClickListener{

	public Context context;
	public SipCallListAdapter(Context context, int textViewResourceId, List<SipCall> items) {
		super(context, textViewResourceId, items);
		this.context = context;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SipCall rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row only when the list has no recycled view to reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sipcall_userlist_item, null);

		}



		TextView username = (TextView) convertView.findViewById(R.id.sipcall_username);
		TextView state = (TextView) convertView.findViewById(R.id.sipcall_call_state);
		ImageView hangup = (ImageView) convertView.findViewById((R.id.sip_call_hangup_button));
		CircleImageView profile = (CircleImageView) convertView.findViewById(R.id.sip_call_user_image);
		// The photo loads only for a non-empty displayName; its URL is the profile image host plus
		// /image.php?uid= followed by the display name and &type=profile.
		if(rowItem.displayName!=null && !rowItem.displayName.equals("")){

			String profUrl = AppUtils.appendPair(
					AppUtils.newBuilderWith(context.getString(R.string.host_profile_images) + "/image.php?uid="), rowItem.displayName,
					"&type=profile");
			Glide.with(context).load(profUrl).into(profile);
		}

		hangup.setTag(rowItem);
		hangup.setOnClickListener(this);


		username.setText(rowItem.remoteUri);
		state.setText(rowItem.localUri);
		convertView.setTag(rowItem);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		SipCall call = (SipCall)v.getTag();
		CallOpParam prm = new CallOpParam();
		// Hangs up with SIP 603 Decline; each step below has its own try, so a hangup failure
		// still lets the map removal and list refresh run.
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
		try {
			call.hangup(prm);
		} catch (Exception e){
			e.printStackTrace();
		}

		try {
			// Removes the first activeCalls entry whose value equals the call's remote URI.
			SipManager.activeCalls.values().remove(call.getInfo().getRemoteUri());
		} catch (Exception e){
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
}
