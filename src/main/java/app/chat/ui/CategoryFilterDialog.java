/*
 * Shows a full-screen dialog where the user picks category values loaded from shared preferences,
 * or ticks an all-users box, and then sends these choices as a group-creation request. onAttach
 * builds the category list. onCreateView hands that list to the expandable adapter and routes the
 * search box, checkbox, child rows and create button back to this fragment. Selections live in
 * each category's valueList, and onChildClick and onCheckedChanged show the create button only
 * while something is selected. onClick turns the selections into a Bundle and runs
 * CreateGroupTask, whose result closes the dialog and calls the GroupCreatedListener, which must
 * be set before the button is pressed.
 */
package app.chat.ui;

import app.call.PrefsHelper;
import app.chat.message.Options;
import app.chat.message2.ChatUtils;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.CategoryExpandableAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.helpers.AppUtils.bundleTwoPairs;
import static app.helpers.AppUtils.logErrorToSinkResult;
import static app.helpers.AppUtils.newBuilderWith;

/**
 * This is a dialog to select CategoryFilterDialog options
 * CategoryFilterDialog is pop-up window over the main-screen and allows
 * the user to enter the values
 *
 */
@SuppressWarnings({"static-access"})
public class CategoryFilterDialog extends DialogFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener,ExpandableListView.OnChildClickListener{

