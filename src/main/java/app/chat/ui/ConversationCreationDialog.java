/*
 * A dialog fragment that asks for a group name and a group type, then hands both back to the
 * fragment set as its target. onCreate reads the title, message and preset name from the
 * arguments, and onCreateDialog builds the view and an AlertDialog. onStart then replaces the OK
 * button's click handling, so the dialog stays open until the name is valid and a type is chosen.
 * The groupType field is shared across these steps: it starts at -1 and becomes 0 or 1 from the
 * radio group, either when the dialog is built or on each later change.
 */
package app.chat.ui;

import app.helpers.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.chat.message2.ChatUtils;

import com.jallenor.android.enterprisechat.R;

public class ConversationCreationDialog extends DialogFragment {
	public EditText input;
	public TextView titleView;
	public TextView messageView;
	public String message;
	public String title;
	public String convName;
	
	public Bundle arguments;

	public RadioGroup groupTypeGroup;
	/**
	 * -1 means no type has been chosen, and OK refuses to return while it stays -1.
	 */
	public int groupType = -1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must not be null here; any of the three keys may be missing, which leaves
		// the matching string null.
		arguments = getArguments();
		title = arguments.getString("title");
		message = arguments.getString("message");
		convName = arguments.getString("convname");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		final View view = inflater.inflate(R.layout.conversation_dialog, null);
		
		titleView = (TextView) view.findViewById(R.id.tvtitle);
		messageView = (TextView) view.findViewById(R.id.tvmessage);
		
		input = (EditText)view.findViewById(R.id.ettext);

		groupTypeGroup = (RadioGroup) view.findViewById(R.id.rdgrp_grp_type);

		groupTypeGroup.setVisibility(View.VISIBLE);
		groupTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setGroupType(checkedId);
			}
		});


		// Picks up a button already checked in the layout, because the change listener only fires
		// on changes made after it is set.
		int selectedGroupType = groupTypeGroup.getCheckedRadioButtonId();
		if (selectedGroupType == R.id.rdbtn_normal_grp) {
			groupType = 0;
		} else if (selectedGroupType == R.id.rdbtn_category_grp) {
			groupType = 1;
		}
		
		messageView.setText(message);
		titleView.setText(title);
		
		// A preset name that is blank after trimming is ignored. Otherwise it fills the field,
		// puts the cursor at the end and checks the category button, which fires the listener and
		// sets groupType to 1.
		if ((convName) != null && !"".equalsIgnoreCase(convName.trim())) {
			input.setText(convName);
			input.setSelection(input.getText().length());
			groupTypeGroup.check(R.id.rdbtn_category_grp);
		}


		return new AlertDialog.Builder(getActivity())
		.setView(view)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			// Does nothing, because onStart replaces this button's click handling.
			@Override
			public void onClick(DialogInterface dialog, int which) {

				
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		})
		.create();
				
	}

	/**
	 * Maps a checked id to 0 for the normal button or 1 for the category button. Any other id,
	 * such as the one sent when the group is cleared, leaves groupType unchanged.
	 */
	public final void setGroupType(int checkedId) {
		if (checkedId == R.id.rdbtn_normal_grp) {
			groupType = 0;
		} else if (checkedId == R.id.rdbtn_category_grp) {
			groupType = 1;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// super.onStart has already shown the dialog, so getButton returns the created button. The
		// cast holds because onCreateDialog returns an AlertDialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		
		if(dialog !=null){
			// Replaces the positive button handler so the dialog only closes on valid input
			dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The type is checked before the name: a name like Team with groupType still
					// -1 gets the long type toast. A blank name, or the word null in any case,
					// gets the short toast.
					String inputValue = String.valueOf(input.getText()).trim();

					if (groupType != -1) {
						if (!"".equals(inputValue) && !"null".equalsIgnoreCase(inputValue)) {
							try {
								Intent intent = new Intent().putExtra("data", inputValue);
								intent.putExtra("GRP_TYPE", groupType);
								// Needs a target fragment set by the caller. Any exception here is
								// logged and leaves the dialog open.
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
								dismiss();
							} catch(Exception e) {
								ChatUtils.LogLevel logLevel = ChatUtils.LogLevel.ERROR;
								AppUtils.logErrorToSinkVoid(e,
										AppUtils.newBuilderWith("Something went wrong. Please try again - "),
										logLevel, "ConvCreationDialogFrag");
							}
						} else {
							Toast.makeText(getActivity(), "Invalid input - Kindly enter group name", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Invalid input - Group Type is Mandatory", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
