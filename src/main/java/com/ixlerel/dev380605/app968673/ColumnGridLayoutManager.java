/*
 * Grid layout manager that can raise its column count to fit the RecyclerView it is attached to.
 * On attach it keeps a weak reference to the view and recomputes the span count. If the view has
 * no width yet, a one-shot global layout listener repeats the computation after layout. The
 * adaptive search runs only when ThemeUtils.useAdaptiveColumns allows it, and it starts from the
 * current count, so it never lowers it.
 */
package com.ixlerel.dev380605.app968673;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This shadows the superclass count and is only updated through setSpanCount, which the
     * superclass constructor calls too.
     */
    protected int                           spanCount;
    /**
     * Weak so the layout manager does not keep a detached view alive. It starts empty and is
     * emptied again on detach, and while empty computeSpanCount leaves the count unchanged.
     */
    protected WeakReference<RecyclerView>   recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView   = new WeakReference<>(recyclerView);
        // Passing the shadow field works because the constructor's call to setSpanCount has
        // already filled it.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView   = new WeakReference<>(null);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs for a single layout pass. The
            // deprecated method name is the only one available before Jelly Bean.
            final View view = this.recyclerView;
            // run only once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            final int spanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Picks the count whose column width on this view best matches the column width the screen
     * would have with currentSpanCount columns. Example: with a screen 1080 wide and a current
     * count of 2, the target is 540. On a view 2000 wide, 2 gives 1000 (diff 460), 3 gives 666
     * (126), 4 gives 500 (40) and 5 gives 400 (140). The diff for 5 is worse than the previous
     * one, so the loop stops and 4 is returned.
     */
    protected final int computeSpanCount(final int currentSpanCount) {
        int spanCount   = currentSpanCount;
        final RecyclerView view = this.recyclerView.get();
        if (view == null) { return spanCount; }
        // A zero width means layout has not happened yet, so the count stays as it is and the
        // listener recomputes it later.
        if (view.getWidth() == 0) {
            final GlobalLayoutListener listener = new GlobalLayoutListener(view);
            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } else {
            final Context context  = view.getContext();
            if (ThemeUtils.useAdaptiveColumns(context)) {
                final int width = view.getWidth();
                final int screenWidth = ThemeUtils.getScreenWidth(context);
                // currentSpanCount must be at least 1, as GridLayoutManager requires, because it
                // is a divisor here and in the loop.
                final int aspectWidth = screenWidth / currentSpanCount;
                int candidateSpanCount, expectWidth;
                int bestDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                int diff;
                // try up to 9 span counts, keeping the one whose column width is closest
                for (int i = 0; i < 9; i++) {
                    candidateSpanCount = currentSpanCount + i;
                    expectWidth = width / candidateSpanCount;
                    diff = Math.abs(expectWidth - aspectWidth);
                    if (diff < bestDiff) {
                        spanCount = candidateSpanCount;
                        bestDiff = diff;
                    } else if (diff > prevDiff) {
                        break;
                    }

                    prevDiff = diff;
                }
            }
        }
        return spanCount;
    }
}
