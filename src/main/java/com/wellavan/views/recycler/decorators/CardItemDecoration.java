/*
 * Gives each card row inset padding and a shadow background chosen by where the row sits in its
 * card. getItemOffsets sets the margins, picks one of four shadow drawables from the isFirst and
 * isLast flags, and setBackground copies those margins into the view's own padding. The flags come
 * only from views implementing PositionAwareView, so any other view is treated as a middle row.
 */
package com.wellavan.views.recycler.decorators;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellavan.android.R;
import com.wellavan.views.PositionAwareView;

public class CardItemDecoration extends RecyclerView.ItemDecoration {

    private static final boolean DEBUG = false;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        Resources resources = view.getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.tablet_card_shadow_margin);

        outRect.left = margin;
        outRect.right = margin;
        // A row that is both first and last is a card on its own, so it takes the top margin, the
        // doubled bottom margin and the all-sides shadow; this check must come before the
        // single-flag branches.
        if (isFirst(view) && isLast(view)) {
            outRect.top = margin;
            // The bottom margin is doubled, so with a 4 px margin a card's last row gets 4 px of
            // top padding if first and 8 px at the bottom.
            outRect.bottom = margin * 2;
            setBackground(outRect, view, parent, R.drawable.card_shadow_all);
        } else if (isFirst(view)) {
            outRect.top = margin;
            setBackground(outRect, view, parent, R.drawable.card_shadow_top);
        } else if (isLast(view)) {
            outRect.bottom = margin * 2;
            setBackground(outRect, view, parent, R.drawable.card_shadow_bottom);
        } else {
            setBackground(outRect, view, parent, R.drawable.card_shadow_left_right);
        }
    }

    private void setBackground(Rect outRect, View view, RecyclerView parent, int backgroundResource) {
        view.setBackgroundDrawable(parent.getContext().getResources().getDrawable(backgroundResource));
        // The offsets become the view's padding, so the content sits inside the shadow drawn on
        // the background.
        view.setPadding(
                outRect.left,
                outRect.top,
                outRect.right,
                outRect.bottom
        );
    }

    private boolean isFirst(View view) {
        if (view instanceof PositionAwareView) {
            return ((PositionAwareView) view).isFirst();
        }
        // Views that don't report their position are never treated as first.
        return false;
    }

    private boolean isLast(View view) {
        if (view instanceof PositionAwareView) {
            return ((PositionAwareView) view).isLast();
        }
        return false;
    }
}
