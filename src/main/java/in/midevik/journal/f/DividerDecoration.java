/*
 * Reserves and paints a solid bar under each item of a RecyclerView. The builder turns dimension
 * and color resource ids into pixel and ARGB values, then build() hands them to the private
 * constructor. The same height is used in getItemOffsets to open the gap and in onDrawOver to fill
 * it, so the two always match.
 */
package in.midevik.journal.f;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a fixed-height divider below every item. The constructor is private, so instances come from
 * DividerDecorationBuilder.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    private int height;
    private int startOffset;
    private int endOffset;

    private DividerDecoration(int height, int startOffset, int endOffset, @ColorInt int color) {
        this.height = height;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        paint = new Paint();
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, so every item, the last included, gets a gap of height pixels
        // below it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0, childCount = parent.getChildCount(); i < childCount; ++i) {
            View view = parent.getChildAt(i);
            int top = view.getBottom();
            int bottom = top + height;
            // The bar runs from the child's bottom edge down by height and is narrowed by the
            // insets; for example, with left 0, right 720 and insets of 16, it spans 16 to 704.
            int left = view.getLeft() + startOffset;
            int right = view.getRight() - endOffset;
            c.save();
            c.drawRect(left, top, right, bottom, paint);
            c.restore();
        }
    }

    public static class DividerDecorationBuilder {

        private Resources resources;
        private int height;
        private int leftInset;
        private int rightInset;
        private int color;

        public DividerDecorationBuilder (Context context) {
            resources = context.getResources();

            // COMPLEX_UNIT_PX leaves the value unchanged, so the default height is 1 pixel
            // whatever the screen density.
            this.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    1, context.getResources().getDisplayMetrics());
            this.leftInset = 0;
            this.rightInset = 0;
            this.color = Color.BLACK;
        }


        /**
         * Takes a dimension resource id, not pixels; getDimensionPixelSize converts it when the
         * setter is called.
         */
        public DividerDecorationBuilder setHeight(@DimenRes int height) {
            this.height = resources.getDimensionPixelSize(height);
            return this;
        }

        /**
         * Each call creates a new decoration from the builder's current values, so the builder can
         * be changed and reused.
         */
        public DividerDecoration build() {
            return new DividerDecoration(height, leftInset, rightInset, color);
        }

        public DividerDecorationBuilder setInset(@DimenRes int inset) {
            setLeftInset(inset);
            setRightInset(inset);
            return this;
        }

        public DividerDecorationBuilder setLeftInset(@DimenRes int inset) {
            this.leftInset = resources.getDimensionPixelSize(inset);
            return this;
        }

        public DividerDecorationBuilder setRightInset(@DimenRes int inset) {
            this.rightInset = resources.getDimensionPixelSize(inset);
            return this;
        }

        public DividerDecorationBuilder setColorResource(@ColorRes int color) {
            // Resolves the resource id to an ARGB value and stores it in the same field as
            // setColor, so whichever of the two is called last wins.
            setColor(resources.getColor(color));
            return this;
        }

        public DividerDecorationBuilder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }
    }
}
