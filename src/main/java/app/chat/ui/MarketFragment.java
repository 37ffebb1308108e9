/*
 * Shows a market index summary and a top gainers/losers list for one of two exchange tabs,
 * refreshed from a bound service and read back through two cursor loaders. onCreate sets the query
 * fields, onCreateView caches the views, and onActivityCreated builds the sectioned adapter and
 * the tabs, then calls onRefresh and starts both loaders. onRefresh runs MarketDataLoadTask; when
 * its service call succeeds, both loaders restart. onLoadFinished fills the index header from
 * loader 887878 and swaps the quote cursor from loader 9898990. Tab changes rewrite the selection
 * fields that onCreateLoader reads and restart both loaders.
 */
package app.chat.ui;

import app.chat.message.StockQuote;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.MoneyWizAdapter;
import app.ui.adapter.MoneyWizScreen;
import app.ui.adapter.SectionHeaderAdapter;
import app.ui.adapter.SeparatedListAdapter;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.MarketSharesProvider;
import com.jallenor.android.journalism.service.PingsService;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.github.mrengineer13.snackbar.SnackBar;

@TargetApi(11)
public class MarketFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TabHost.OnTabChangeListener, SwipeRefreshLayout.OnRefreshListener, SeparatedListAdapter.SectionClickListener, MoneyWizScreen.ItemClickCallback {
    /**
     * Set as the list adapter; its only section is quoteCursorAdapter under the gainers/losers
     * header, registered by hand in onActivityCreated.
     */
    public SeparatedListAdapter adapter;
    /**
     * Shared by both loader ids, so it holds whichever loader onCreateLoader built last; an
     * unknown id returns that previous value, which may be null.
     */
    public CursorLoader cursorLoader;
    public SnackBar.Builder alertBuilder;
    /**
     * The fragment's arguments, read in onCreate (so arguments must be set) and filled with extra
     * keys by onRefresh before being handed to the task.
     */
    public Bundle storyBundle;
    public TextView marketPercentView, marketScoreView;
    public TextView marketTimeLabel;
    public MoneyWizAdapter quoteCursorAdapter;
    public View rootView;
    /**
     * Single argument for the index loader's "entryType = ?" query; it holds the exchange code,
     * 100 or 101, matching selectionArgs[0].
     */
    public String[] indexSelectionArgs;
    public TabHost tabHost;
    public TabHost.TabSpec bseTabSpec, nseTabSpec;
    public View tabIndicatorView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from the arguments in onCreate and written back into the same bundle on each online
     * refresh.
     */
    public int storyApiType;
    /**
     * Two placeholders, filled by selectionArgs as {exchange code, "899"}.
     */
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    public Uri marketUri;
    /**
     * Reset to 0 on every online refresh before being put into storyBundle.
     */
    public int storyLaunchScenario;

    /**
     * Runs the gainers/losers sync off the main thread: onPreExecute starts the spinner,
     * doInBackground calls the service, and onPostExecute stops the spinner and either reloads or
     * reports the error.
     */
    public class MarketDataLoadTask extends AsyncTask<Void, Void, ServerResponse> {
        public Bundle arguments;

        public MarketDataLoadTask(Bundle forArguments) {
            arguments = forArguments;
        }

