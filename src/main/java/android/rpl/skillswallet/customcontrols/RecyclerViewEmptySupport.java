/*
 * Shows a separate empty-state view while the adapter holds zero items and hides it with GONE
 * otherwise. setAdapter moves a single shared observer to the new adapter and runs it at once.
 * After that, whole-data changes, insertions and removals rerun the same check. setEmptyView only
 * stores the view and runs no check, so it should be called before setAdapter, or the empty view
 * keeps its current visibility until the adapter's next change.
 */
package android.rpl.skillswallet.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewEmptySupport extends RecyclerView {

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private View emptyView;

    /**
     * Item insertions and removals update the visibility as whole-data changes do.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onChanged() {
            // With no adapter (after setAdapter(null)) or no empty view, visibility is left as it
            // was.
            Adapter<?> adapter = getAdapter();

            if(adapter != null && emptyView != null) {
                if(adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void setAdapter(final RecyclerView.Adapter adapter) {
        // The adapter replaced, or the same one set again, stops reporting to this view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);

        if(adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // Running the check directly applies the new adapter's count at once, so an adapter set
        // with 0 items shows the empty view without waiting for a change.
        adapterDataObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
