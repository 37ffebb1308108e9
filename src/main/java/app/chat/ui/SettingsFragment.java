/*
 * Settings screen that loads the current values from the app's key-value helper into switches and
 * labels, and writes each switch change back under its key as it happens. One onClick handler
 * serves the profile picture, log sending, the auto-start shortcut, the optimise page and the
 * media-removal time picker; the profile picture and the time picker open child screens with
 * request codes 111 and 123, whose answers return through onActivityResult. The auto-remove
 * interval in minutes is kept in autoRemoveMinutes: loaded in onCreateView, split into hour and
 * minute for the picker and rebuilt from its answer. Switch listeners are attached only after the
 * switches are set, so loading the values writes nothing back.
 */
package app.chat.ui;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import com.jallenor.android.journalism.ui.WebPageViewerActivity;
import com.jallenor.androidlib.RediffApplication;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public static final String TAG = SettingsFragment.class.getSimpleName();
	public TextView optimizeText;
	public TextView autoStartText;
	public TextView appVersion;
	public TextView removeMediaText;
	public TextView profileEmail;
	/**
	 * Interval for automatic chat media removal in minutes; onCreateView loads it with a default
	 * of 5 when nothing is stored.
	 */
	public int autoRemoveMinutes;
	public CircleImageView profileIcon;
	public TextView profileName;

	/**
	 * Only RESULT_OK answers are handled; any other request code passes through the switch with no
	 * effect.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Back from the profile image preview: reloads the original-size picture into the
			// icon, using the no-cache loader instead of the one onCreateView uses.
			case 111: {
				String url = JournalUtils.buildProfilePictureUrl(RediffApplication.appHelper.getString("email", ""), "original");
				ChatUtils.loadImageWithGlideNoCache(getActivity().getApplicationContext(), profileIcon, url,
						R.drawable.ic_new_person, R.drawable.ic_new_person, 0);
				break;
			}
			case 123:
				// Rebuilds minutes from the picker's extras: hour 1 and minute 30 give 1 * 60 + 30
				// = 90. A missing extra reads as 0.
				autoRemoveMinutes = data.getExtras().getInt("hour") * 60 + data.getExtras().getInt("minute");
				removeMediaText.setText(AppUtils.newBuilderWith("Auto remove chat media on every ")
						.append(autoRemoveMinutes).append(" mins").toString());
				// The new interval is stored first and the removal scheduler is called afterwards,
				// just as the media-removal switch does.
				RediffApplication.appHelper.setInt("minute_of_remove_chat_media", autoRemoveMinutes);
				BloggerActivity.scheduleChatMediaRemoval(getActivity().getApplicationContext());
				break;
			}
		}
	}

	/**
	 * Maps each switch id to its stored boolean key; any other id is ignored. Only the
	 * media-removal switch also calls the removal scheduler, after its new state has been saved.
	 */
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.switch_notifications:
			RediffApplication.appHelper.setBoolean(AppConstants.notifEnabledKey, isChecked);
			break;
		case R.id.switch_sounds:
			RediffApplication.appHelper.setBoolean(AppConstants.soundEnabledKey, isChecked);
			break;
		case R.id.switch_image:
			RediffApplication.appHelper.setBoolean("image_enabled", isChecked);
			break;
		case R.id.switch_vibrate:
			RediffApplication.appHelper.setBoolean(AppConstants.vibrationEnabledKey, isChecked);
			break;
		case R.id.switch_auto_download_wifi:
			RediffApplication.appHelper.setBoolean("only_wifi_enabled", isChecked);
			break;
		case R.id.switch_remove_chat_media:
			RediffApplication.appHelper.setBoolean("remove_chat_media", isChecked);
			BloggerActivity.scheduleChatMediaRemoval(getActivity().getApplicationContext());
			break;
		case R.id.switch_read_receipts:
			RediffApplication.appHelper.setBoolean("read_receipts", isChecked);
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a bundled asset page in the in-app web viewer under the optimise screen title.
		case R.id.tv_optimize:
			WebPageViewerActivity.openPage(getActivity(), getString(R.string.optimise_screen_title),
					"file:///android_asset/noconnect.html");
			break;
		case R.id.tv_auto_start:
			// Candidate device-specific auto-start settings screens, each an explicit component;
			// one also carries a data URI. onCreateView builds the same list to decide whether
			// this row is shown at all.
			List<Intent> autoStarters = Arrays.asList(AppUtils.setComponentName("com.miui.securitycenter",
					"com.miui.permcenter.autostart.AutoStartManagementActivity", new Intent()), AppUtils
					.setComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity",
							new Intent()), AppUtils.setComponentName("com.huawei.systemmanager",
					"com.huawei.systemmanager.optimize.process.ProtectActivity", new Intent()), AppUtils
					.setComponentName("com.coloros.safecenter",
							"com.coloros.safecenter.permission.startup.StartupAppListActivity", new Intent()),
					AppUtils.setComponentName("com.coloros.safecenter",
							"com.coloros.safecenter.startupapp.StartupAppListActivity", new Intent()),
					AppUtils.setComponentName("com.oppo.safe",
							"com.oppo.safe.permission.startup.StartupAppListActivity", new Intent()), AppUtils
							.setComponentName("com.iqoo.secure",
									"com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity", new Intent()), AppUtils
							.setComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
									new Intent()), AppUtils.setComponentName("com.vivo.permissionmanager",
							"com.vivo.permissionmanager.activity.BgStartUpManagerActivity", new Intent()), AppUtils
							.setComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity",
									new Intent()).setData(Uri.parse("mobilemanager://function/entry/AutoStart")),
					AppUtils.setComponentName("com.oneplus.security",
							"com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity", new Intent()));
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "Manufacturer", Build.MANUFACTURER);
			// Takes the first intent the device can resolve, shows a single dialog for it and
			// stops; if none resolves, the click does nothing.
			for (Intent intent : autoStarters) {
				if (ChatUtils.canHandleIntent(getActivity(), intent)) {
					// When this device check passes, the dialog gets only an OK button built from
					// NoOpClickListener, which receives no intent, so it cannot open the settings
					// screen; otherwise "Go to settings" passes the matched intent to
					// IntentClickListener.
					if (ChatUtils.isOppoDevice()) {
						new android.app.AlertDialog.Builder(getActivity())
								.setTitle(Build.MANUFACTURER + " Enable Autostart")
								.setMessage(
										String.format("%s is ready to fly. Turn on 'Autostart' just once in the settings.%nAnd it will always bring you the latest messages%n", new Object[] { getString(R.string.app_name) }))
								.setPositiveButton("Ok", new NoOpClickListener(this)).show();
					} else {
						new android.app.AlertDialog.Builder(getActivity())
								.setTitle(Build.MANUFACTURER + " Enable Autostart")
								.setMessage(
										String.format("%s is ready to fly. Turn on 'Autostart' just once in the settings.%nAnd it will always bring you the latest messages%n", new Object[] { getString(R.string.app_name) }))
								.setPositiveButton("Go to settings", new IntentClickListener(this, intent))
								.setNegativeButton(17039360, null).show();
					}
					break;
				}
			}
			break;
		case R.id.cimgv_profile_icon:
			// The preview gets the original-size picture URL and reports back under request code
			// 111, which reloads the icon; the launch is skipped when the built URL is null or
			// empty.
			String url = JournalUtils.buildProfilePictureUrl(RediffApplication.appHelper.getString("email", ""), "original");
			Intent intent = new Intent(getActivity(), ProfileImagePreview.class);
			intent.putExtra("data", url);
			intent.putExtra("isProfile", "selfProfileImage");
			if(url!= null && !url.isEmpty())
				startActivityForResult(intent, 111);
			break;

		case R.id.tv_send_log:
			try {
				String subject = "ChatDesk v" + JournalUtils.getVersionName(getActivity()) + " log files";
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@support.example" });

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				File logFile = new File(JournalUtils.createFolderPath(getActivity(), 3, "Logs"), "logs.txt");

				// With no log file, only an info log and a toast result and no email is started.
				if (logFile.exists()) {
					Uri uri = Uri.parse("file://" + logFile.getAbsolutePath());
					ArrayList<Uri> uris = new ArrayList<Uri>();
					uris.add(uri);
					if(uri!=null)
						emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Kindly refer the logs attached with this mail");
					startActivity(Intent.createChooser(emailIntent, "Sending email..."));
				} else {
					ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG,
							"No Log File has been created");
					Toast.makeText(getActivity(), "Currently unable to send the log file", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception exception) {
				// Any exception while building or sending the email is passed to the error sink
				// instead of propagating out of the click handler.
				AppUtils.logErrorToSinkVoid(exception, AppUtils.newBuilderWith("sendLogsUsingEmail - "),
						ChatUtils.LogLevel.ERROR, TAG);
			}
			break;
		case R.id.update_time:
			DialogFragment fragment = new TimePickerFragment();
			Bundle b = new Bundle();
			b.putBoolean("is24HourFormat", true);
			// Splits the stored interval for the picker: 90 minutes gives hour 90 / 60 = 1 and
			// minute 90 - 60 * 1 = 30, so the picker opens at 01:30 in 24-hour mode.
			b.putInt("hour", autoRemoveMinutes / 60);
			b.putInt("minute", autoRemoveMinutes - 60 * (autoRemoveMinutes / 60));
			fragment.setArguments(b);
			// Request code 123 routes the picker's answer to onActivityResult, which reads its
			// "hour" and "minute" extras.
			fragment.setTargetFragment(this, 123);
			fragment.show(getFragmentManager(), "timePicker");
			break;
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, where the menu is cleared, so no option
		// items are shown with this screen.
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (menu != null)
			menu.clear();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the
		// layout's root view.
		View rootView = inflater.inflate(R.layout.settings, null);

		SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshLayout);
		// Turns off the pull-to-refresh gesture of the layout's refresh container.
		swipeView.setEnabled(false);

		this.profileIcon = ((CircleImageView) rootView.findViewById(R.id.cimgv_profile_icon));
		this.profileIcon.setOnClickListener(this);
		this.profileName = ((TextView) rootView.findViewById(R.id.tv_profile_name));
		this.profileEmail = ((TextView) rootView.findViewById(R.id.tv_profile_email_id));
		this.appVersion = ((TextView) rootView.findViewById(R.id.tv_app_version));

		String emailId = RediffApplication.appHelper.getString("email", "");
		this.profileEmail.setText(emailId);
		String name = JournalismApplication.getContactName(getActivity(), emailId);
		this.profileName.setText(name);

		// The small "100X100" size is loaded here; the preview and the reload after it use
		// "original".
		String url = JournalUtils.buildProfilePictureUrl(emailId, "100X100");

		ChatUtils.loadImageWithGlide(getActivity().getApplicationContext(), this.profileIcon, url,
				R.drawable.ic_new_person, R.drawable.ic_new_person);
		String name_version = getString(R.string.settings_version_val, JournalUtils.getVersionName(getActivity()));
		this.appVersion.setText(name_version);
		rootView.findViewById(R.id.tv_send_log).setOnClickListener(this);
		this.optimizeText = ((TextView) rootView.findViewById(R.id.tv_optimize));
		this.optimizeText.setOnClickListener(this);
		// The optimise row is shown only on API 26 (Android O) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.optimizeText.setVisibility(View.VISIBLE);
		} else {
			this.optimizeText.setVisibility(View.GONE);
		}

		this.autoStartText = ((TextView) rootView.findViewById(R.id.tv_auto_start));
		this.autoStartText.setOnClickListener(this);
		// Set only when some candidate intent resolves; otherwise the auto-start row keeps the
		// visibility given in the layout.
		boolean isAutoStart = false;
		List<Intent> autoStarters = Arrays.asList(AppUtils.setComponentName("com.miui.securitycenter",
				"com.miui.permcenter.autostart.AutoStartManagementActivity", new Intent()), AppUtils.setComponentName(
				"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity", new Intent()),
				AppUtils.setComponentName("com.huawei.systemmanager",
						"com.huawei.systemmanager.optimize.process.ProtectActivity", new Intent()), AppUtils
						.setComponentName("com.coloros.safecenter",
								"com.coloros.safecenter.permission.startup.StartupAppListActivity", new Intent()),
				AppUtils.setComponentName("com.coloros.safecenter",
						"com.coloros.safecenter.startupapp.StartupAppListActivity", new Intent()), AppUtils
						.setComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity",
								new Intent()), AppUtils.setComponentName("com.iqoo.secure",
						"com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity", new Intent()), AppUtils
						.setComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
								new Intent()), AppUtils.setComponentName("com.vivo.permissionmanager",
						"com.vivo.permissionmanager.activity.BgStartUpManagerActivity", new Intent()), AppUtils
						.setComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity",
								new Intent()).setData(Uri.parse("mobilemanager://function/entry/AutoStart")),
				AppUtils.setComponentName("com.oneplus.security",
						"com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity", new Intent()));
		ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, TAG,
				AppUtils.newBuilderWith("isAutoStart - manufacture - ").append(Build.MANUFACTURER).toString());

		// Stops at the first intent that ChatUtils.canHandleIntent accepts; one match is enough to
		// show the row.
		for (Intent intent : autoStarters) {
			if (ChatUtils.canHandleIntent(getActivity(), intent)) {
				isAutoStart = true;
				break;
			}
		}
		if (isAutoStart) {
			this.autoStartText.setVisibility(View.VISIBLE);
		}
		// The "other settings" heading is hidden only when both rows are GONE, which for the
		// auto-start row depends on its visibility in the layout when nothing resolves.
		if ((this.autoStartText.getVisibility() == View.GONE) && (this.optimizeText.getVisibility() == View.GONE))
			rootView.findViewById(R.id.tv_other_settings).setVisibility(View.GONE);
		SwitchCompat sc_notifications = ((SwitchCompat) rootView.findViewById(R.id.switch_notifications));
		SwitchCompat sc_sounds = ((SwitchCompat) rootView.findViewById(R.id.switch_sounds));
		SwitchCompat sc_vibrate = ((SwitchCompat) rootView.findViewById(R.id.switch_vibrate));
		SwitchCompat sc_image = ((SwitchCompat) rootView.findViewById(R.id.switch_image));
		SwitchCompat sc_autoDwn = ((SwitchCompat) rootView.findViewById(R.id.switch_auto_download_wifi));
		SwitchCompat sc_auto_remove_media = ((SwitchCompat) rootView.findViewById(R.id.switch_remove_chat_media));
		SwitchCompat sc_read_receipts = ((SwitchCompat) rootView.findViewById(R.id.switch_read_receipts));
		TextView update_time_view = (TextView) rootView.findViewById(R.id.update_time);
		this.removeMediaText = ((TextView) rootView.findViewById(R.id.remove_media_text));

		// With the default of 5 the label reads "Auto remove chat media on every 5 mins".
		this.autoRemoveMinutes = RediffApplication.appHelper.getInt("minute_of_remove_chat_media", 5);
		this.removeMediaText.setText(AppUtils.newBuilderWith("Auto remove chat media on every ")
				.append(this.autoRemoveMinutes).append(" mins").toString());

		// Defaults when nothing is stored: every option on except auto media removal, which starts
		// off.
		sc_notifications.setChecked(RediffApplication.appHelper.getBoolean(AppConstants.notifEnabledKey, true));
		sc_sounds.setChecked(RediffApplication.appHelper.getBoolean(AppConstants.soundEnabledKey, true));
		sc_vibrate.setChecked(RediffApplication.appHelper.getBoolean(AppConstants.vibrationEnabledKey, true));
		sc_image.setChecked(RediffApplication.appHelper.getBoolean("image_enabled", true));
		sc_autoDwn.setChecked(RediffApplication.appHelper.getBoolean("only_wifi_enabled", true));
		sc_auto_remove_media.setChecked(RediffApplication.appHelper.getBoolean("remove_chat_media", false));
		sc_read_receipts.setChecked(RediffApplication.appHelper.getBoolean("read_receipts", true));

		// Attached after the setChecked calls above, so setting the initial values does not fire
		// onCheckedChanged and neither writes back nor reschedules.
		sc_notifications.setOnCheckedChangeListener(this);
		sc_sounds.setOnCheckedChangeListener(this);
		sc_vibrate.setOnCheckedChangeListener(this);
		sc_image.setOnCheckedChangeListener(this);
		sc_autoDwn.setOnCheckedChangeListener(this);
		sc_read_receipts.setOnCheckedChangeListener(this);
		sc_auto_remove_media.setOnCheckedChangeListener(this);
		update_time_view.setOnClickListener(this);

		Spannable spannable = Spannable.Factory.getInstance().newSpannable("Click here to update");
		// Colours characters 0 to 9 of "Click here to update" (end 10 is exclusive), i.e. exactly
		// "Click here".
		spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		update_time_view.setText(spannable);

		return rootView;
	}
}
