/*
 * Hosts the account fragment and relays the account presenter's callbacks to it or to other
 * screens. onCreate takes the presenter from the facade. After a recreation, it adopts the
 * fragment that the fragment manager restored. onResume then binds this activity as the
 * presenter's listener and hands the presenter to the fragment, so both bindings are renewed on
 * every resume. Back and the home button both go through close, which handles unsaved changes
 * before leaving. Adding a payment method goes through the fragment, which keeps the result
 * listener until onActivityResult hands it back.
 */
package com.elrelia.account;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.wellavan.dialogs.MessageDialog;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.dialog.Alert;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.fragment.CustomerDetailsFragment;
import com.elrelia.common.utils.AppLog;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.model.Account;
import com.elrelia.presenter.AccountDetailsPresenter;
import com.elrelia.presenter.AccountDetailsPresenterListener;
import com.elrelia.presenter.item.AddPaymentMethodListener;
import com.elrelia.provider.AccountDetailsProvider;

/**
 * Account screen. It listens to AccountDetailsPresenter, whose rows the hosted fragment shows.
 * Sign-in, registration, referral and dialogs are presented by ElreliaActivity.
 */
public class AccountDetailsPresenterActivity extends ElreliaDetailsActivity<Account, AccountDetailsPresenter>
        implements AccountDetailsPresenterListener {

    private AccountDetailsPresenter presenter;

    public static Intent newInstance(final Context context) {
        return new Intent(context, AccountDetailsPresenterActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the presenter is already set while the base class
        // creates the screen.
        presenter = getFacade().getAccountDetailsPresenter();
        super.onCreate(savedInstanceState);
        AppLog.d("Starting Activity " + getClass().getSimpleName());
        // After recreation the fragment manager restores its own instance, which is the one shown.
        Fragment restored = getFragmentManager().findFragmentById(R.id.frag_container);
        if (restored instanceof AccountDetailsFragment) {
            // From here on, fragment is the restored instance, which the casts to
            // AccountDetailsFragment below rely on.
            fragment = (AccountDetailsFragment) restored;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both bindings are renewed on every resume rather than once in onCreate, and the title is
        // read only after the presenter has its listener.
        presenter.setListener(this);
        fragment.setPresenter(presenter);
        setTitle(presenter.getTitle());
    }

    @Override
    public DetailsFragment<Account, AccountDetailsPresenter> getFragment() {
        // Each call builds a new fragment; after a recreation, onCreate swaps in the restored one.
        return new AccountDetailsFragment();
    }

    /**
     * layoutResID is ignored, so every call inflates the same fixed layout.
     */
    @Override
    public void setContentView(final int layoutResID) {
        // Same layout as the registration screen, which has no basket bar.
        super.setContentView(R.layout.activity_generic_without_basketbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes through the same unsaved-changes check as back.
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling; close decides whether to leave now or ask
        // first.
        close();
    }

    /**
     * Unsaved changes of an existing account are first saved or discarded, as the user chooses. A
     * new account has nothing to edit here, though its provider, not requestable, counts every row
     * as changed.
     */
    private void close() {
        hideKeyboard();
        // For example, an existing account with changes shows the dialog, while one with no
        // changes, or a new account, closes at once.
        if (!presenter.hasChanges() || !Container.obtain(AccountDetailsProvider.class).getContent().isExisting()) {
            presenter.closeSelected();
            return;
        }
        // The save choice calls doneSelected and the other choice calls cancelSelected; what
        // either does next, including leaving the screen, is up to the presenter.
        MessageDialog.showAlertChoiceDialog(this,
                presenter.amendAccountUnsavedTitle(),
                presenter.amendAccountUnsavedMessage(),
                presenter.amendAccountUnsavedSaveButton(),
                presenter.amendAccountUnsavedCancelButton(),
                new MessageDialog.AlertCallback() {
                    @Override
                    public void positiveSelected() {
                        presenter.doneSelected();
                    }

                    @Override
                    public void negativeSelected() {
                        presenter.cancelSelected();
                    }
                });
    }

    @Override
    public void loadStarted(Presenter presenter) {
        // Load and content callbacks are passed to the fragment unchanged, and it redraws from the
        // presenter.
        fragment.loadStarted(presenter);
    }

    @Override
    public void loadCompleted(Presenter presenter) {
        fragment.loadCompleted(presenter);
    }

    @Override
    public void loadFailed(Throwable error, boolean willRetry, Presenter presenter) {
        fragment.loadFailed(error, willRetry, presenter);
    }

    @Override
    public void contentUpdated(ContentUpdates updates, Presenter presenter) {
        fragment.contentUpdated(updates, presenter);
    }

    @Override
    public void presentAlert(Alert alert) {
        MessageDialog.showAlertDialog(this, alert.getTitle(), alert.getDescription());
    }

    /**
     * The cast holds because getFragment and the restore in onCreate only ever supply an
     * AccountDetailsFragment.
     */
    @Override
    public void focusItem(int item, int section, DetailsPresenter presenter) {
        ((AccountDetailsFragment) fragment).focusItem(item, section);
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        finish();
    }

    @Override
    public void presentAddPaymentMethod(AddPaymentMethodListener listener) {
        ((AccountDetailsFragment) fragment).presentAddPaymentMethod(listener);
    }

    /**
     * hasChanges is not passed on; the fragment reads the state from its presenter.
     */
    @Override
    public void detailsChanged(boolean hasChanges) {
        ((AccountDetailsFragment) fragment).detailsChanged();
    }

    @Override
    public void validityChanged(boolean canBeCompleted) {
        // The update button is one of the presenter's rows, which it rebuilds itself.
    }

    @Override
    public void presentHelpCategoryList() {
        hideKeyboard();
        getIntentDispatcher().openHelpCategoryListActivity();
    }

    /**
     * The presenter bound to this screen may have been replaced, so the screen is built again.
     */
    @Override
    public void reloadPresenter() {
        // recreate runs onCreate again, which fetches the presenter from the facade anew.
        recreate();
    }

    @Override
    public void presentEmailComposer(String emailAddress, String body) {
        // The email is sent with an empty subject.
        getIntentDispatcher().sendEmail(emailAddress, "", body);
    }

    @Override
    public void presentLiveChat(String name, String email, String mobile) {
        ZendeskManager.getInstance().presentLiveChat(this, name, email, mobile);
    }

    @Override
    public void presentWebpage(String url) {
        getIntentDispatcher().open(null, Uri.parse(url));
    }

    /**
     * Shows the presenter's rows. Public and static so that the fragment manager can recreate it.
     */
    public static class AccountDetailsFragment extends CustomerDetailsFragment<Account, AccountDetailsPresenter> {

        private AddPaymentMethodListener addPaymentMethodListener;

        /**
         * The field is set before the call because BraintreeHelper calls this fragment's
         * onActivityResult at once, before returning, with a cancelled result.
         */
        void presentAddPaymentMethod(AddPaymentMethodListener listener) {
            // Kept so that onActivityResult can hand the Braintree result back.
            addPaymentMethodListener = listener;
            BraintreeHelper.presentAddPaymentMethod(this, new ConfigurationLoader().getPaymentsProviderKey());
        }

        void focusItem(int item, int section) {
            // Does nothing before the adapter exists or if the container is not a RecyclerView;
            // getAbsolutePosition turns the item and section into one list position.
            if (adapter != null && containerView instanceof RecyclerView) {
                ((RecyclerView) containerView).smoothScrollToPosition(adapter.getAbsolutePosition(item, section));
            }
        }

        void detailsChanged() {
            // Pull-to-refresh stays off while there are unsaved changes.
            updateProgressBarOnDetailsChanged(presenter);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results with other request codes are left to super. The listener is null if no add
            // flow was started here, and handleCallback then does nothing.
            if (BraintreeHelper.isBraintreeCallback(requestCode)) {
                BraintreeHelper.handleCallback(resultCode, addPaymentMethodListener, data);
            }
        }
    }
}
