/*
 * Gives the details screen a customer-specific recycler adapter that is created on the first
 * request and then cached.
 */
package com.elrelia.common.fragment;

import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.common.recycler.CustomerRecyclerDetailsAdapter;

public class CustomerDetailsFragment<T, U extends DetailsPresenter<T>> extends DetailsFragment<T, U> {

    @Override
    protected RecyclerDetailsAdapter getAdapter(U presenter) {
        // Later calls return the cached adapter, so a different presenter passed afterwards is not
        // used.
        if (adapter == null ) {
            adapter = new CustomerRecyclerDetailsAdapter(presenter, containerView, false);
        }
        return adapter;
    }
}
