/*
 * Supplies a menu item whose submenu is filled from a content provider and routes submenu clicks
 * back to the hosting activity. The constructor requires the context to implement both callback
 * interfaces and keeps weak references to it. onPrepareSubMenu adds one item per stored row for
 * this provider's group and makes the provider each item's click listener. onMenuItemClick then
 * either passes the item id to the host or opens a search or filter dialog, chosen by the item's
 * group and id.
 */
package app.chat.message2;

import app.chat.ui.ChatEventListener;
import app.chat.ui.FilterDialogFragment;
import app.chat.ui.FilterDialogFragment2;
import app.chat.ui.IntCallback;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;
import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.provider.SettingFilterProvider;

import java.lang.ref.WeakReference;

public class MenuActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener{
    public WeakReference<IntCallback> hostActivity;
    public FilterDialogFragment2 searchDialog;
    public WeakReference<ChatEventListener> filterHost;
    public FilterDialogFragment filterDialog;
    public int groupId;
    public static final String MISSING_SEARCH_HOST_MESSAGE = new StringBuilder("The Host activity should implement ")
            .append(IntCallback.class.getName()).toString();
    public static final String MISSING_FILTER_HOST_MESSAGE = new StringBuilder("The Host activity should implement ")
            .append(ChatEventListener.class.getName()).toString();

    /**
     * Fails at once with a ClassCastException whose message names the missing interface, so the
     * host must implement both. The weak references let the activity be collected while the
     * provider still exists.
     */
    public MenuActionProvider(Context context,int groupId) {
        super(context);
        this.groupId=groupId;
        try{
            this.hostActivity = new WeakReference<IntCallback>((IntCallback)context);
        }catch (ClassCastException ce){
            throw new ClassCastException(MISSING_SEARCH_HOST_MESSAGE);
        }
        try{
            this.filterHost = new WeakReference<ChatEventListener>((ChatEventListener)context);
        }catch(ClassCastException ce ){
            throw new ClassCastException(MISSING_FILTER_HOST_MESSAGE);
        }
    }

    @Override
    public View onCreateActionView() {
        // Returning no view leaves the item drawn as a plain menu entry. Because hasSubMenu
        // returns true, the framework calls onPrepareSubMenu before the submenu opens.
        return null;
    }


    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return super.onPerformDefaultAction();
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        super.onPrepareSubMenu(subMenu);
        // Selects the rows whose parent column equals groupId. search_id becomes the item id and
        // Name becomes the item title.
        Cursor cursor = getContext().getContentResolver().query(SettingFilterProvider.contentUri, null, "parent = ?", new String[]{String.valueOf(groupId)}, null);
        while (cursor.moveToNext()) {
            int menuId = cursor.getInt(cursor.getColumnIndex("search_id"));
            // The submenu is prepared on every opening, so this id check keeps rows from being
            // added a second time.
            if (subMenu.findItem(menuId) == null) {
                subMenu.add(groupId, menuId, 131072, cursor.getString(cursor.getColumnIndex("Name"))).setOnMenuItemClickListener(this);
            }
        }
        cursor.close();
    }



    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle b = new Bundle();
        // Groups 1302 and 1304 hand the clicked id to the host, and groups 1000 and 3000 open a
        // dialog chosen by item id. Any other group or id does nothing but is still reported as
        // handled.
        switch(item.getGroupId()){
            case 1302:
            case 1304:
                if(hostActivity.get()!=null) {
                    hostActivity.get().onPositionSelected(item.getItemId());
                }
                break;
            case 1000:
            case 3000:
                switch (item.getItemId()){
                    case 1051:
                        b.putString("message","");
                        b.putString("title","");
                        // The hint joins the header string and the clicked item's title with a
                        // space. The host must be an Activity for this cast and a FragmentActivity
                        // to show the dialog.
                        b.putString("hint", ((Activity)hostActivity.get()).getResources().getString(R.string.blogger_search_header_title) +" "+item.getTitle());
                        b.putInt("type",item.getItemId());
                        searchDialog= new FilterDialogFragment2();
                        searchDialog.setArguments(b);
                        searchDialog.show(((FragmentActivity)filterHost.get()).getSupportFragmentManager(),"");
                        break;
                    case 1052:
                        String strName = ((Activity)hostActivity.get()).getResources().getString(R.string.authors_select);
                        b.putString("FILTER_TITLE",strName);
                        b.putString("FILTER_HINT",strName);
                        filterDialog= new FilterDialogFragment();
                        b.putInt("FILTER_TYPE",item.getItemId());
                        filterDialog.setArguments(b);
                        filterDialog.show(((FragmentActivity)filterHost.get()).getSupportFragmentManager(),"");
                        break;
                    case 1053:
                        filterDialog= new FilterDialogFragment();
                        b.putInt("FILTER_TYPE",item.getItemId());
                        String strSections = ((Activity)hostActivity.get()).getResources().getString(R.string.section_select);
                        b.putString("FILTER_TITLE",strSections);
                        b.putString("FILTER_HINT",strSections);
                        filterDialog.setArguments(b);
                        filterDialog.show(((FragmentActivity)filterHost.get()).getSupportFragmentManager(),"");
                        break;
                }


        }
        filterHost.get();
        // Returning true marks the click as consumed in every case, so the menu does no further
        // handling of the item.
        return true;
    }
}
