/*
 * Draws a horizontal rule under each text line before drawing the text itself. A RelativeSizeSpan
 * on a line shifts its rule so the rule follows enlarged or shrunken lines. The rule colour comes
 * from LApplication's cached light/dark flag and the show_lines switch from the default
 * preferences; both are read once in the constructor. So applyTheme must run before inflation, and
 * a changed setting only affects new views.
 */
package in.midevik.journal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import in.midevik.journal.R;

public class LineTextView extends AppCompatTextView {
    private Rect bounds;
    private Paint paint;
    private final boolean showLines;
    private Spannable text;
    private int lineGap;

    public LineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

        Rect r = bounds;
        Paint paint = this.paint;

        int height = getLineHeight();
        // Draws enough rules to fill the view height, or one per text line if the text is taller.
        // Example: 500 px high with 50 px lines and 3 lines of text gives 10 rules.
        int count = getHeight() / height;
        if (getLineCount() > count)
            count = getLineCount();
        // Starts from the first line's baseline. r receives that line's bounds, and its left and
        // right edges are used for every rule.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {
            try {
                RelativeSizeSpan[] spans = text.getSpans(getLayout().getLineStart(i), getLayout().getLineEnd(i), RelativeSizeSpan.class);
                if (spans.length > 0) {
                    RelativeSizeSpan span = spans[0];
                    float sizeChange = span.getSizeChange();
                    if(i > 0) {
                        baseline += (sizeChange * height) - height - lineGap;
                    } else {
                        baseline += 4;
                    }
                }
            } catch (Exception e) {}
            canvas.drawLine(r.left, baseline + 4, r.right, baseline + 4, paint); //4 lift
            baseline += height;
        }
        
        // The text is drawn after the rules so the glyphs paint over them.
        super.onDraw(canvas);
    }

    public void setLineGap(int lineGap) {
        this.lineGap = lineGap;
    }

    /**
     * Only this overload records the Spannable used for span lookups; other setText calls leave
     * the previous value in place.
     */
    public void setText(Spannable text) {
        super.setText(text);
        this.text = text;
    }
}
