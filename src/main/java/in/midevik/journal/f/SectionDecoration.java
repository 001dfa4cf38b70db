package in.midevik.journal.f;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link RecyclerView.ItemDecoration} that draws a header above the first child of each section.
 * <p>
 * To use, your adapter must implement {@link AdapterCallbacks}
 * <p>
 * The height of the header will be the same height as your supplied view
 * <p>
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {
    private AdapterCallbacks adapter;

    /**
     * One header holder per header id, created once and never rebuilt or cleared, so each id keeps
     * its first binding.
     */
    private Map<Long, RecyclerView.ViewHolder> headerCache;
    /**
     * When true, headers draw over the items and reserve no space.
     */
    private boolean overlay;

    public SectionDecoration(AdapterCallbacks adapter) {
        this(adapter, false);
    }

    public SectionDecoration(AdapterCallbacks adapter,
                             boolean overlay) {
        this.adapter = adapter;
        this.headerCache = new HashMap<>();
        this.overlay = overlay;
    }

    /**
     * Returns the cached header holder for the item's header ID, creating, binding and
     * measuring it on first use
     */
    private RecyclerView.ViewHolder getHeaderView(RecyclerView parent, int childAdapterPosition) {
        long headerId = adapter.getHeaderId(childAdapterPosition);
        // A cached header comes back as bound for the first position seen with this id.
        if (headerCache.containsKey(headerId)) {
            return headerCache.get(headerId);
        }
        RecyclerView.ViewHolder holder = adapter.createHeaderView(parent);
        View header = holder.itemView;
        adapter.bindHeader(holder, childAdapterPosition);
        // Width is forced to the list width; height is unbounded so the header can take its
        // natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        // Laid out at the origin so draw() works off-screen; onDrawOver translates it into place.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        headerCache.put(headerId, holder);
        return holder;
    }

    /**
     * @return true if this item is at the start of a new section
     */
    private boolean isSectionStart(int position) {
        // Position 0 always starts a section; any other position starts one when its id differs
        // from the previous item's.
        if (position == 0) {
            return true;
        }
        long currentId = adapter.getHeaderId(position);
        long lastId = adapter.getHeaderId(position - 1);
        return currentId != lastId;
    }

    /**
     * Returns the space reserved for this header: its height, or 0 when headers overlay the items
     */
    private int measureHeader(View header) {
        if (overlay) {
            return 0;
        } else {
            return header.getHeight();

        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int offset = 0;
        // Views without an adapter position get no offset.
        if (pos != RecyclerView.NO_POSITION && isSectionStart(pos)) {
            View header = getHeaderView(parent, pos).itemView;
            offset = measureHeader(header);
        }
        // Space goes above the first item of each section, where its header is drawn.
        outRect.set(0, offset, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A header is drawn for the first visible child and for every child that starts a section;
        // the first one may be pushed up by the header of the next section
        for (int i = 0, childCount = parent.getChildCount(); i < childCount; ++i) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                // The first visible child always gets a header, even mid-section, which keeps the
                // current section's header stuck at the top.
                if (i != 0 && !isSectionStart(position)) {
                    continue;
                }

                View header = getHeaderView(parent, position).itemView;
                canvas.save();
                canvas.translate(child.getLeft(), computeHeaderTop(parent, child, header, position, i));
                header.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Iterates through the rest of the children within the same section and offsets the 'push'
     * effect between sections
     */
    private int computeHeaderTop(RecyclerView parent, View child, View header, int position, int childIndex) {
        // The header sits directly above its child; with overlay it starts at the child's top.
        int top = (int) child.getY() - measureHeader(header);

        // Only the top section has the potential for pushing
        if (childIndex == 0) {
            int count = parent.getChildCount();
            long currentId = adapter.getHeaderId(position);
            for (int i = 1; i < count; ++i) {
                View nextChild = parent.getChildAt(i);
                int adapterPosition = parent.getChildAdapterPosition(nextChild);
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    continue;
                }
                long nextId = adapter.getHeaderId(adapterPosition);
                if (nextId != currentId) {
                    RecyclerView.ViewHolder holder = getHeaderView(parent, adapterPosition);
                    View nextHeader = holder.itemView;
                    // Example: header 40, next header 50, next section's child at y 70, so bottom
                    // = 70 - 90 = -20 and the top header is pushed up by 20 px.
                    int bottom = (int) parent.getChildAt(i).getY() - (measureHeader(header) + nextHeader.getHeight());
                    if (bottom < 0) {
                        return bottom;
                    }
                    // Only the first following section can push; later ones are lower down.
                    break;
                }
            }
            // Otherwise the top header sticks at 0 instead of scrolling off with its child.
            top = Math.max(0, top);
        }
        return top;
    }

}
