/*
 * An editable text field that draws evenly spaced horizontal rules under its lines, ignoring span
 * size changes. The rule colour and the show_lines switch are fixed at construction from
 * LApplication's cached light/dark flag and the default preferences.
 */
package in.midevik.journal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import in.midevik.journal.R;

public class LinedEditText extends AppCompatEditText {
    private Rect bounds;
    private Paint paint;
    private final Context context;
    private final boolean showLines;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        bounds = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor((1 == LApplication.getLightDark())? ContextCompat.getColor(context,R.color.line_light):ContextCompat.getColor(context,R.color.line_dark));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showLines = preferences.getBoolean("show_lines", true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        if(!showLines) {
            super.onDraw(canvas);
            return;
        }
        
        int count; //ln count
        // Draws enough rules to fill the visible height, or one per line when the text runs
        // longer. Example: 400 px at 40 px per line gives 10.
        count = getHeight() / getLineHeight();
        if (getLineCount() > count)
            count = getLineCount();
        Rect r = bounds;
        Paint paint = this.paint;
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {
            // Each rule sits 4 px below a baseline, and baselines step by the uniform line height.
            canvas.drawLine(r.left, baseline + 4, r.right, baseline + 4, paint); //4 lift
            baseline += getLineHeight();
        }
        // Calling super.onDraw after the rules keeps the text and cursor above them.
        super.onDraw(canvas);
    }
}
