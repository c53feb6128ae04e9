/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves: rows laid out
 * in spanCount columns by the RecyclerView stand-in; only the members this app calls.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // through the setter: the app's subclass overrides it to keep its own copy of the count
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // The library throws for a count below one; this just stores it.
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
