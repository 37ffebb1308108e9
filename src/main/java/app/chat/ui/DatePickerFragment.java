/*
 * Shows a date picker opened on today's date and passes the chosen year, month and day to the
 * target fragment's onActivityResult with RESULT_OK, then dismisses itself. A target fragment must
 * be set before showing.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c=Calendar.getInstance();
		int year=c.get(Calendar.YEAR);
		int month=c.get(Calendar.MONTH);
		int day=c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		Intent data=new Intent();
		data.putExtra("year", year);
		// month comes straight from the DatePicker, so it is zero-based as in Calendar: March
		// arrives as 2.
		data.putExtra("month", month);
		data.putExtra("day", day);
		Log.d("dateFrag",year+" | "+month+" | "+day);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		dismiss();
	}
}
