/*
 * A dialog fragment that asks for one line of text, prefilled from the arguments, and passes it to
 * its target fragment under the data key with RESULT_OK. onCreate reads the title, message and
 * name from the arguments, and onCreateDialog builds the view and the AlertDialog whose OK button
 * does the hand-off.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

public class ConversationInputDialog extends DialogFragment {
	public EditText input;
	public TextView titleView;
	public TextView messageView;
	public String message;
	public String title;
	public String convName;
	
	public Bundle arguments;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
		title = arguments.getString("title");
		message = arguments.getString("message");
		convName = arguments.getString("convname");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		final View view = inflater.inflate(R.layout.conversation_dialog, null);
		
		input = (EditText)view.findViewById(R.id.ettext);
		
		titleView = (TextView) view.findViewById(R.id.tvtitle);
		messageView = (TextView) view.findViewById(R.id.tvmessage);
		
		messageView.setText(message);
		titleView.setText(title);
		
		// Unlike the creation dialog, a blank preset name is still copied into the field.
		if (convName!=null) {
			input.setText(convName);
			input.setSelection(input.getText().length());
		}


		
		
		return new AlertDialog.Builder(getActivity())
		.setView(view)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only input that is blank after trimming is refused, but the untrimmed text is
				// sent, so leading and trailing spaces reach the target.
				if (!input.getText().toString().trim().equals("") ) {
					Intent intent = new Intent().putExtra("data", input.getText().toString());
					// The caller must have set a target fragment; the result arrives in its
					// onActivityResult with the target request code.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dismiss();
				} else {
					Toast.makeText(getActivity(), "Invalid input", Toast.LENGTH_SHORT).show();

				}
				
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
	
	
}