        @Override
        public ServerResponse doInBackground(Void[] voidArr) {
            // Stays null if either exception is caught, which onPostExecute treats as a silent
            // failure that only stops the spinner.
            ServerResponse serverResponse = null;
            try {
                // Passes the ordinal of STOCK_GAINERS_LOSERS as the session type together with the
                // fragment's argument bundle.
                serverResponse = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.STOCK_GAINERS_LOSERS.ordinal(), arguments, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (ServiceException e2) {
                e2.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        public void onPostExecute(ServerResponse response) {
            super.onPostExecute(response);
            // The fragment may have been detached while the task ran; without an activity, no UI
            // is touched.
            if (getActivity() != null) {
                MarketFragment.setRefreshingOn(MarketFragment.this, false);
                if (response != null) {
                    if (response.success) {
                        // Restarting both loaders makes them query the provider again after the
                        // sync, so the new rows reach the list and the header.
                        MarketFragment.this.getLoaderManager().restartLoader(9898990, null, MarketFragment.this);
                        MarketFragment.this.getLoaderManager().restartLoader(887878, null, MarketFragment.this);
                        return;
                    }
                    // A non-null response without success shows its errorString in a snackbar.
                    SnackBar.Builder builder = new SnackBar.Builder(MarketFragment.this.getActivity());
                    builder.withMessage(response.errorString);
                    builder.show();
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MarketFragment.setRefreshingOn(MarketFragment.this, true);
        }
    }

    /**
     * The tabs act only as exchange switches, and the list lives outside the tab host, so each
     * tab's content is an empty View.
     */
    public class PlaceholderTabContentFactory implements TabHost.TabContentFactory {
        @Override
        public View createTabContent(String str) {
            return new View(MarketFragment.this.getActivity());
        }
    }

    /**
     * Static entry point used by the inner task; delegates to setRefreshing.
     */
    public static void setRefreshingOn(MarketFragment marketFragment, boolean refreshing) {
		marketFragment.setRefreshing(refreshing);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The quote adapter starts with no cursor; onLoadFinished supplies one for loader 9898990.
        adapter = new SeparatedListAdapter(getActivity(), this);
        quoteCursorAdapter = new MoneyWizAdapter(getActivity(), null, false, this);
        SeparatedListAdapter adapter = this.adapter;
        String string = getResources().getString(R.string.top_gainers_losers);
        Adapter abstractAdapter = quoteCursorAdapter;
        SectionHeaderAdapter adapter2 = adapter.headerAdapter;
        // Registers the section by hand: adds the header title, maps the title to the adapter, and
        // adds an empty footer.
        adapter2.items.add(string);
        adapter2.notifyDataSetChanged();
        adapter.sections.put(string, abstractAdapter);
        adapter.footerAdapter.add("");
        // Raises _dividerViewType by the quote adapter's view-type count.
        adapter._dividerViewType = adapter._dividerViewType + abstractAdapter.getViewTypeCount();
        // The sectioned adapter observes the child, so cursor swaps in the quote adapter reach it.
        abstractAdapter.registerDataSetObserver(adapter.dataSetObserver);
        // Tab tags are the localized exchange strings; onTabChanged compares its tabId against the
        // action_bse string, so these tags must stay in step with it.
        bseTabSpec = tabHost.newTabSpec(this.getResources().getString(R.string.action_bse));
        nseTabSpec = tabHost.newTabSpec(this.getResources().getString(R.string.action_nse));
        // Relies on tabHost having been set in onCreateView; the field ends up holding the NSE
        // indicator after the second inflate below.
        tabIndicatorView = this.getLayoutInflater(savedInstanceState).inflate(R.layout.tab_host_view_layout_moneywiz, tabHost.getTabWidget(), false);
        ((TextView) tabIndicatorView.findViewById(R.id.exchange_title_moneywiz)).setText(this.getResources().getString(R.string.action_bse));
        bseTabSpec.setIndicator(tabIndicatorView);
        bseTabSpec.setContent(new PlaceholderTabContentFactory());

        this.tabIndicatorView = this.getLayoutInflater(savedInstanceState).inflate(R.layout.tab_host_view_layout_moneywiz, tabHost.getTabWidget(), false);
        ((TextView) this.tabIndicatorView.findViewById(R.id.exchange_title_moneywiz)).setText(this.getResources().getString(R.string.action_nse));
        nseTabSpec.setIndicator(this.tabIndicatorView);
        nseTabSpec.setContent(new PlaceholderTabContentFactory());

        // A TabHost not hosted by a TabActivity must be set up before tabs are added.
        tabHost.setup();
        tabHost.addTab(bseTabSpec);
        tabHost.addTab(nseTabSpec);
        tabHost.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_cancel_focused));
        tabHost.setOnTabChangedListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        alertBuilder = new SnackBar.Builder(getActivity());
        setListAdapter(adapter);
        // Stores 0.25 under a minutes key, which is 15 seconds if read as minutes.
        RediffApplication.appHelper.setFloat("pings_refresh_interval_in_minutes", 0.25F);
        // The sync starts first; the loaders then show whatever the provider already holds until
        // the task restarts them.
        onRefresh();
        getLoaderManager().initLoader(9898990, null, this);
        getLoaderManager().initLoader(887878, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        marketUri = MarketSharesProvider.CONTENT_URI;
        selection = "marketType = ? AND entryType = ?";
        // Defaults to exchange code 100, which onTabChanged also uses for the first (BSE) tab,
        // with entryType 899 for the quote rows.
        selectionArgs = new String[]{String.valueOf(100), String.valueOf(899)};
        indexSelectionArgs = new String[]{String.valueOf(100)};
        storyBundle = getArguments();
        storyApiType = storyBundle.getInt("story_api_type");
        // Largest shareGainLose first, so gainers lead the list.
        sortOrder = "shareGainLose DESC";
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 887878:
                // The index query filters entryType by the exchange code alone and is not sorted;
                // onLoadFinished reads only its first row.
                cursorLoader = new CursorLoader(getActivity(), MarketSharesProvider.CONTENT_URI, null, "entryType = ?", indexSelectionArgs, null);
                break;
            case 9898990:
                cursorLoader = new CursorLoader(getActivity(), marketUri, null, selection, selectionArgs, sortOrder);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes both items exist in the menu; findItem would otherwise return null.
        // onPrepareOptionsMenu repeats this so they stay hidden whenever the menu is prepared
        // again.
        MenuItem item = menu.findItem(R.id.action_product_filter);
        item.setVisible(false);
        item = menu.findItem(R.id.action_location);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the views cached here are used later by onActivityCreated and
        // onLoadFinished.
        rootView = inflater.inflate(R.layout.money_wiz_layout, null);
        tabHost = (TabHost) rootView.findViewById(R.id.exchange_switch_moneywiz);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshLayout_moneywiz);
        marketScoreView = (TextView) rootView.findViewById(R.id.market_score_moneywiz);
        marketPercentView = (TextView) rootView.findViewById(R.id.market_percent_score_moneywiz);
        marketTimeLabel = (TextView) rootView.findViewById(R.id.markettimeLabel);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same two ids as initLoader and restartLoader.
        getLoaderManager().destroyLoader(9898990);
        getLoaderManager().destroyLoader(887878);
    }

    @Override
    public void onHeaderClick(View v) {
        // Expects the tapped view's tag under the action_quote key to be a StockQuote; a missing
        // tag fails on bPlugin.companyUrl.
        StockQuote bPlugin = (StockQuote) v.getTag(R.string.action_quote);
        BloggerHome home = new BloggerHome();
        String link = bPlugin.companyUrl;
        // The page URL is the normalized money-site host followed by the quote's companyUrl.
        home.setUrl(new StringBuilder().append(JournalUtils.normalizeUrl(getString(R.string.host_money_site))).append(link).toString());

        home.setTitle(bPlugin.companyName);
        home.setDescription("");
        home.setOrder(R.color.toolbar_background_money_wiz);
        WebviewActivity.launch(home, getActivity(), false);
    }

    @Override
    public void onFooterClick(View v) {
    }

    /**
     * A quote row tapped in MoneyWizAdapter carries its StockQuote, which onHeaderClick opens.
     */
    @Override
    public void onItemClick(View v) {
        onHeaderClick(v);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Sections are refreshed before either loader's data is applied.
        adapter.refreshSections();
        switch (loader.getId()) {
            case 887878:
                TextView marketScoreView = this.marketScoreView;
                TextView marketPercentView = this.marketPercentView;
                // Needs both header views and at least one row; moveToNext from the start position
                // lands on the first row, and only that row is shown.
                if (marketScoreView != null && marketPercentView != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    int marketType = cursor.getInt(cursor.getColumnIndex("marketType"));
                    String change = cursor.getString(cursor.getColumnIndex("change"));
                    String percentChange = cursor.getString(cursor.getColumnIndex("percentGain"));
                    Log.d("MoneyWiz", "Change = " + change + " Percent Change " + percentChange);
                    // Thousands separators are stripped before parsing, so "1,234.50" becomes
                    // 1234.5 and shows as "1234.5 (pct)"; text that isn't numeric throws
                    // NumberFormatException.
                    float changeScore = Float.parseFloat(change.replace(",", ""));
                    this.marketPercentView.setText(String.valueOf(changeScore) + " (" + percentChange + ")");
                    // Code 100 gives the BSE label; any other code gives NSE.
                    String exchange = marketType == 100 ? this.getResources().getString(R.string.action_bse) : this.getResources().getString(R.string.action_nse);
                    String value = AppUtils.concatBuilderPair(exchange, " ").append(cursor.getString(cursor.getColumnIndex("lastTradedPrice"))).toString();
                    this.marketScoreView.setText(value);
                    // A change of exactly zero gets the up arrow.
                    if (changeScore >= 0.0f) {
                        this.marketScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.ic_action_stock_up), null);
                    } else {
                        this.marketScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.ic_action_stock_down), null);
                    }
                    // The time label takes its text from the previousClosePrice column.
                    this.marketTimeLabel.setText(AppUtils.newBuilderWith("Last updated: ").append(cursor.getString(cursor.getColumnIndex("previousClosePrice"))).toString());
                }
                break;
            case 9898990:
                // Only the quote cursor is held by an adapter; the index cursor is read once above
                // and not kept.
                quoteCursorAdapter.swapCursor(cursor);
                Log.w("MoneyWiz", MoneyWizAdapter.class.getSimpleName() + " Count = " + cursor.getCount());
                break;
        }
        // Runs after either case so the sectioned list redraws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 9898990 has a cursor held by an adapter, so only that one is released here.
        switch (loader.getId()) {
            case 9898990:
                quoteCursorAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the ping alarm is scheduled only while the fragment is resumed.
        PingsService.cancelAlarm(getActivity());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_product_filter);
        item.setVisible(false);
        item = menu.findItem(R.id.action_location);
        item.setVisible(false);
    }

    @Override
    public void onRefresh() {
        // Offline, no task starts; a retry snackbar calls onRefresh again and the spinner is
        // stopped.
        if (JournalUtils.isNetworkConnected(getActivity())) {
            storyLaunchScenario = 0;
            // These keys are written into the shared arguments bundle, so they persist for later
            // refreshes.
            storyBundle.putInt("story_launch_scenario", storyLaunchScenario);
            storyBundle.putInt("story_api_type", storyApiType);
            storyBundle.putInt("market_upstock_downstock", 0);
            new MarketDataLoadTask(storyBundle).execute(new Void[0]);
            return;
        }
        SnackBar.Builder alertBuilder = this.alertBuilder;
        alertBuilder.withMessage(getString(R.string.network_failure));
        SnackBar.OnMessageClickListener alertCallback = new SnackBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable parcelable) {
                onRefresh();
            }
        };
        // Passes 5000 as a short together with the retry label to the snackbar builder.
        AppUtils.putShortAndInt((short) 5000, alertBuilder, R.string.retry);
        alertBuilder.withStyle(SnackBar.Style.ALERT);
        alertBuilder.withOnClickListener(alertCallback);
        alertBuilder.show();
        // Clears the spinner a swipe may have started, since no task will clear it.
        setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        PingsService.scheduleAlarm(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any tab tag other than the BSE string selects code 101.
        if (tabId.equals(this.getResources().getString(R.string.action_bse))) {
            selectionArgs = new String[]{String.valueOf(100), String.valueOf(899)};
            indexSelectionArgs = new String[]{String.valueOf(100)};
        } else {
            selectionArgs = new String[]{String.valueOf(101), String.valueOf(899)};
            indexSelectionArgs = new String[]{String.valueOf(101)};
        }
        // onCreateLoader reads the selection fields, so the loaders must restart for the new
        // arguments to take effect.
        getLoaderManager().restartLoader(9898990, null, this);
        getLoaderManager().restartLoader(887878, null, this);
    }

    /**
     * Does nothing before onCreateView sets the layout; posting defers the change to the layout's
     * message queue instead of applying it at once.
     */
    public final void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            if (!refreshing) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            } else {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }
}
