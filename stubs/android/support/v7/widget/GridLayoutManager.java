/*
 * Stand-in for android.support.v7.widget.GridLayoutManager: the RecyclerView stand-in lays its
 * rows out in spanCount columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount = 1;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = Math.max(1, spanCount);
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    int getColumns() {
        return spanCount;
    }
}
