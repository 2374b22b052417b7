/*
 * Adjusts a grid's column count so that on large screens each column's width lands close to the
 * screen width divided by the base span count. When attached, the span count is recomputed from
 * the RecyclerView's measured width; if that width is still 0, a one-shot global layout listener
 * repeats the computation after layout. The overridden setSpanCount records each count in the
 * spanCount field, which the next recomputation starts from.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An implementation of {@link GridLayoutManager} that aims for fixed widths per column and can
 * resize the number of columns of its grid when attaching to a {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and cleared on detach, so an attached RecyclerView is never kept alive by this
     * manager.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView = null;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it fires once; computeSpanCount may add a new
            // one if the width is still 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Sets the count on whatever GridLayoutManager the RecyclerView now has, starting from
            // this manager's last recorded spanCount.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int size) {
        RecyclerView rv = recyclerRef.get();
        // While detached the count is returned unchanged.
        if (rv == null) {
            return size;
        }
        if (rv.getWidth() == 0) {
            // Not measured yet - recompute once the layout is done.
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return size;
        }
        Context context = rv.getContext();
        // Screens that are not large keep the requested count.
        if (!DisplayUtils.isLargeScreen(context)) {
            return size;
        }
        int rvWidth = rv.getWidth();

        final int totalWidth = DisplayUtils.getScreenWidth(context);


        // Target column width; for example a 1200-pixel screen with size 3 aims for 400-pixel
        // columns.
        final int columnsWidth = totalWidth / size;

        int desiredSize = size;
        int currentSize;

        // Choose cards width closest to columnWidth.
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;

        // Define how many steps to take.
        int maxSpans = 9;
        final int stepSize = 1;
        // Tries counts from size up to size+8, stopping once the difference grows; e.g. rvWidth
        // 1000 and target 400: 3 gives 333 (diff 67), 4 gives 250 (diff 150), so 3 is kept.
        for (int spans = 0; spans < maxSpans; spans++) {
            currentSize = size + (spans * stepSize);
            int diff = Math.abs(rvWidth / currentSize - columnsWidth);
            if (diff < minDiff) {
                minDiff = diff;
                desiredSize = currentSize;
            } else if (diff > prevDiff) {
                break;
            }
            prevDiff = diff;
        }
        return desiredSize;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set before computing because computeSpanCount reads the RecyclerView from this
        // reference.
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after the superclass call so later recomputations start from the count actually
        // in use.
        this.spanCount = spanCount;
    }
}
