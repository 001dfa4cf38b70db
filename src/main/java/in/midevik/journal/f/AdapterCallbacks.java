package in.midevik.journal.f;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by a RecyclerView adapter to vend the appropriate views and positions that
 * {@link SectionDecoration} will draw.
 */
public interface AdapterCallbacks<T extends RecyclerView.ViewHolder> {
    /**
     * Adjacent items with equal ids share one section; the id also keys the header cache.
     */
    long getHeaderId(int position);
    T createHeaderView(ViewGroup parent);
    void bindHeader(T holder, int position);
}
