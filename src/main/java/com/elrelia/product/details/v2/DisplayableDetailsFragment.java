/*
 * Fragment for a displayable's detail list. When its view is created, it reads the Displayable
 * from the host activity's intent and gets a ProductDetailPresenter for it. It registers itself as
 * the presenter's listener and passes the presenter to the base DetailsFragment, whose adapter
 * comes from getAdapter. It also serves as dialog listener: it shows, updates and dismisses
 * dialogs through the shared DialogManager on the fragment's handler. It opens live chat through
 * ZendeskManager when asked.
 */
package com.elrelia.product.details.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.dialogs.DialogManager;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.model.Displayable;
import com.elrelia.model.Question;
import com.elrelia.presenter.ProductDetailPresenter;
import com.elrelia.presenter.ProductDetailPresenterListener;

import java.util.List;

public class DisplayableDetailsFragment extends DetailsFragment<List<Question>, ProductDetailPresenter> implements ProductDetailPresenterListener, ActivityDialogPresenterListener {

    /**
     * The extra key used both by DisplayableDetailsActivity's intent and by AddProductFragment
     * when it starts that activity.
     */
    public static final String DISPLAYABLE_KEY_ARGUMENT = "DISPLAYABLE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_details_list, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // The host activity's intent must carry extras; a null bundle fails on the next line.
        Bundle extras = activity.getIntent().getExtras();

        Displayable displayable = (Displayable) extras.get(DISPLAYABLE_KEY_ARGUMENT);
        ProductDetailPresenter presenter = ElreliaApplication.getAppFacade().getProductDetailPresenter(displayable);
        presenter.setListener(this);

        // getAdapter passes containerView to the adapter, so it is set before setPresenter.
        containerView = view.findViewById(R.id.container);
        setPresenter(presenter);
    }

    @Override
    protected RecyclerDetailsAdapter getAdapter(ProductDetailPresenter presenter) {
        // The adapter is built once and then reused for later presenters.
        if (adapter == null) {
            adapter = new DisplayableRecyclerAdapter(presenter, containerView, false);
        }
        return adapter;
    }

    @Override
    public void presentDialog(ActivityDialogPresenter dialogPresenter) {
        DialogManager.getInstance().showDialog(getActivity(), this, dialogPresenter);
    }

    @Override
    public void dismissDialog(DialogPresenter dialogPresenter) {
        // Dismissing right away is a delayed dismiss with zero delay.
        dismissAfterDelay(0, dialogPresenter);
    }

    @Override
    public void dismissAfterDelay(double delay, final DialogPresenter dialogPresenter) {
        // The delay is given in seconds and converted to milliseconds, for example 1.5 gives 1500.
        // Any exception from DialogManager is printed and not passed on.
        handler.postDelayed(() -> {
            try {
                DialogManager.getInstance().dismissDialog(dialogPresenter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, (long) (delay * 1000));
    }

    @Override
    public void showChatClient(String fullname, String email, String fieldsKey) {
        final ZendeskManager zendeskManager = ZendeskManager.getInstance();
        zendeskManager.presentLiveChat(getActivity(), fullname, email, fieldsKey);
    }

    @Override
    public void stateChanged(final DialogPresenter dialogPresenter) {
        // Dialog updates run on the handler's thread; failures are printed only.
        handler.post(() -> {
            try {
                DialogManager.getInstance().updateCurrentDialog(dialogPresenter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
