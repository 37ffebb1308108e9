/*
 * A dialog fragment for scheduling a chat invite: the user picks a date and a time and types a
 * title, and OK sends them to the target fragment. The date and time fields open
 * DatePickerFragment with request 101 or TimePickerFragment with request 102, with this dialog as
 * their target. Their results arrive in onActivityResult, which stores year, month, day, hour and
 * minute in fields and shows them as text. The OK handler builds a timestamp from those fields and
 * checks that it is at least ten minutes ahead and that a title was entered. Only then does it
 * send the timestamp, date, time and title back.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

import java.sql.Timestamp;

public class InviteChatDialog extends DialogFragment {
	public EditText dateField;
	public EditText timeField;
	public EditText titleField;
	public Button cancelButton;
	public Button okButton;
	/**
	 * All stay 0 until a picker returns, and a year or day of 0 means no date has been picked.
	 * month is held 1-based.
	 */
	public int year,month,day,hour,minute;
	/**
	 * Reset on each OK press and set by any failed check.
	 */
	public boolean hasError;
	
	public InviteChatDialog() {
		hasError = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101 && resultCode == Activity.RESULT_OK ) {
			year = data.getExtras().getInt("year");
			// The picker's month is 0-based, so 1 is added: month 0 with day 5 shows as 05/01
			// followed by the year.
			month = data.getExtras().getInt("month") + 1;
			day = data.getExtras().getInt("day");
			
			String dateText = String.format("%02d",day)+ "/" + String.format("%02d",month) + "/" + year;
			dateField.setText(dateText);
			
		} else if (requestCode == 102 && resultCode == Activity.RESULT_OK ) {
			
			hour = data.getExtras().getInt("hour");
			minute = data.getExtras().getInt("minute");

			String minuteText = String.format("%02d",minute);
			// The hour is not zero-padded here, so hour 9 and minute 5 show as 9:05, while the OK
			// handler pads the hour to 09.
			String timeText = hour + ":" + minuteText;
			timeField.setText(timeText);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.invite_chat, container, false);
		
		dateField = (EditText) view.findViewById(R.id.txtDate);
		timeField = (EditText) view.findViewById(R.id.txtTime);
		cancelButton = (Button) view.findViewById(R.id.cancelBtn);
		okButton  = (Button) view.findViewById(R.id.okBtn);
		titleField = (EditText) view.findViewById(androidx.media.R.id.title);
		
		titleField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				titleField.setError(null);
			}
		});
		
		dateField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateField.setError(null);
				DatePickerFragment dateFragment = new DatePickerFragment();
				dateFragment.setTargetFragment(InviteChatDialog.this, 101);
				dateFragment.show(getFragmentManager(), "datePicker");
			}
		});
		
		// Focusing the field opens the picker just as a click does.
		dateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dateField.performClick();
			    }
			}
		});
		
		timeField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timeField.setError(null);
				TimePickerFragment dialogFragment = new TimePickerFragment();
				dialogFragment.setTargetFragment(InviteChatDialog.this, 102);
				dialogFragment.show(getFragmentManager(), "timePicker");
			}
		});
		
		timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					timeField.performClick();
			    }
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hasError = false;
				Log.d("month", month + " | " + year + " | " + day);
				long timestamp = 0;
				String date = "";
				String time = "";
				// Only the date is checked. With no time picked, hour and minute stay 0 and the
				// time counts as midnight.
				if (year != 0 && day != 0) {
					String monthString = String.format("%02d",month);
					String dayString = String.format("%02d",day);
					String hourString = String.format("%02d",hour);
					String minuteString = String.format("%02d",minute);
					StringBuilder sb = new StringBuilder();
					sb.append(year).append("-").append(monthString).append("-");
					sb.append(dayString).append(" ").append(hourString).append(":");
					// Builds the yyyy-mm-dd hh:mm:ss.f form that Timestamp.valueOf parses, read in
					// the default time zone; month 3, day 7, hour 9 and minute 5 give year-03-07
					// 09:05:00.0.
					sb.append(minuteString).append(":00.0");
					Timestamp timestampString = Timestamp.valueOf(sb.toString());
					timestamp = timestampString.getTime();
					date = dayString+"-"+monthString+"-"+year;
					time = hourString+":"+minuteString;
					
					long diffMillis = timestamp - System.currentTimeMillis();
					// Integer division truncates, so a time 9 minutes 59 seconds ahead gives 9 and
					// fails, and any past time fails as well.
					long diffInMinutes = diffMillis/(60 * 1000);
					if (diffInMinutes < 10) {
						timeField.setError("Chat invitation time should be greater than 10 minutes");
						hasError = true;
					}
					
				} else {
					dateField.setError("Please select chat Time");
					hasError = true;
				}
				String title = titleField.getText().toString();
				// The title is not trimmed, so only a fully empty field fails.
				if (title.equals("")) {
					titleField.setError("Please insert chat title");
					hasError = true;
				}
				
				if(!hasError) {
					// date is day-month-year and time is hh:mm, both zero-padded, and timestamp is
					// in epoch milliseconds.
					Intent data = new Intent();
				    data.putExtra("timestamp", timestamp);
				    data.putExtra("date", date);
				    data.putExtra("time", time);
				    data.putExtra("title", title);
					
					getTargetFragment().onActivityResult(getTargetRequestCode(),
							Activity.RESULT_OK, data);
					dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}



}
