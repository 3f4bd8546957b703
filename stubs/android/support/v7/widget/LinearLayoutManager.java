/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager: one column; scrolls the
 * RecyclerView stand-in to a row at its next layout and tells the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Keeps the position; the next layout scrolls to it, as the library does. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutCompleted() {
        if (pendingPosition >= 0 && pendingPosition < recyclerView.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.getChildAt(pendingPosition).getTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int scrollY = recyclerView.getScrollY();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= scrollY && child.getBottom() <= scrollY + recyclerView.getHeight()) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
