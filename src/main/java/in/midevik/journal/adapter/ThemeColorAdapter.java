/*
 * Spinner adapter whose items are color resource ids, each drawn as a swatch, with a white check
 * on the item at selectedPosition. The closed spinner and its drop-down use the same getView.
 * Padding depends on whether the row is first, last or in between, which gives the list extra
 * space at top and bottom. setSelectedPosition only stores the index and doesn't redraw anything.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import in.midevik.journal.R;
import in.midevik.journal.ui.addentry.richedittext.TextStyle;
import in.midevik.journal.util.LApplication;

public class ThemeColorAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;
    /**
     * Padding sizes are converted from dp to pixels once, in the constructor.
     */
    private final int verticalPadding;
    private final int outerPadding;
    private final int itemPadding;

    private Integer[] colors;

    /**
     * -1 means no item shows the check.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public ThemeColorAdapter(Context context, Integer[] objects) {
        super(context, R.layout.spinner_item_theme_color, objects);
        this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        this.colors = objects;
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Each value is rounded to the nearest pixel; at density 2.75, outer is 17 px (6 dp),
        // vertical 8 px (3 dp) and item 6 px (2 dp).
        outerPadding = (int) (6 * scale + 0.5f);
        verticalPadding = (int) (3 * scale + 0.5f);
        itemPadding = (int) (2 * scale + 0.5f);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(
                R.layout.spinner_item_theme_color, parent, false);
        }

        View colorView = convertView.findViewById(R.id.color_view);
        // colors holds resource ids, not color values, so each is resolved through getColor.
        colorView.setBackgroundColor(getContext().getResources().getColor(colors[position]));

        ImageView checkView = convertView.findViewById(R.id.img_check);
        if (position == selectedPosition) {
            checkView.setVisibility(View.VISIBLE);
        } else {
            checkView.setVisibility(View.GONE);
        }

        // The tint is reset to white on every call, because a reused view may still carry the last
        // row's tint.
        checkView.setColorFilter(TextStyle.resolveColor(R.color.white));

        // The first row gets the outer padding on top and the last row gets it at the bottom; a
        // one-item list takes only the first branch.
        if (0 == position) {
            convertView.setPadding(outerPadding, outerPadding, outerPadding, verticalPadding);
            checkView.setPadding(itemPadding, verticalPadding, itemPadding, 0);
        } else if (colors.length - 1 == position) {
            convertView.setPadding(outerPadding, verticalPadding, outerPadding, outerPadding);
            checkView.setPadding(itemPadding, 0, itemPadding, verticalPadding);
            // When lightDark is 2, only the last swatch's check is tinted with colorText instead
            // of white.
            if (2 == LApplication.getLightDark())
                checkView.setColorFilter(TextStyle.resolveColor(R.color.colorText));
        } else {
            convertView.setPadding(outerPadding, verticalPadding, outerPadding, verticalPadding);
            checkView.setPadding(itemPadding, 0, itemPadding, 0);
        }

        return convertView;
    }
}
