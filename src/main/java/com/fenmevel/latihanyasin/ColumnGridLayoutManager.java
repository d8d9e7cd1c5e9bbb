package com.fenmevel.latihanyasin;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView grid layout manager that picks a best-fit
 * span count for the current screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Span count to be used to layout the RecyclerView items
     */
    protected int spanCount;

    /**
     * Weak reference to the RecyclerView that is or was using the layout manager
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * The span count passed here is the starting value for the best-fit search once the view is
     * attached.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count, starting at the given one, whose column width
     * comes closest to the preferred column width.
     */
    protected final int computeSpanCount(int initialSpanCount) {

        // A weak reference, so a detached RecyclerView can be garbage collected even if this
        // manager is still held.
        RecyclerView recycler = recyclerRef.get();

        // Nothing to do if the recycler is lost
        if (recycler == null) {
            return initialSpanCount;
        }

        // Recycler view layout not finished, so compute again once it is laid out
        if (recycler.getWidth() == 0) {
            // A width of 0 means layout has not happened yet. The listener runs the computation
            // again once a width is known, and the initial count is used until then.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recycler));
            return initialSpanCount;
        }

        // Obtain context and values for required computations
        Context context = recycler.getContext();

        // And compute the best span count to be used
        if (DisplayUtils.isLargeScreen(context)) {

            // Obtain the values applying to the computation for the current screen
            final int viewWidth = recycler.getWidth();
            // The reference width split over the initial span count gives the target column width.
            final int referenceWidth = DisplayUtils.getReferenceWidth(context);
            final int desiredColumnWidth = referenceWidth / initialSpanCount;
            final int scopeSize = 9;

            // Compute scope values
            int prevDiff = Integer.MAX_VALUE;
            int optimumSpanCount = initialSpanCount;
            int optimumDiff = Integer.MAX_VALUE;
            // Tries at most 9 counts, from initialSpanCount upward, and keeps the one whose column
            // width is closest to the target. It stops as soon as the difference starts growing.
            // Example: width 1200, target 200 gives counts 6 and up, and 6 wins with a difference
            // of 0.
            for (int i = 0; i < scopeSize; ++i) {
                int spanCount = initialSpanCount + i;
                int diff = Math.abs(viewWidth / spanCount - desiredColumnWidth);
                if (diff < optimumDiff) {
                    optimumDiff = diff;
                    optimumSpanCount = spanCount;
                } else if  (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }

            return optimumSpanCount;
        } else {
            recycler.getWidth();
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Starts the search from the requested count; the computed count is set without becoming
        // the request, so reattaching gives the same columns.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Sets the requested span count for further computations
     * or immediate usage.
     *
     * @param spanCount the requested span count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembers the count so later computations start from it.
        this.spanCount = spanCount;
    }

    /**
     * Global layout listener that sets the proper column setting as soon
     * as computation of the RecyclerView layout finishes
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // To ensure the listener will be called only once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener first makes it run only once, even though setSpanCount
                // below can trigger another layout. removeGlobalOnLayoutListener is the only
                // removal call available before API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
