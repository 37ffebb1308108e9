/*
 * Fills stock-quote rows from a cursor. For each row it shows the company name, plus the percent
 * gain with an up or down icon and a green or red colour chosen by shareChange. newView inflates
 * the row and attaches a MoneyWizViewHolder, and bindView reads that holder back. The bound
 * StockQuote is stored on the row under R.string.action_quote, and a tap passes the row view to
 * the ItemClickCallback, which can read the quote from that tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.chat.message.StockQuote;

import com.jallenor.android.enterprisechat.R;

/**
 * Adapter Class to apply the info to the view from the cursor for the Moneywiz Stock quotes
 */
public class MoneyWizAdapter extends CursorAdapter implements TabHost.OnTabChangeListener, View.OnClickListener {
	
	/**
	 * Holds the row most recently created by newView.
	 */
	public View currentView;


    /**
     * May be null; onClick then does nothing.
     */
    public MoneyWizScreen.ItemClickCallback listener;
    
    public MoneyWizAdapter(Context context, Cursor c, boolean autoRequery, MoneyWizScreen.ItemClickCallback listener) {
        super(context, c, autoRequery);
        this.listener = listener;
    }
    
    @Override
	public void bindView(View view, Context context, Cursor cursor) {
		MoneyWizViewHolder holder;
		// A null view is inflated here without a parent. Otherwise the holder comes from the tag
		// that newView attached.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.moneywiz_listitem_layout, null);
			holder = new MoneyWizViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (MoneyWizViewHolder) view.getTag();
		}

		// A null or empty cursor leaves the row untouched.
		if ( cursor != null && cursor.getCount() > 0) {
			StockQuote quote = new StockQuote(cursor);
			// If the layout has no title view, nothing is bound and no click handling is attached.
			if (holder.title != null) {
				holder.title.setText(quote.companyName);
				Log.e("MoneyWiz", "Title: " + quote.companyName +" MarketType: "+ quote.id);
				// 1 marks a rising share, anything else a falling one
				if (quote.shareChange == 1) {
					holder.score.setText(quote.percentGain + "%");
					// mContext is the context that CursorAdapter stored at construction.
					holder.score.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_action_stock_up), null, null, null);
					holder.score.setTextColor(mContext.getResources().getColor(R.color.green));
				} else {
					holder.score.setText(quote.percentGain + "%");
					holder.score.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_action_stock_down), null, null, null);
					holder.score.setTextColor(mContext.getResources().getColor(R.color.red));
				}
				
				// The quote is stored under its own key because the plain tag already holds the
				// view holder.
				view.setTag(R.string.action_quote, quote);
				view.setOnClickListener(this);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.moneywiz_listitem_layout, parent, false);
		MoneyWizViewHolder holder = new MoneyWizViewHolder(view);
		view.setTag(holder);
		currentView = view;
		return view;
	}

	/**
	 * Tab changes are accepted but have no effect on this adapter.
	 */
	@Override
	public void onTabChanged(String arg0) {
		
	}
	
	/**
	 * Caches the title and score views of a row.
	 */
	public class MoneyWizViewHolder {
		public TextView title, score;
		
		public MoneyWizViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.title_moneywiz);
			score = (TextView) view.findViewById(R.id.score_moneywiz);
		}
	}

	
	@Override
	public void onClick(View view) {
	    if (listener != null) {
	        listener.onItemClick(view);
        }
	}

}
