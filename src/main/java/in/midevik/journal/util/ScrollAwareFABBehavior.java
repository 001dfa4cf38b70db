/*
 * A CoordinatorLayout behavior that hides a FloatingActionButton while content scrolls toward its
 * end and shows it again on scrolling back. The two overridden callbacks delegate to
 * acceptNestedScroll and handleNestedScroll, which hold the logic. onStartNestedScroll must return
 * true for the coordinator to forward later scroll events, so accepting vertical scrolls is what
 * lets onNestedScroll run.
 */
package in.midevik.journal.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout calls the (Context, AttributeSet) constructor when a layout names the
     * behavior in layout_behavior; both arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {}

    public boolean acceptNestedScroll(final CoordinatorLayout coordinatorLayout,
                               final FloatingActionButton child,
                               final View directTargetChild,
                               final View target,
                               final int nestedScrollAxes) {
        // Accepts only an axes value exactly equal to SCROLL_AXIS_VERTICAL. Any other value,
        // including vertical combined with horizontal, falls back to the base behavior's answer.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void handleNestedScroll(final CoordinatorLayout coordinatorLayout,
                            final FloatingActionButton child,
                            final View target,
                            final int dxConsumed,
                            final int dyConsumed,
                            final int dxUnconsumed,
                            final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Hide is requested only while the button reports VISIBLE, and show only while it does
        // not.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout,
                                       final FloatingActionButton child,
                                       final View directTargetChild,
                                       final View target,
                                       final int nestedScrollAxes) {
        // The generic bridge casts unconditionally, so attaching this behavior to a view that is
        // not a FloatingActionButton throws ClassCastException.
        return acceptNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout,
                               final FloatingActionButton child,
                               final View target,
                               final int dxConsumed,
                               final int dyConsumed,
                               final int dxUnconsumed,
                               final int dyUnconsumed) {
        // Unconsumed deltas are passed along but play no part in the decision, so a scroll with
        // dyConsumed of 0 leaves the button as it is.
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
