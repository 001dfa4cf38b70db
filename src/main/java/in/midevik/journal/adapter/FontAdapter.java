/*
 * Lists every font in TextStyle.fontFaces as a row drawn in that font, with a check mark on the
 * row whose index was given at construction. A tap reports the row's adapter position, which is
 * also its index in fontFaces, to the FontSelectionListener. The selected position is final, so
 * the adapter never moves the check itself.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.midevik.journal.R;
import in.midevik.journal.adapter.a.FontOption;
import in.midevik.journal.b.FontSelectionListener;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.util.LApplication;

public class FontAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final FontSelectionListener listener;
    private final Context context;
    /**
     * Index into TextStyle.fontFaces of the font that shows the check mark.
     */
    private final int selectedPosition;

    public FontAdapter(FontSelectionListener listener, Context context,
                       int selectedPosition) {
        this.listener = listener;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    /**
     * Asset fonts load from the app's assets by name and the others as system families in normal
     * style; a new Typeface is built on every bind.
     */
    private Typeface getTypeface(int position) {
        Typeface typeface;
        FontOption fontOption = TextStyle.fontFaces[position];
        if (fontOption.isAsset()) {
            typeface = Typeface.createFromAsset(
                context.getAssets(), fontOption.getFontName());
        } else {
            typeface = Typeface.create(fontOption.getFontName(), Typeface.NORMAL);
        }
        return typeface;
    }

    class FontViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private TextView fontNameView;
        private ImageView checkView;

        FontViewHolder(View itemView) {
            super(itemView);
            fontNameView = itemView.findViewById(R.id.lbl_font_name);
            checkView = itemView.findViewById(R.id.img_font_check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Row positions match fontFaces indexes one to one, so the listener can use this value
            // as a font index.
            listener.onFontSelected(getAdapterPosition());
        }
    }

    public FontViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The light or dark row layout is chosen from the current setting each time a holder is
        // created.
        if (1 == LApplication.getLightDark()) {
            itemView = inflater.inflate(
                R.layout.item_font, parent, false);
        } else {
            itemView = inflater.inflate(
                R.layout.item_font_dark, parent, false);
        }
        return new FontViewHolder(itemView);
    }

    public void bindViewHolder(FontViewHolder holder, int position) {
        holder.fontNameView.setTypeface(getTypeface(position));
        if (position == selectedPosition) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so rows with and without it
            // keep the same layout.
            holder.checkView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // If fontFaces is null, the list has no rows.
        if (TextStyle.fontFaces != null) {
            return TextStyle.fontFaces.length;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((FontViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
