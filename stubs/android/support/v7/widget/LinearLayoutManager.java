/*
 * Stand-in for the support library's LinearLayoutManager (com.android.support:recyclerview-v7),
 * which is served only as an AAR, and only as the shrunk build this app was made against: just the
 * members this app calls, done through the framework on the RecyclerView stand-in's vertical rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top of the list at the next layout. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.pendingScrollPosition = position;
            recyclerView.requestLayout();
        }
    }

    /** The first row wholly inside the list's visible area, or NO_POSITION when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
            int bottom = recyclerView.getScrollY() + recyclerView.getHeight()
                    - recyclerView.getPaddingBottom();
            int offset = recyclerView.rows.getTop();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (offset + row.getTop() >= top && offset + row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
