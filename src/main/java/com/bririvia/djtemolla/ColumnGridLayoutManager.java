/*
 * Chooses the grid's column count from the RecyclerView's width once it is attached. On large
 * screens it tries the starting count and up to eight more, picking the one whose column width
 * comes closest to the screen width divided by the starting count; on other screens it keeps the
 * starting count. Before the view has a width, a one-shot global layout listener makes the choice
 * later.
 */
package com.bririvia.djtemolla;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * a GridLayoutManager for RecyclerView, which sizes its columns as close to a certain target width as possible,
 * never using fewer columns than the default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep the view alive; it refers to nothing before attach
     * and after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Mirrors the last value given to setSpanCount and is the starting count for each
     * recomputation, so a raised count becomes the new minimum next time.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute the column count once layout has happened
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
                return defaultSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int bestSpanCount = defaultSpanCount, minDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                int usedWidth = recyclerView.getWidth();
                // Example: a screen width of 1200 and a default of 3 give a target of 400. In a
                // view 1000 wide, 3 columns are 333 wide (diff 67) and 4 are 250 wide (diff 150);
                // the diff rose, so the method returns 3.
                int targetWidth = (DisplayUtils.getScreenWidth(context)) / defaultSpanCount;
                //try increasing column counts, starting at the default
                for (int i = 0; i < 9; i++) {
                    int numColumns = defaultSpanCount + i;
                    int columnWidth = usedWidth / numColumns;
                    int diff = Math.abs(columnWidth - targetWidth);
                    if ((diff < minDiff)) {
                        minDiff = diff;
                        bestSpanCount = numColumns;
                    } else {
                        if (diff > lastDiff) {//if we are going up in diff, instead of down, then return now
                            return bestSpanCount;
                        }
                    }
                    lastDiff = diff;
                }
                return bestSpanCount;
            } else {
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Fires on the next global layout, removes itself so it runs only once, and sets the
     * recomputed count through whatever layout manager the view holds at that moment.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Versions before Jelly Bean only offer the older, deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
