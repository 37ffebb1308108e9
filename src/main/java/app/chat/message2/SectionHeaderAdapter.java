/*
 * Wraps another RecyclerView adapter and places section header rows between its items at chosen
 * positions. Headers live in a sparse array keyed by position in the combined list. Every other
 * position is mapped back to the wrapped adapter by subtracting the headers before it. View types
 * are shifted up by one, so type 0 stays reserved for headers. An observer on the wrapped adapter
 * recomputes whether it has items and refreshes the whole list on any change.
 */
package app.chat.message2;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SectionHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public int layoutId, frameId, textViewId;
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public FrameLayout container;
        public SectionViewHolder(View itemView, int textViewId, int frameId) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(textViewId);
            container = (FrameLayout) itemView.findViewById(frameId);
        }
    }
    public static class SectionItem {
        public int position;
        public CharSequence title;
        public int order;
        public SectionItem (int order, CharSequence title) {
            this.order = order;
            this.title = title;
        }
    }
    /**
     * Starts true and is recomputed only by the observer callbacks. While it is false,
     * getItemCount reports 0, so the headers are hidden as well.
     */
    public boolean hasData = true;
    /**
     * Keys are positions in the combined list. Each item's position field is expected to equal its
     * key, because toWrappedPosition reads the field while isSection reads the key.
     */
    public SparseArray<SectionItem> sections = new SparseArray<>();
    public RecyclerView.Adapter wrappedAdapter;
    public SectionHeaderAdapter(Context context, int headerLayoutId, int containerId, int titleTextViewId,
                                RecyclerView.Adapter wrappedAdapter) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = headerLayoutId;
        frameId = containerId;
        textViewId = titleTextViewId;
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasData = SectionHeaderAdapter.this.wrappedAdapter.getItemCount() > 0;
                // A full refresh is used because inserting or removing wrapped items shifts every
                // combined position after them.
                notifyDataSetChanged();
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasData = SectionHeaderAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasData = SectionHeaderAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasData = SectionHeaderAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }
    public boolean isSection(int position) {
        return (sections.get(position) != null);
    }
    /**
     * SparseArray iterates its keys in ascending order, so the loop can stop at the first header
     * past position. Example: with headers at 0 and 3, position 5 gives offset -2 and wrapped
     * index 3, position 2 gives index 1, and position 3 gives -1.
     */
    public int toWrappedPosition(int position) {
        if (isSection(position)) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= position) {
                --offset;
            } else {
                break;
            }
        }
        return position + offset;
    }
    @Override
    public int getItemCount() {
        return (hasData ? wrappedAdapter.getItemCount() + sections.size() : 0);
    }
    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
        // MAX_VALUE and the second gets MAX_VALUE - 1.
        return (isSection(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : wrappedAdapter.getItemId(toWrappedPosition(position)));
    }
    @Override
    public int getItemViewType(int position) {
        // A wrapped type of -1 would become 0 and be taken for a header, so the wrapped adapter's
        // types must not be -1.
        return (isSection(position)
                ? 0
                : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (isSection(position)) {
            // An empty title hides the header container instead of showing a blank bar.
            if (!sections.get(position).title.equals("")) {
                ((SectionViewHolder) viewHolder).titleView.setText(sections.get(position).title);
                (((SectionViewHolder) viewHolder).container).setVisibility(View.VISIBLE);
            } else {
                (((SectionViewHolder) viewHolder).container).setVisibility(View.GONE);
            }
        } else {
            wrappedAdapter.onBindViewHolder(viewHolder, toWrappedPosition(position));
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View layout = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new SectionViewHolder(layout, textViewId, frameId);
        } else {
            // Undoes the +1 shift from getItemViewType before asking the wrapped adapter for its
            // holder.
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }
}
