/*
 * Supplies the rows of a color picker drop-down from an array of color resource ids. Each row is
 * filled with one color, shows a check mark only at the position last passed to
 * setSelectedPosition, and gets padding that depends on whether it is the first, last or a middle
 * row. The closed spinner and its open list share one row builder, and rows are recycled, so every
 * visual property is set again on each bind.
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

public class ColorAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;
    /**
     * -1 matches no position, so no check mark shows until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private final int outerPadding, verticalPadding, innerPadding;
    /**
     * Holds color resource ids, not packed ARGB values; getView resolves each id through the app
     * resources.
     */
    private Integer[] colors;

    public ColorAdapter(Context context, Integer[] colors) {
        super(context, R.layout.spinner_item_color, colors);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.colors = colors;

        float density = getContext().getResources().getDisplayMetrics().density;


        // Converts dp to pixels, rounding to nearest: at density 2.0, 6 dp gives (int) 12.5 = 12
        // px, 3 dp gives 6 px and 2 dp gives 4 px.
        outerPadding = (int) ((6 * density) + 0.5f);
        verticalPadding = (int) ((3 * density) + 0.5f);
        innerPadding = (int) ((2 * density) + 0.5f);
    }

    /**
     * Only stores the position; the check mark moves when rows are next bound through getView.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout, padding and check-mark logic as the closed view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row still carries the state of its previous position, which is why each
        // property below is set in every branch.
        if (null == convertView) {
            view = inflater.inflate(R.layout.spinner_item_color, parent, false);
        } else {
            view = convertView;
        }


        View colorLayout = view.findViewById(R.id.color_view);
        colorLayout.setBackgroundColor(getContext().getResources().getColor(colors[position]));
        view.findViewById(R.id.select_color);
        ImageView checkMark = view.findViewById(R.id.checkmark);

        // Both branches are needed, since a reused row may still show the mark from an earlier
        // position.
        if (position == selectedPosition) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            checkMark.setVisibility(View.GONE);
        }

        // Black is applied on every bind so that a reused former last row does not keep the white
        // tint set below.
        checkMark.setColorFilter(TextStyle.resolveColor(R.color.black));

        // First and last rows get the larger outer padding on their outer edge; with a single
        // color, position 0 matches first and takes only the first branch.
        if (0 == position) {
            view.setPadding(outerPadding, outerPadding, outerPadding, verticalPadding);
            checkMark.setPadding(innerPadding, verticalPadding, innerPadding, 0);
        } else if ((colors.length - 1) == position) {
            view.setPadding(outerPadding, verticalPadding, outerPadding, outerPadding);
            checkMark.setPadding(innerPadding, 0, innerPadding, verticalPadding);
            // When getLightDark returns 2, the last row's mark is tinted white instead of black.
            if(2 == LApplication.getLightDark()) {
                checkMark.setColorFilter(TextStyle.resolveColor(R.color.white));
            }
        } else {
            view.setPadding(outerPadding, verticalPadding, outerPadding, verticalPadding);
            checkMark.setPadding(innerPadding, 0, innerPadding, 0);
        }

        return view;
    }


}
