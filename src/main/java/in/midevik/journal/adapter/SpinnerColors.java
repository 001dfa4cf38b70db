/*
 * A spinner that also reports a selection when the position chosen is already the selected one,
 * which the stock spinner passes over without calling its listener. Both setSelection overloads
 * compare the requested position with the current one, call super, and then invoke the
 * item-selected listener directly when they matched.
 */
package in.midevik.journal.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerColors extends AppCompatSpinner {

    public SpinnerColors(Context context) {
        super(context);
    }

    public SpinnerColors(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerColors(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // Checked before super so the old position is compared; a listener must be set first, as
        // it is called with no null check.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    getSelectedItemId());
        }
    }


}
