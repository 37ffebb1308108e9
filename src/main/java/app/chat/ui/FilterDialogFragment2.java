/*
 * Shows a one-line filter input dialog and reports the entered text to the host activity through a
 * weakly held listener. The integer type read from the arguments picks the input widget: 1051 uses
 * an autocomplete field backed by a cursor on the suggestion content provider, and any other value
 * uses a plain text field. The search button, the keyboard search action and picking a suggestion
 * all lead to submit, which rejects blank text and otherwise notifies the listener and dismisses.
 * In the autocomplete field, typing more than two characters starts a background suggestion
 * request to a bound service. onCreate must run before onCreateView, because the view setup reads
 * type and hint.
 */
package app.chat.ui;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.sync.SyncAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.provider.SuggestionProvider;
import com.jallenor.androidlib.ui.materialedittext.MaterialAutoCompleteTextView;
import com.jallenor.androidlib.ui.materialedittext.MaterialEditText;

import java.lang.ref.WeakReference;

public class FilterDialogFragment2 extends DialogFragment implements
OnClickListener, OnFocusChangeListener, OnEditorActionListener, TextWatcher {
	
	/**
	 * Implemented by the host activity. Submit receives the text untrimmed, while cancel receives
	 * only the type.
	 */
	public interface FilterDialogListener {
		public void onFilterSubmit(DialogFragment dialog, int type, String input);
		public void onFilterCancel(DialogFragment dialog, int type);
	}
	
	/**
	 * Assigned in onAttach. onClick and onEditorAction check get() for null before acting, so a
	 * cleared reference makes those paths do nothing.
	 */
	public WeakReference<FilterDialogListener> listener;
	
	public MaterialEditText inputField;
	public MaterialAutoCompleteTextView autoInputField;
	public TextView searchButton;
	public TextView cancelButton;
	public Bundle arguments;
	public String hint;
	public int type;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting a host that does not implement the listener fails here and is rethrown with
			// a message.
			listener = new WeakReference<FilterDialogListener>(
					(FilterDialogListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException("Host activity must implement "
					+ "ProductInfoDialogFragment.ProductInfoDialogListener");
		}
	}

	@Override
	public void onClick(View view) {
		// When the referent is gone, neither button does anything and the dialog stays open.
		if (listener.get() != null) {
			switch (view.getId()) {
			case R.id.cancel_general:
				listener.get().onFilterCancel(this, type);
				dismiss();
				break;
			case R.id.search_general:
					// The type decides which field holds the text to submit. This mirrors the
					// branch in onCreateView.
					if (type != 1051) {
						submit(inputField);
					} else {
						submit(autoInputField);
					}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the dialog to be created with an arguments bundle, since a null bundle fails on
		// the next line.
		arguments = getArguments();
		arguments.getString("message");
		arguments.getString("title");
		hint = arguments.getString("hint");
		// getInt gives 0 when the key is absent, and 0 selects the plain text field.
		type = arguments.getInt("type");
		setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Custom_Material_Dialog);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflator.inflate(R.layout.filter_dialog_fragment_layout,
				null);

		searchButton = (TextView) view.findViewById(R.id.search_general);
		cancelButton = (TextView) view.findViewById(R.id.cancel_general);
		
		searchButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Type 1051 selects the autocomplete path, and every other value uses the plain field.
		if (type != 1051) {
			inputField = (MaterialEditText) view.findViewById(R.id.input);
			inputField.setHint(hint);
			inputField.setTextColor(Color.BLACK);
			inputField.setFloatingLabelText(hint);

			inputField.setOnEditorActionListener(this);
			inputField.setFocusable(true);
			inputField.setFocusableInTouchMode(true);
			inputField.setOnFocusChangeListener(this);

		} else {
			// The plain field is still looked up and hidden, so inputField is non-null in both
			// branches, which the setInputType call below relies on.
			inputField = (MaterialEditText) view.findViewById(R.id.input);
			inputField.setVisibility(View.GONE);

			autoInputField = (MaterialAutoCompleteTextView) view
					.findViewById(R.id.autoinput);
			autoInputField.setTextColor(Color.BLACK);
			autoInputField.setHint(hint);
			autoInputField.setVisibility(View.VISIBLE);
			autoInputField.setFloatingLabelText(hint);

			autoInputField.setOnEditorActionListener(this);
			autoInputField.setFocusable(true);
			autoInputField.setFocusableInTouchMode(true);
			autoInputField.setOnFocusChangeListener(this);
			autoInputField.addTextChangedListener(this);
			// Picking a suggestion copies its text into the field, closes the list and submits at
			// once, without a search press.
			autoInputField
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							TextView target = (TextView) view;
							autoInputField.setText(target.getText()
									.toString());
							autoInputField.dismissDropDown();
							submit(autoInputField);
						}
					});
			
			Uri uri = SuggestionProvider.contentUri;
			// Suggestions are ordered by the suggestion column. A null cursor leaves the field
			// without an adapter.
			Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, "suggestion");

			if (cursor !=null) {
				String[] from = { "suggestion" };
				int[]    to   = { android.R.id.text1 };
	
				// Maps the suggestion column onto the single text view of the built-in one-line
				// list item. FLAG_AUTO_REQUERY asks the adapter to requery when the cursor's
				// content changes.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, cursor,
				from, to, CursorAdapter.FLAG_AUTO_REQUERY);
				autoInputField.setAdapter(adapter);
			}
		}

		// Applied to inputField whichever branch ran, even when that field is hidden.
		inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			if (listener.get() != null) {
				if (type != 1051) {
					submit(inputField);
				} else {
					submit(autoInputField);
				}
			}
			break;
		}
		// Returning false leaves the editor's default action handling in place after submitting.
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		int id = view.getId();

		switch (id) {
		case R.id.input:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (type != 1051) {
			// Taps the active field each time the dialog resumes, so input starts without the user
			// touching it.
			tapView(inputField);
		} else {
			tapView(autoInputField);
		}
	}

	@Override
	public void onDestroyView() {
		// changeCursor(null) closes the provider cursor held by the adapter once the view is torn
		// down.
		if (autoInputField != null && autoInputField.getAdapter() instanceof CursorAdapter) {
			((CursorAdapter) autoInputField.getAdapter()).changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Only text longer than two characters triggers a request, so "ab" does nothing and "abc"
		// does. Every keystroke past that point starts a new task.
		if(s.toString().length()>2)
		{
		Bundle bundle = new Bundle();
		// The text is URI-encoded before sending, so "a b" becomes "a%20b".
		bundle.putString("blogger_api_sns", Uri.encode(s.toString()));

		new SuggestionFetchTask().execute(bundle);
		

		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Runs the suggestion request off the main thread through the service from ServiceHelper,
	 * using the GET_SUGGESTION ordinal as the session type.
	 */
	public class SuggestionFetchTask extends AsyncTask<Bundle, Void, ResponseType> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public ResponseType doInBackground(Bundle... params) {
			// Stays null when either exception is caught, since the exceptions are only printed.
			ResponseType response = null;
			try {
				response = ((NewsCenterBinder) ServiceHelper.getService()).openSession(
						SyncAdapter.SyncType.GET_SUGGESTION.ordinal(), params[0], true);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		public void onPostExecute(ResponseType result) {
			super.onPostExecute(result);
		}
	}
	
	public final void submit(EditText input) {
		// The trimmed text is used only for the emptiness check, so "  abc " reaches the listener
		// as "  abc ", while "   " is rejected.
		String text = input.getText().toString().trim();

		if (text.length() > 0) {
			listener.get().onFilterSubmit(
					FilterDialogFragment2.this, 
					type,
					input.getText()
					.toString()
			);
			dismiss();
		} else {
			// An empty entry shows the error on the field and taps it again so the user can
			// retype.
			input.setError(getResources().getString(
					R.string.error_filter_empty_field));
			tapView(input);
		}
	}
	
	/**
	 * Taps on a view, with a delay - ideally having the effect of popping up
	 * the soft keyboard and opening the drop down if necessary.
	 */
	public final void tapView(final EditText view) {
		// The null check covers the field that was never created for the current type.
		if (view != null) {
			// After a 100 ms delay, sends a down event then an up event at point (0, 0) in the
			// view's coordinates, so the field handles a tap as if touched.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					MotionEvent tapDownEvent = MotionEvent.obtain(
							SystemClock.uptimeMillis(), 
							SystemClock.uptimeMillis(), 
							MotionEvent.ACTION_DOWN,
							0.0f, 
							0.0f, 
							0
					);
					view.dispatchTouchEvent(tapDownEvent);

					MotionEvent tapUpEvent = MotionEvent.obtain(
							SystemClock.uptimeMillis(), 
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, 
							0.0f, 
							0.0f, 
							0
					);
					view.dispatchTouchEvent(tapUpEvent);
				}
			}, 100);
		}
	}
	
}
