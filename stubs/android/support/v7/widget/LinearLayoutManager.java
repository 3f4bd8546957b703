/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager: one column; scrolls the
 * RecyclerView stand-in to a row and tells the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.getChildAt(position).getTop());
        }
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
