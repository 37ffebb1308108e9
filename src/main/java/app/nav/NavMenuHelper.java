/*
 * Opens the drawer's home menu entry and starts the login screen for a result, through one lazily
 * created shared helper. launchHomeMenu reads a stored launch menu id from the settings provider
 * and then overrides it with a fixed id. It looks up the matching drawer item in the activity's
 * nav config and runs that item's click task. startLoginActivity passes on the menu id to open
 * after login.
 */
package app.nav;

import app.kit.base.ui.drawer.DrawerItem;
import app.media.common.widget.navdrawer.MenuItemClickTask;
import app.kit.base.ui.drawer.MenuList;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.journalism.ui.LoginActivity;
import com.jallenor.androidlib.provider.SettingsProvider;
import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;

public class NavMenuHelper {
	public static NavMenuHelper instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static NavMenuHelper getInstance(){
		if (instance == null) {
			instance = new NavMenuHelper();
		}
		
		return instance;
	}
	
	@SuppressLint("NewApi")
	public void launchHomeMenu (AbstractNavDrawerActivity sourceActivity) {
		ContentResolver resolver = sourceActivity.getContentResolver();
		Cursor crs = resolver.query(SettingsProvider.contentUri, null, "Key=?", new String[] {"launchmenuid"}, null);
		int menuId = 0;
		if (crs != null) {
			// Only the first row is read, because the loop breaks after one value.
			while (crs.moveToNext()) {
				menuId = crs.getInt(crs.getColumnIndex("Value"));
				break;
			}
			crs.close();
		}
		
		// the stored launch menu is ignored, the home menu is always opened
		menuId = 1700;
		
		DrawerItem menuItem = null;
		MenuList mList = sourceActivity.getNavConfig();
		// Linear search by itemId where the first match wins; if no item matches, menuItem stays
		// null and nothing is launched.
		for (int i = 0; i < mList.drawerItems.size(); ++i) {
			if (mList.drawerItems.get(i).itemId == menuId) {
				menuItem = mList.drawerItems.get(i);
				break;
			}
		}
		
		Log.d("launchMenuId", menuId+"");

		if (menuItem != null) {
			new MenuItemClickTask(sourceActivity, menuId, menuItem.title, menuItem.url, "Home", null).run();
		}
	}
	
	/**
	 * Used to start login activity
	 */
	public void startLoginActivity(FragmentActivity sourceActivity, int menuId, Bundle data) {
		Intent launchLoginIntent = new Intent(sourceActivity, LoginActivity.class);
		if (data != null) {
			launchLoginIntent.putExtras(data);
		}
		// The menu id is put after the bundle's extras, so it replaces any "menu_id_after" value
		// already in data.
		launchLoginIntent.putExtra("menu_id_after", menuId);
		// Request code 201 tells this result apart in the caller's onActivityResult, and zero
		// animations make the screen switch with no transition.
		sourceActivity.startActivityForResult(launchLoginIntent, 201);
		sourceActivity.overridePendingTransition(0, 0);		
	}
	
	
}
