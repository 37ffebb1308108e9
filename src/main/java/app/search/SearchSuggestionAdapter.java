/*
 * Shows search suggestion rows from a cursor, turning each row into a Suggestion through
 * SuggestionStore.fromCursor. Every row gets its text and an icon that depends on its type, and
 * choosing a row yields its suggestion text.
 */
package app.search;

import app.res.DrawableRes;
import app.res.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.jallenor.android.enterprisechat.R;

public class SearchSuggestionAdapter extends CursorAdapter {
    public SearchSuggestionAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView imageView = (ImageView) view.findViewById(ViewIds.imageView1);
        TextView textView = (TextView) view.findViewById(ViewIds.searchItemTextView);
        // False because CursorAdapter has already moved the cursor to this row; advancing here
        // would show the next row instead.
        Suggestion s = SuggestionStore.fromCursor(cursor, false);
        textView.setText(s.suggestion);
        // type must not be null; any value other than history gets the search icon.
        if (s.type.equals("history")) {
            imageView.setImageDrawable(context.getResources().getDrawable(DrawableRes.ic_clock));
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(DrawableRes.ic_action_search));
        }

    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // CursorAdapter uses this string when a row is chosen or filtered.
        return SuggestionStore.fromCursor(cursor, false).suggestion;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.custom_searchlistitem, null);
        return view;

    }
}
