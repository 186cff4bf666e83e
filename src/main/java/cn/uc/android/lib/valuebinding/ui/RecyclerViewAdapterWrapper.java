/*
 * Puts fixed header and footer views around another adapter's items by mapping each wrapper
 * position into one of three bands: headers first, then the inner items shifted by the header
 * count, then footers. View types carry the band, so onCreateViewHolder can tell whether to hand
 * out a stored view or ask the inner adapter. Bind and recycle calls go on to the inner adapter
 * only for holders it created. An observer registered on the inner adapter re-posts its
 * notifications with positions shifted the same way, so the RecyclerView sees inner changes at
 * wrapper positions.
 */
package cn.uc.android.lib.valuebinding.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows fixed header views before and footer views after the items of another adapter. Positions
 * of the inner adapter are shifted by the header count, also for the inner adapter's own change
 * notifications.
 */
public class RecyclerViewAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Header and footer view types sit at the bottom of the int range, away from layout ids.
    private static final int TYPE_HEADER_BASE = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE / 2 is -1073741824, so header types (MIN_VALUE plus index) only reach the
     * footer band past about a billion headers.
     */
    private static final int TYPE_FOOTER_BASE = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter mInnerAdapter;
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();

    private RecyclerViewAdapterWrapper(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
        // Registered once, for the wrapper's lifetime; each inner position is offset by the header
        // count at the time of the call, e.g. with 2 headers an inner insert at 0 becomes an
        // insert at 2.
        mInnerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(getHeaderCount() + positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are re-posted one item at a time, both indexes shifted by the header
                // count.
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(getHeaderCount() + fromPosition + i, getHeaderCount() + toPosition + i);
                }
            }
        });
    }

    public static RecyclerViewAdapterWrapper wrap(RecyclerView.Adapter innerAdapter) {
        return new RecyclerViewAdapterWrapper(innerAdapter);
    }

    /**
     * The header count is read live by every position method; adding views here posts no change
     * notification itself.
     */
    public RecyclerViewAdapterWrapper addHeaderViews(List<View> headerViews) {
        mHeaderViews.addAll(headerViews);
        return this;
    }

    public RecyclerViewAdapterWrapper addFooterViews(List<View> footerViews) {
        mFooterViews.addAll(footerViews);
        return this;
    }

    public int getHeaderCount() {
        return mHeaderViews.size();
    }

    private int getInnerCount() {
        return mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        // Example: 2 headers, 3 inner items and 1 footer give 6 positions: 0–1 headers, 2–4 inner
        // items 0–2, and 5 the footer.
        return getHeaderCount() + getInnerCount() + mFooterViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return TYPE_HEADER_BASE + position;
        }
        // Continuing the example, position 5 gives innerPosition 3, past the 3 inner items, so it
        // becomes footer index 3 - 3 = 0 and type TYPE_FOOTER_BASE.
        int innerPosition = position - getHeaderCount();
        if (innerPosition < getInnerCount()) {
            return mInnerAdapter.getItemViewType(innerPosition);
        }
        return TYPE_FOOTER_BASE + (innerPosition - getInnerCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Decodes the type back to a list index, e.g. TYPE_HEADER_BASE + 1 is the second header;
        // types outside both bands belong to the inner adapter.
        if (viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + getHeaderCount()) {
            return new FixedViewHolder(detach(mHeaderViews.get(viewType - TYPE_HEADER_BASE)));
        }
        if (viewType >= TYPE_FOOTER_BASE && viewType < TYPE_FOOTER_BASE + mFooterViews.size()) {
            return new FixedViewHolder(detach(mFooterViews.get(viewType - TYPE_FOOTER_BASE)));
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders show their view as given, so there is nothing to bind.
        if (holder instanceof FixedViewHolder) {
            return;
        }
        // Undoes the header shift so the inner adapter sees its own positions.
        mInnerAdapter.onBindViewHolder(holder, position - getHeaderCount());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        if (holder instanceof FixedViewHolder) {
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeaderCount(), payloads);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only inner holders are passed back, since only those were created by the inner adapter.
        if (!(holder instanceof FixedViewHolder)) {
            mInnerAdapter.onViewRecycled(holder);
        }
    }

    /**
     * A header or footer view is shown by one holder at a time; it leaves its old parent first.
     */
    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Marks holders made for header and footer views, so bind and recycle can tell them from inner
     * holders.
     */
    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
