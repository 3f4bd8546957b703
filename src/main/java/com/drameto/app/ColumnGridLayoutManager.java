/*
 * Picks the number of grid columns from the RecyclerView's width, so that each column comes close
 * to a reference width taken from the theme. The count is computed when the manager is attached;
 * if the view has no width yet, a one-shot global layout listener computes it again after layout.
 * A weak reference keeps the manager from holding on to the view after it is detached.
 */
package com.drameto.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    // The span count asked for; each computation starts from it, not from the last one.
    private final int requestedSpanCount;

    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
    }

    /**
     * Returns the given count unchanged when there is no view, the width is zero, or the adaptive
     * grid is off. The target is reference width / spanCount: with a reference of 900 and
     * spanCount 3 the target is 300, and a view 1400 wide gives diffs of 166, 50, 20 and then 67
     * for 3 to 6 columns, so the loop stops and returns 5.
     */
    protected final int computeSpanCount(final int spanCount) {
        int computedSpanCount = spanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            final int width = recyclerView.getWidth();
            // The width is 0 before the first layout, so the requested count is returned for now
            // and the listener fixes it later.
            if (width == 0) {
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ThemeAttributes.isAdaptiveGrid(context)) {
                    final int columnWidth = ThemeAttributes.getReferenceGridWidth(context) / spanCount;

                    int minAverageDiff = Integer.MAX_VALUE;
                    computedSpanCount = spanCount;

                    int previousAverageDiff = Integer.MAX_VALUE;

                    // Try up to nine column counts and keep the one whose column width is
                    // closest to the target, stopping once the difference grows again.
                    for (int numColumns = spanCount; numColumns < spanCount + 9; numColumns += 1) {
                        int averageColumnWidth = width / numColumns;
                        int averageDiff = Math.abs(averageColumnWidth - columnWidth);

                        // The strict comparison keeps the smaller column count when two counts are
                        // equally close.
                        if (averageDiff < minAverageDiff) {
                            minAverageDiff = averageDiff;
                            computedSpanCount = numColumns;
                        } else if (averageDiff > previousAverageDiff) {
                            break;
                        }

                        previousAverageDiff = averageDiff;
                    }
                } else {
                    recyclerView.getWidth();
                }
            }
        }

        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // Always starts from the requested count, so a later width change can give a count above
        // or below the current one.
        int spanCount = computeSpanCount(this.requestedSpanCount);

        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference stops computeSpanCount from measuring a detached view.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener run only once; below Jelly Bean, only
                // the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            // The result is applied to whatever layout manager the view has now, cast to
            // GridLayoutManager.
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.requestedSpanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
