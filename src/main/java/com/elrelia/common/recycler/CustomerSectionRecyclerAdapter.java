/*
 * Section adapter for customer screens. It passes the presenter and the read-only flag straight to
 * SectionRecyclerAdapter and leaves setCardBackgroundOnItem empty, so items get no card
 * background.
 */
package com.elrelia.common.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellavan.presenter.Presenter;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;

public class CustomerSectionRecyclerAdapter<T extends RecyclerView.ViewHolder> extends SectionRecyclerAdapter<T> {

    public CustomerSectionRecyclerAdapter(Presenter presenter, boolean isReadOnly) {
        super(presenter, isReadOnly);
    }

    public CustomerSectionRecyclerAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public void setCardBackgroundOnItem(View v, int groupPosition, int childPosition) {
        //Do nothing
    }
}
