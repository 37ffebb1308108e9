package app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker that returns hour and minute to the target fragment as a RESULT_OK result. It opens
 * on the "hour" and "minute" arguments when given, else on the current time; "is24HourFormat"
 * picks the clock, else the device setting does.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		boolean is24Hour = DateFormat.is24HourFormat(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			hour = args.getInt("hour", hour);
			minute = args.getInt("minute", minute);
			is24Hour = args.getBoolean("is24HourFormat", is24Hour);
		}
		return new TimePickerDialog(getActivity(), this, hour, minute, is24Hour);
	}

	/**
	 * hour is 0-23 whichever clock was shown. A target fragment must be set before the dialog is
	 * shown.
	 */
	public void onTimeSet(TimePicker view, int hour, int minute) {
		Intent data = new Intent();
		data.putExtra("hour", hour);
		data.putExtra("minute", minute);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		dismiss();
	}
}