	// Built in onCreateView from categories. Its categories list carries the user's selections in
	// each Options.valueList, while filteredCategories gives the groups matching the current
	// search.
	public CategoryExpandableAdapter categoryAdapter;
	public Toolbar toolbar;//custom tool bar used in this dialog
	public String title;//default title of the dialog "Category Group"
	public Button createButton;//used to create the group
	public EditText searchBox;
	public CheckBox allUsersBox;//to select all users
	// Filled in onAttach, so it is ready before onCreateView passes it to the adapter. Each entry
	// has a non-blank name and a non-empty values list.
	public List<Options> categories;//categories loaded from the preferences
	public String conversationId;
	public	LinearLayout categorySection;//to display categories
	public View rootView;
	public ExpandableListView categoryList;
	// Set through setGroupCreatedListener. If it is null when the create button is pressed, no
	// request is sent and an error toast is shown instead.
	public GroupCreatedListener groupCreatedListener;//listener to handle the group creation
	public final String logTag = CategoryFilterDialog.class.getSimpleName();

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		// Each keystroke re-filters the adapter by the whole current text, and the groups are
		// expanded again so their values stay visible.
		if(categoryAdapter != null){
			categoryAdapter.getFilter().filter(text);
			expandAllGroups();
		}
	}
	/**
	 * Expand all categories
	 */
	public final void expandAllGroups(){

		// Expands positions 0 to getGroupCount()-1. It uses categoryList, so it can only run after
		// onCreateView has set both views.
		int count = categoryAdapter.getGroupCount();
		for (int position = 0; position < count; position++)
			categoryList.expandGroup(position);
	}
	
	/**
	 * Converts the selected values to String
	 */
	public final String buildSelectedSummary(){
		// Builds one line per category that has selections. For example, a category named Region
		// with valueList [North, South] gives "Region - North, South" plus a newline, and trim()
		// drops the final newline. Categories with a null or empty valueList add nothing, so an
		// empty result means nothing is selected; callers use that to hide the create button.
		StringBuffer tempBuffer = new StringBuffer();
		if(categoryAdapter != null && categoryAdapter.categories != null && !categoryAdapter.categories.isEmpty()){
			for(Options categoryObj :categoryAdapter.categories){
				if(categoryObj.valueList != null && !categoryObj.valueList.isEmpty()){
					
					tempBuffer.append(categoryObj.name +" - ");
					int valLen = categoryObj.valueList.size();
					for(int i=0; i < valLen; i++){
						if (i != 0) {
							tempBuffer.append(", ");
						}
						tempBuffer.append(categoryObj.valueList.get(i));
					}
					tempBuffer.append("\n");
				}
			}
		}
		String result = tempBuffer.toString();
		return result.trim();
    }

	/**
	 * Used to build the final data and then return it to its target fragment
	 */
	public final void sendResultAndDismiss() {
		// Returns the dialog title to the target fragment under "data", with "is_back" set, as
		// RESULT_OK. A target fragment must have been set via setTargetFragment, or
		// getTargetFragment() returns null and this line throws.
		Intent i = new Intent();
		i.putExtra("data", this.title);
		i.putExtra("is_back", true);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
		this.dismiss();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Gives the window a white background and stretches it to fill the screen; onStart repeats
		// the same layout call.
		Window window = getDialog().getWindow();
		window.getAttributes();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
		window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onAttach(Context context)	{
		super.onAttach(context);

		// Reads the main category names from the app's private preferences, then reads the string
		// set stored under each name as that category's values.
		PrefsHelper prefsHelper = PrefsHelper.getInstance(getActivity());
		
		SharedPreferences prefs = prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE);
		Set<String> mainSet = prefs.getStringSet("main_categories", null);
		
		// A new list is made on every attach, so selections held by earlier Options objects are
		// not carried over.
		this.categories = new ArrayList<Options>();
		
		if(mainSet!= null && !mainSet.isEmpty()){
			
			for(String cateName : mainSet){
				
				// Null or blank names are skipped. A category whose stored set is missing or empty
				// is left out, so the adapter never gets a group without children. The order of a
				// preference string set is not fixed, so category order may differ between runs.
				if(cateName != null && !"".equalsIgnoreCase(cateName.trim())){
					
					Options opt = new Options();
					opt.name = cateName;
					List<String> valList = new ArrayList<String>();
					
					if(prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE).getStringSet(cateName, null) != null){
						valList.addAll(prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE).getStringSet(cateName, null));
						if(!valList.isEmpty()){
							opt.values = valList;
							this.categories.add(opt);
						}
					}
				}
			}
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Ticking the box clears every category's selections and hides the category section, so
		// onClick sends only the all-users entry. Unticking shows the section again and sets the
		// create button from the current summary, which is empty right after a tick because the
		// selections were cleared.
		if(isChecked){
			//Reset all the filters
			if(categoryAdapter != null && categoryAdapter.categories != null && !categoryAdapter.categories.isEmpty()){

				for(Options categoryObj :categoryAdapter.categories){
					if(categoryObj.valueList != null){
						categoryObj.valueList.clear();
					}
				}
				categoryAdapter.notifyDataSetChanged();
			}
			categorySection.setVisibility(View.GONE);
			String summaryText = this.getResources().getString(R.string.val_selected_user, "All Users");
			this.createButton.setVisibility(View.VISIBLE);
		}else{
			categorySection.setVisibility(View.VISIBLE);
			String summaryText = buildSelectedSummary();
			if(summaryText != null && !"".equalsIgnoreCase(summaryText)){
				this.createButton.setVisibility(View.VISIBLE);
			}else{
				this.createButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		ImageView catView = (ImageView) v.findViewById(R.id.imgv_category_sel);

		// groupPosition refers to the filtered list, so the clicked group is looked up in the full
		// categories list by case-insensitive name. The selection is stored on the full-list
		// object so it survives later changes to the search text. If no name matches, the click
		// changes nothing but is still consumed.
		Options categoryObj = null;
		List<Options> catList = categoryAdapter.categories;
		Options catName = categoryAdapter.filteredCategories.get(groupPosition);

		for (Options cat : catList) {
			if (cat.name.equalsIgnoreCase(catName.name)) {
				categoryObj = cat;
				break;
			}
		}

		// The clicked value is read from the filtered group's values at the child position.
		String clickCat = catName.values.get(childPosition);

		// The checkmark's visibility acts as the toggle state. Hidden means the value is being
		// selected and is appended to valueList, which is created on first use. Shown means it is
		// being deselected and is removed. For example, clicking North twice under Region leaves
		// valueList empty and, if nothing else is chosen, hides the create button.
		if (catView != null && categoryObj != null) {
			//category is clicked
			if (!catView.isShown()) {
				//ON
				catView.setVisibility(View.VISIBLE);

				if (categoryObj.valueList != null) {
					categoryObj.valueList.add(clickCat);
				} else {
					ArrayList<String> clickCatList = new ArrayList<String>();
					clickCatList.add(clickCat);
					categoryObj.valueList = clickCatList;
				}
			} else {
				//OFF
				catView.setVisibility(View.GONE);
				if(categoryObj.valueList != null && !categoryObj.valueList.isEmpty()){
					if(categoryObj.valueList.contains(clickCat)){
						categoryObj.valueList.remove(clickCat);
					}
				}
			}

			String summaryText = buildSelectedSummary();
			if (!"".equalsIgnoreCase(summaryText)) {
				this.createButton.setVisibility(View.VISIBLE);
			} else {
				this.createButton.setVisibility(View.GONE);
			}
		}
		// Returning true marks the click as handled.
		return true;

	}

	@Override
	public void onClick(View view) {
		// Only the create button starts a request; any other view routed here just closes the
		// dialog.
		if(view.getId() == R.id.btn_create_grp)	{
			if (this.groupCreatedListener != null) {
				Map<String,ArrayList<String>> userFilters = new HashMap<String, ArrayList<String>>();

				// With the all-users box ticked, the only filter is the key "all" mapped to
				// ["ALL"]. Otherwise each category with selections adds its lowercased name mapped
				// to its selected values, so two names that differ only by case share one key and
				// the later one wins.
				if (this.allUsersBox != null && this.allUsersBox.isChecked()) {
					ArrayList<String> allList = new ArrayList<>();
					allList.add("ALL");
					userFilters.put("all", allList);
				} else {
					//reset the user category list
					userFilters = new HashMap<String, ArrayList<String>>();

					if(categoryAdapter != null && categoryAdapter.categories != null && !categoryAdapter.categories.isEmpty()){

						for(Options optionObj :categoryAdapter.categories){
							if(optionObj.valueList != null && !optionObj.valueList.isEmpty()){
								userFilters.put(optionObj.name.toLowerCase(), optionObj.valueList);
							}
						}
					}
				}
				String npGroupId = this.conversationId;
				String npGroupName = this.title;


				// An empty map means nothing was chosen, so a toast is shown and no task is
				// started.
				if (!userFilters.isEmpty()) {
					Bundle b = bundleTwoPairs("cid", npGroupId, "convname", npGroupName);

					// The all-users case adds an int "filter_value" of 1; every other case adds an
					// int "filter_all" of 0.
					if (userFilters.get("all") != null && !userFilters.get("all").isEmpty()) {
						b.putInt("filter_value", 1);
					} else {
						b.putInt("filter_all", 0);
					}

					// The key list is stored under "key_filters_tag", and each key also carries
					// its own value list. For example, {region: [North]} gives
					// key_filters_tag=[region] and region=[North]. Key order follows the HashMap
					// and is not fixed.
					ArrayList<String> mainKeys = new ArrayList<>();
					mainKeys.addAll(userFilters.keySet());

					b.putStringArrayList("key_filters_tag", mainKeys);

					for (String key : mainKeys) {
						b.putStringArrayList(key, userFilters.get(key));
					}

					// The request runs on the shared thread pool rather than the serial AsyncTask
					// executor.
					new CreateGroupTask(npGroupId,npGroupName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, b);
				} else {
					Toast.makeText(getActivity(), "Please select atleast oneFilter", Toast.LENGTH_LONG).show();
				}
			} else {
				ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, logTag, "Error while creating group");
				Toast.makeText(getActivity(), "Something went wrong...Please try again later.", Toast.LENGTH_LONG).show();
			}
		} else {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments must be set before this fragment is created. When absent, the title defaults
		// to "Category Group" and the conversation id to an empty string.
		title = args.getString("data", "Category Group");
		conversationId = args.getString("cid", "");
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.conv_category_dialog_frag, container);
		toolbar = (Toolbar) rootView.findViewById(R.id.categories_dialog_toolbar);
		this.createButton = (Button) rootView.findViewById(R.id.btn_create_grp);
		this.createButton.setOnClickListener(this);
		searchBox = (EditText) rootView.findViewById(R.id.edtv_srchview_category);
		allUsersBox = (CheckBox) rootView.findViewById(R.id.chkbox_all_user);
		allUsersBox.setOnCheckedChangeListener(this);
		categorySection = (LinearLayout) rootView.findViewById(R.id.ll_category_section_list);
		categoryList = (ExpandableListView) rootView.findViewById(R.id.explistv_category);
		TextView summaryTextView = (TextView) rootView.findViewById(R.id.tv_val_selected_category);

		// Relies on categories having been filled by onAttach. All groups start expanded, just as
		// expandAllGroups leaves them after a search.
		categoryAdapter = new CategoryExpandableAdapter(getActivity(), categories);
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnChildClickListener(this);

		int count = categoryAdapter.getGroupCount();
		for (int position = 0; position < count; position++)
			categoryList.expandGroup(position);
		toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_light);
		toolbar.setOnMenuItemClickListener(this);	
		// The toolbar's back arrow returns the title to the target fragment, the same way the back
		// key does in onResume.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				sendResultAndDismiss();
				dismiss();
			}
		});

		toolbar.setTitle(title);
		// The create button gets toolbar layout params, right-aligned and vertically centred, with
		// a 30-pixel right margin.
		Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		lp.rightMargin = 30;
		this.createButton.setLayoutParams(lp);

		searchBox.addTextChangedListener(this);
		searchBox.setTextColor(Color.BLACK);

		return rootView;
	}

	
	@Override
	public boolean onMenuItemClick(MenuItem item)	{
		// Menu items are consumed without any action.
		return true;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}
	

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The key listener is set again on every resume. Returning true for back stops the
		// dialog's own back handling, so sendResultAndDismiss both delivers the result and closes
		// the dialog.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					sendResultAndDismiss();
					return true;
				} else {
					return false;
				}
			}
		});
	}


	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		Log.d("tag_extra_one", AppUtils.newBuilderWith("dialog: ").append(String.valueOf(dialog)).toString());
		// safety check
		if (dialog != null) {
			// getDialog() returns null when the fragment is not shown as a dialog, so the layout
			// change is skipped then.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Used to set the listener to handle the group creation
	 * @param listener GroupCreatedListener
	 */
	public void setGroupCreatedListener(GroupCreatedListener listener) {
		groupCreatedListener = listener;
	}

	/**
	 * Used to define the behaviour once the group is created
	 */
	public interface GroupCreatedListener {
		void onGroupCreated();
	}

	// Sends the prepared Bundle to the bound service as a dynamic-group creation session, off the
	// main thread, while a blocking progress dialog is shown. As an inner class it reads the
	// fragment's activity and listener when it finishes.
	public class CreateGroupTask extends AsyncTask<Bundle, Void, ServerResponse> {

		public ProgressDialog progressDialog;
		public String groupName;
	

		public CreateGroupTask(String conversationId,String groupName) {
			this.groupName = groupName;
		}

		@Override
		public ServerResponse doInBackground(Bundle... params) {
			
			try {
				// Any exception becomes a ServerResponse with success false and the exception
				// message, so onPostExecute reports it through the error branch.
				NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
				return (ServerResponse) binder
						.openSession(SyncAdapter.SyncType.CONV_CREATE_DYNAMIC_GRP.ordinal(), params[0],true);

			} catch (RemoteException | ServiceException e) {
				e.printStackTrace();
				ServerResponse response = logErrorToSinkResult(e,newBuilderWith("Inside doInBkg: "), ChatUtils.LogLevel.ERROR,"CreateFilterBasedGrpTask");
				response.success = false;
				response.errorString = e.getMessage();
				return response;
			} catch (Exception e) {
				ServerResponse response = logErrorToSinkResult(e,newBuilderWith("Inside doInBkg: "), ChatUtils.LogLevel.ERROR,"CreateFilterBasedGrpTask");
				response.success = false;
				response.errorString = e.getMessage();
				return response;
			}

		}

		@Override
		public void onPostExecute(ServerResponse response) {
			super.onPostExecute(response);

			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
			// Nothing is shown if the fragment was detached while the request ran. A group counts
			// as created only when success is set and statusMessage equals "success", ignoring
			// case; then the dialog closes and the listener checked in onClick is called. Any
			// other outcome shows resMessage or errorString in a dialog.
			if (getActivity() != null) {
				if (response.success) {
					if ("success".equalsIgnoreCase(response.statusMessage)) {
						dismiss();
						groupCreatedListener.onGroupCreated();
					} else {
						ChatUtils.showDialog(getActivity(), String.valueOf(response.resMessage), false, "Ok", null, null, null);
					}
				} else {
					ChatUtils.showDialog(getActivity(), String.valueOf(response.errorString), false, "Ok", null, null, null);
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The progress dialog cannot be cancelled, so the user waits until onPostExecute
			// dismisses it. Its message is the fixed text followed directly by the group name.
			if (this.progressDialog == null) {
				this.progressDialog = new ProgressDialog(getActivity());
			}
			this.progressDialog.setIndeterminate(true);
			this.progressDialog
					.setMessage(newBuilderWith("Creating Filter Based Group").append(this.groupName).toString());

			Drawable drawable = getResources().getDrawable(R.drawable.circular_progress);
			this.progressDialog.setProgressDrawable(drawable);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();

		}

	}

}
