/*
 * Grid layout manager that, when DisplayUtils enables adaptive columns, raises the requested
 * column count until each column is about as wide as the screen width divided by that request. The
 * requested count is kept in spanCount, while the count actually used is set on the superclass
 * each time the manager attaches to a RecyclerView. If the view has no width yet, the calculation
 * waits for a one-time global layout listener that reruns it once layout has happened.
 */
package com.Quavanor.Rock;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference, so the manager does not keep a detached view alive; it is cleared again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Holds the last count passed to setSpanCount and is the base for every recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        // The adapted count is applied through super, so spanCount keeps the requested one.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int originalSpanCount)
    {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) { return originalSpanCount; }
        // A width of zero means the view has not been laid out yet, so the requested count is used
        // for now and the listener applies the adapted count after layout.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return originalSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context))
        {
            int width = recyclerView.getWidth();
            // Example: screen 1080 and request 3 give a target of 360; with a view width of 1600,
            // 3 columns give 533 (diff 173), 4 give 400 (diff 40), 5 give 320 (diff 40, a tie that
            // keeps 4), and 6 give 266 (diff 94), which grows and stops the loop, so 4 is
            // returned.
            int requestedColumnWidth = DisplayUtils.getScreenWidth(context) / originalSpanCount;

            // Pick the span count whose column width is closest to the requested one,
            // stopping as soon as the difference starts growing again
            int bestSpanCount = originalSpanCount;
            int bestSpanCountDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from the requested one up to eight more.
            for (int offset = 0; offset < 9; offset++)
            {
                int spanCount = originalSpanCount + offset;
                int spanColumn = width / spanCount;
                int diff = Math.abs(spanColumn - requestedColumnWidth);

                if (diff < bestSpanCountDiff)
                {
                    bestSpanCountDiff = diff;
                    bestSpanCount = spanCount;
                }
                else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }

            return bestSpanCount;
        }
        else
        {
            return originalSpanCount;
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // The listener removes itself first so it runs only once; before Jelly Bean the
                // removal method has its older name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
