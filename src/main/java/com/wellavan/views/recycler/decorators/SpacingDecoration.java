/*
 * Spaces grid or list items by about 4 dp, measured from system display metrics. getItemOffsets
 * always adds left and top space, and adds right space only on the last column. For bottom space
 * it checks only the final item in portrait, and uses isBottomEdge in landscape. The three edge
 * helpers work from the adapter position modulo the GridLayoutManager span count; with any other
 * layout manager, every item counts as both a left and a right edge but never as a bottom edge.
 */
package com.wellavan.views.recycler.decorators;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The 4 dp is converted with system metrics rather than the view's, for example 4 dp at
        // density 2.0 gives 8 px, truncated to int on the next line.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, Resources.getSystem().getDisplayMetrics());
        int spacing = (int) px;

        // no spacing when the list holds a single item
        if (parent.getAdapter().getItemCount() == 1) {
            return;
        }

        // left and top spacing on every item, right spacing at the end of a row and bottom spacing on the last rows
        outRect.left = spacing;
        outRect.top = spacing;
        outRect.right = isRightEdge(view, parent) ? spacing : 0;

        if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, with a span count of 2 and 6 items, positions 4 and 5 get bottom
            // spacing through isBottomEdge, while positions 0 to 3 get none.
            outRect.bottom = isBottomEdge(view, parent) ? spacing : 0;
        } else {
            // In portrait only the final adapter position gets bottom spacing, whatever the span
            // count.
            outRect.bottom = parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 1 ? spacing : 0;
        }
    }

    private boolean isBottomEdge(View view, RecyclerView parent) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // These three cases cover a final row of one or two items: the last item in the first
            // column, the second-to-last item in the first column, or the last item in the final
            // column.
            return (isLeftEdge(view, parent) && parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 1) ||
                    (isLeftEdge(view, parent) && parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 2) ||
                    (isRightEdge(view, parent) && parent.getChildPosition(view) == parent.getAdapter().getItemCount() - 1);
        }
        return false;
    }

    private boolean isLeftEdge(View view, RecyclerView parent) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // With a span count of 3, positions 0, 3 and 6 are left edges.
            return parent.getChildPosition(view) % layoutManager.getSpanCount() == 0;
        }
        return true;
    }

    private boolean isRightEdge(View view, RecyclerView parent) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            // With a span count of 3, positions 2, 5 and 8 are right edges, because the remainder
            // equals span count minus one.
            return parent.getChildPosition(view) % layoutManager.getSpanCount() == layoutManager.getSpanCount() - 1;
        }
        return true;
    }

}
