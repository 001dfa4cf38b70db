/*
 * Shows the icons in EmojiRegistry.emojis as a grid and tracks at most one selected row, stored as
 * an adapter position. Tapping a row moves the selection there and rebinds only the old and new
 * rows. setSelectedItem picks a row by slug and rebinds them all. Each bind reads the shared
 * selection to show or hide that row's check mark.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.midevik.journal.R;
import in.midevik.journal.adapter.a.EmojiEntry;
import in.midevik.journal.util.EmojiRegistry;

public class IconPickerAdapter extends RecyclerView.Adapter<IconPickerAdapter.IconViewHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    private static final String logTag = ColorSwatchAdapter.class.getSimpleName();
    /**
     * A value of -1 means nothing is selected, because no row position equals it, so no check mark
     * shows.
     */
    private int selectedPosition = -1;

    public IconPickerAdapter(Context context, String selectedItem) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconViewHolder(inflater.inflate(R.layout.grid_item_icon, parent, false));
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        EmojiEntry emoji = EmojiRegistry.emojis.get(position);
        holder.iconView.setImageResource(emoji.getResId());
        // The check mark is set on every bind, so a recycled holder never keeps a mark from
        // another row.
        holder.checkMark.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
    }

    public void setSelectedItem(String iconSlug) {
        // The index comes straight from indexOfEmoji (-1 for an unmatched slug); every row is
        // redrawn, so a check mark set by an earlier tap goes too.
        selectedPosition = EmojiRegistry.indexOfEmoji(iconSlug);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (null != EmojiRegistry.emojis) {
            return EmojiRegistry.emojis.size();
        } else {
            return 0;
        }
    }

    class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View checkMark;
        private final ImageView iconView;

        IconViewHolder(View itemView) {
            super(itemView);
            checkMark = itemView.findViewById(R.id.check_image);
            iconView = itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // For example, with row 3 selected, tapping row 7 rebinds row 7 so it shows its mark
            // and row 3 so it hides it.
            int oldPosition = selectedPosition;
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
            notifyItemChanged(oldPosition);
        }
    }
}
