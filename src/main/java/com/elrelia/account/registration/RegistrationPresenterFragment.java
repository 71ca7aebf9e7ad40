/*
 * Connects RegistrationDetailsPresenter to the registration form. The presenter comes from the
 * application facade in onCreate. On every resume it is attached, with this fragment as its
 * listener. It then calls back here to scroll to fields, show alerts and dialogs, close the screen
 * or start adding a payment method. Payment results arrive in onActivityResult and go to the
 * listener saved when that flow began. The fragment listens for back presses only while resumed.
 */
package com.elrelia.account.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellavan.dialogs.DialogManager;
import com.wellavan.dialogs.MessageDialog;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;
import com.elrelia.ElreliaApplication;
import com.elrelia.account.BraintreeHelper;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.activity.ElreliaBaseActivity;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.fragment.CustomerDetailsFragment;
import com.elrelia.common.utils.AppLog;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.model.Account;
import com.elrelia.presenter.RegistrationDetailsPresenter;
import com.elrelia.presenter.RegistrationDetailsPresenterListener;
import com.elrelia.presenter.item.AddPaymentMethodListener;

/**
 * Fragment that performs the edit presentation
 */
public class RegistrationPresenterFragment extends CustomerDetailsFragment<Account, RegistrationDetailsPresenter>
        implements RegistrationDetailsPresenterListener, ElreliaBaseActivity.BackPressedListener {

    private RegistrationDetailsPresenter presenter;
    private AddPaymentMethodListener addPaymentMethodListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before the base onCreate runs, so the field is already set during it.
        presenter = ElreliaApplication.getAppFacade().getRegistrationDetailsPresenter();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void doBack() {
        getActivity().finish();
    }

    @Override
    public void focusItem(int section, int row, DetailsPresenter presenter) {
        // Scrolling happens only once an adapter exists and the container is a RecyclerView;
        // section and row are mapped to a flat adapter position.
        boolean adapterBound = adapter != null && containerView instanceof RecyclerView;
        if (adapterBound) {
            ((RecyclerView) containerView).smoothScrollToPosition(adapter.getAbsolutePosition(section, row));
        }
    }

    @Override
    public void presentAlert(Alert alert) {
        // Presenter callbacks can arrive after the fragment detaches; with no activity the alert
        // is dropped.
        if (getActivity() == null) {
            return;
        }
        MessageDialog.showAlertDialog(getActivity(), alert.getTitle(),
                alert.getDescription());
    }

    @Override
    public void presentDialog(ActivityDialogPresenter presenter) {
        if (getActivity() == null) {
            return;
        }
        DialogManager.getInstance().showDialog(getActivity(), this, presenter);
    }

    @Override
    public void dismiss() {
        if (getActivity() == null) {
            return;
        }
        // The activity is finished first, and dismissCompleted then runs 500 ms later on the
        // calling thread's looper, after the screen has begun closing.
        getActivity().finish();

        // Notify the presenter shortly after the activity has been finished
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.dismissCompleted();
            }
        }, 500);
    }

    @Override
    public void presentAddPaymentMethod(AddPaymentMethodListener addPaymentMethodListener) {
        // Kept so onActivityResult can hand the payment result to the listener that started this
        // flow; a later call replaces it.
        this.addPaymentMethodListener = addPaymentMethodListener;
        ConfigurationLoader configurationLoader = new ConfigurationLoader();
        String configuration = configurationLoader.getPaymentsProviderKey();
        BraintreeHelper.presentAddPaymentMethod(this, configuration);
    }

    @Override
    public void onPause() {
        ((ElreliaActivity)getActivity()).removeBackPressedListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        ((ElreliaActivity)getActivity()).addBackPressedListener(this);
        // Presenter and listener are re-attached on every resume, while onPause only removes the
        // back-press listener.
        setPresenter(presenter);
        presenter.setListener(this);
        ((ElreliaDetailsActivity) getActivity()).setTitle(getTitle());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.d("Created " + "Fragment " + getClass().getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes recognised by BraintreeHelper are handled; others stop after the base
        // class.
        if (BraintreeHelper.isBraintreeCallback(requestCode)) {
            BraintreeHelper.handleCallback(resultCode, addPaymentMethodListener, data);
        }
    }
}
