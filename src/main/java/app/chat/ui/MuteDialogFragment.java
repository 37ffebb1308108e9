/*
 * Non-cancelable dialog for picking a mute duration from a radio group and toggling a
 * notifications checkbox. The two listeners keep the current choices in fields, and OK sends them
 * to the target fragment's onActivityResult under the target request code as extras "position" and
 * "checked". CANCEL only dismisses, so the target gets no result then. A target fragment must be
 * set and arguments must be present before showing, since onCreate reads them.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

public class MuteDialogFragment extends DialogFragment {
	/**
	 * Starts true and changes only when the checkbox is toggled, so pressing OK without touching
	 * it reports true whatever the checkbox shows at first.
	 */
	public boolean notificationsEnabled = true;
	/**
	 * Index of the checked radio child; stays 0 until the user picks another option.
	 */
	public Integer selectedPosition = Integer.valueOf(0);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments().getString("cid");
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.mute_dialog, null);
		RadioGroup rb_group = (RadioGroup) view.findViewById(R.id.radioGroup1);
		CheckBox check_notifications = (CheckBox) view.findViewById(R.id.check_notification);
		rb_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = view.findViewById(checkedId);
				// Stores the checked view's index among the group's children, not its view id;
				// checking the first child gives 0, matching the default.
				MuteDialogFragment.this.selectedPosition = Integer.valueOf(rb_group.indexOfChild(radioButton));
			}
		});
		check_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MuteDialogFragment.this.notificationsEnabled = isChecked;
			}
		});
		// setCancelable(false) means back or an outside tap does not close the dialog; only OK or
		// CANCEL do.
		return new android.app.AlertDialog.Builder(getActivity()).setView(view).setCancelable(false).setTitle("Mute for")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent data = new Intent().putExtra("checked", MuteDialogFragment.this.notificationsEnabled);
						data.putExtra("position", MuteDialogFragment.this.selectedPosition);
						MuteDialogFragment.this.getTargetFragment().onActivityResult(MuteDialogFragment.this.getTargetRequestCode(),
								Activity.RESULT_OK, data);
						MuteDialogFragment.this.dismiss();
					}
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MuteDialogFragment.this.dismiss();
					}
				}).create();
	}
}
