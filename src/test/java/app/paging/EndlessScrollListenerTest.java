/*
 * Checks EndlessScrollListener against a real RecyclerView in a Robolectric activity, with 20 rows
 * of 100 px in a 500 px viewport. The test scrolls by fixed amounts and records every page number
 * the listener passes to onLoadMore. It expects no call while far from the end, a single call for
 * page 2 at the end, and no repeat until the adapter grows. After 20 more rows are inserted, it
 * expects page 3. layout must run after the list is attached and again after inserting rows, so
 * that scrollBy has sized children to move.
 */
package app.paging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    /**
     * Fixed-height rows, 100 px each, so that scroll offsets map to row positions: 20 rows make
     * 2000 px of content.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Left mutable so the test can grow the list in place; it must be paired with
         * notifyItemRangeInserted.
         */
        int count = 20;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void loadsTheNextPageOnceNearTheEndAndAgainOnlyAfterItGrew() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        Rows rows = new Rows();
        list.setAdapter(rows);
        final List<Integer> pages = new ArrayList<>();
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                pages.add(currentPage);
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
        layout(list);

        // Top at 200 px: rows 2 to 6 are visible, and 13 rows still lie below.
        list.scrollBy(0, 200);
        assertEquals("far from the end", 0, pages.size());
        // Total 1500 px, which is the maximum (2000 content minus 500 viewport), so the last row
        // is on screen.
        list.scrollBy(0, 1300);
        assertEquals(List.of(2), pages);
        // A small scroll up and back down fires onScrolled again near the end while the item count
        // is still 20.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        assertEquals("no new page while the last one is loading", List.of(2), pages);

        rows.count = 40;
        rows.notifyItemRangeInserted(20, 20);
        layout(list);
        // With 40 rows (4000 px), the maximum offset is 3500; 2000 px from 1500 reaches the new
        // end.
        list.scrollBy(0, 2000);
        assertEquals(List.of(2, 3), pages);
    }

    /**
     * Measures and lays out at exactly 480 by 500 px so the RecyclerView creates and positions
     * rows before it is scrolled.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 500);
    }
}
