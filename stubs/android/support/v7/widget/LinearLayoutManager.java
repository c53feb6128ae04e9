/*
 * Stand-in for the support library's LinearLayoutManager, which no registry serves: one column of
 * rows in the RecyclerView stand-in; only the members this app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPositionLater(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom && child.getHeight() > 0) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
