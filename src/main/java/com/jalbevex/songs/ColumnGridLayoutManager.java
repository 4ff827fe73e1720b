package com.jalbevex.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so this manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Set through the overridden setSpanCount, including the call made by the superclass
     * constructor. It has no initializer, so that value is kept.
     */
    protected int spanCount;
    /** The span count given at construction, from which every calculation starts. */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // There's no width yet, so recompute after the next layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (LayoutUtils.useAdaptiveColumns(context)) {
            // Pick the span count whose column width is closest to the ideal one.
            int bestSpanCount = defaultSpanCount;
            int smallestWidthDiff = Integer.MAX_VALUE;
            final int width = recyclerView.getWidth();
            // Precondition: defaultSpanCount must be above 0. For example, a reference width of
            // 1200 and a default of 3 give an ideal of 400. With a view width of 1000, 3 spans
            // give 333 (a difference of 67) and 4 spans give 250 (a difference of 150), so the
            // result is 3.
            final int idealColumnWidth = LayoutUtils.getReferenceWidth(context) / defaultSpanCount;
            int lastWidthDiff = Integer.MAX_VALUE;

            // Tries at most nine counts, from defaultSpanCount to defaultSpanCount + 8. It stops
            // early once the difference starts growing again.
            for (int i = 0; i < 9; i++) {
                int adjustedSpanCount = defaultSpanCount + i;
                int candidateWidth = width / adjustedSpanCount;
                int widthDiff = Math.abs(candidateWidth - idealColumnWidth);

                // With each iteration, the item view size will get smaller.
                if (widthDiff < smallestWidthDiff) {
                    smallestWidthDiff = widthDiff;
                    bestSpanCount = adjustedSpanCount;
                } else if (widthDiff > lastWidthDiff) {
                    // The closest to the ideal column width was last time around.
                    return bestSpanCount;
                }

                lastWidthDiff = widthDiff;
            }
            return bestSpanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Each calculation starts from the span count given at construction, not from the last
        // result, so the count can shrink again.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the recycler view has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                // removeOnGlobalLayoutListener only exists from API 16 onward.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener removed itself above, so each one added recalculates exactly once.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(ColumnGridLayoutManager.this
                    .computeSpanCount(defaultSpanCount));
        }
    }
}
