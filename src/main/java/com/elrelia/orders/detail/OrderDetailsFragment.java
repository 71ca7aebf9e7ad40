/*
 * Shows one order's details in a recycler container and serves as the listener for the order
 * details presenter, the rate dialog presenter and location callbacks. In onResume it takes the
 * order from setOrder or from the activity's "extra.order" extra, builds the presenter once,
 * registers itself as the presenter's listener, connects location and refreshes the container;
 * onPause undoes the listener and location parts. Presenter callbacks turn into navigation through
 * an IntentDispatcher, into dialogs shown through DialogManager or the superclass, into snackbars,
 * or into calls on an optional OrderDetailsController host. The error snackbar's state is saved
 * and restored across recreation. The order confirmation dialog is shown only after the calendar
 * permission request has been answered.
 */
package com.elrelia.orders.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.dialogs.MessageDialog;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.DetailsPresenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.LoggingService;
import com.wellavan.utils.HPExternalIntentBuilder;
import com.wellavan.views.RecyclerContainer;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaBaseActivity;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.intent.dispatch.IntentDispatcher;
import com.elrelia.common.intent.dispatch.IntentDispatcherImpl;
import com.elrelia.common.locations.LocationCallbacks;
import com.elrelia.common.locations.LocationManager;
import com.elrelia.common.locations.LocationManagerFactory;
import com.elrelia.common.notification.AppToast;
import com.elrelia.common.permission.ActivityPermissionsResolver;
import com.elrelia.common.permission.BaseOnPermissionsResolvedCallback;
import com.elrelia.common.permission.PermissionResolver;
import com.elrelia.common.recycler.CustomerRecyclerDetailsAdapter;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.model.Account;
import com.elrelia.model.Order;
import com.elrelia.presenter.OrderConfirmationDialogPresenter;
import com.elrelia.presenter.OrderDetailsPresenter;
import com.elrelia.presenter.OrderDetailsPresenterListener;
import com.elrelia.presenter.RateOrderDialogPresenter;
import com.elrelia.presenter.RateOrderDialogPresenterListener;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.service.CustomerAppConfigurationService;

import java.util.List;

public class OrderDetailsFragment extends DetailsFragment<Order, OrderDetailsPresenter>
        implements OrderDetailsPresenterListener, RateOrderDialogPresenterListener, LocationCallbacks {

    /**
     * Bundle keys written only while an error is shown, so finding ERROR_SHOWN on restore means an
     * error snackbar was visible.
     */
    private static final String ERROR_SHOWN = "ERROR_SHOWN";
    private static final String MESSAGE = "MESSAGE";
    private final LoggingService logger = Container.obtain(LoggingService.class);
    /**
     * These two fields mirror the latest errorMessageChanged arguments so that onSaveInstanceState
     * can persist them.
     */
    private boolean isErrorShown = false;
    private String message = null;
    /**
     * Set by presentConfirmationDialog and shown later from the permission callbacks; it stays set
     * until another confirmation replaces it.
     */
    private OrderConfirmationDialogPresenter confirmationDialogPresenter;
    private Snackbar snackBar;
    /**
     * Non-null only when the host activity implements OrderDetailsController; while null,
     * detailsChanged and validityChanged do nothing.
     */
    @Nullable
    private OrderDetailsController orderDetailsController;
    private ActivityDialogPresenter contactSupportDialogPresenter;
    private LocalisationProvider localisationProvider = Container.obtain(LocalisationProvider.class);
    /**
     * If this is still null at onResume, it is read from the activity intent's "extra.order"
     * extra.
     */
    private Order order;
    private ConfigurationProvider configProvider = Container.obtain(ConfigurationProvider.class);


    /**
     * The order set here is used only if it arrives before onResume builds the presenter; once a
     * presenter exists, a later order does not rebuild it.
     */
    public void setOrder(Order order){
        this.order = order;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_order_details_recycler;
    }

    @Override
    public RecyclerDetailsAdapter getAdapter(OrderDetailsPresenter presenter) {
        // The adapter is built once; later calls return that same instance whatever presenter is
        // passed.
        if (adapter == null) {
            adapter = new CustomerRecyclerDetailsAdapter(presenter, containerView, false);
        }
        return adapter;
    }

    public OrderDetailsPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OrderDetailsController) {
            orderDetailsController = (OrderDetailsController) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores a visible error before the view is built: errorMessageChanged shows the
        // indefinite snackbar again using the saved message.
        if (savedInstanceState != null && savedInstanceState.containsKey(ERROR_SHOWN)) {
            isErrorShown = savedInstanceState.getBoolean(ERROR_SHOWN, false);
            message = savedInstanceState.getString(MESSAGE, null);
            errorMessageChanged(isErrorShown, message);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored when no error is shown, so the restore branch in onCreateView is
        // skipped.
        if (isErrorShown) {
            outState.putBoolean(ERROR_SHOWN, true);
            outState.putString(MESSAGE, message);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A fresh manager is obtained on each onResume and disconnected in onPause, which relies on
     * onResume having run first.
     */
    private LocationManager locationManager;

    @Override
    public void onResume() {
        super.onResume();
        locationManager = LocationManagerFactory.getLocationManager();
        locationManager.connect(getActivity(), this);
        ((RecyclerContainer) containerView).onResume();
        Bundle arguments = getActivity().getIntent().getExtras();
        // This is the fallback for an order that setOrder never supplied; the extra must hold a
        // Serializable Order.
        if ( order == null && arguments != null && arguments.containsKey("extra.order") ) {
            logger.log("DEBUG", "OrderDetailsFragment#onResume - Order is null will cause a NPE - will get it from activities intent");
            order = (Order) arguments.getSerializable("extra.order");
        }
        // The presenter is created only on the first resume that has an order; later resumes reuse
        // it and only register the listener again.
        if ( presenter == null && order != null){
            presenter = ElreliaApplication.getAppFacade().getOrderDetailsPresenter(order);
            setPresenter(presenter);
        }
        // Paired with setListener(null) in onPause, so presenter callbacks reach this fragment
        // only while it is resumed.
        presenter.setListener(this);
        Activity activity = getActivity();
        if (activity instanceof ElreliaDetailsActivity) {
            ((ElreliaDetailsActivity) activity).setTitle(getTitle());
        }
        ((RecyclerContainer) containerView).refresh();
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume: location disconnects, the container pauses, then the listener
        // is cleared.
        locationManager.disconnect();
        ((RecyclerContainer) containerView).onPause();
        if (presenter != null) {
            presenter.setListener(null);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ((RecyclerContainer) containerView).onDestroy();
        // The presenter and the contact-support dialog are each cleaned up only if they were ever
        // created.
        if (presenter != null) {
            presenter.dismissCompleted();
        }
        if(contactSupportDialogPresenter != null) {
            DialogManager.getInstance().dismissDialog(contactSupportDialogPresenter);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter lets the container drop its reference to it; getAdapter still keeps
        // its own instance.
        if (containerView != null) {
            ((RecyclerContainer) containerView).setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        // Finishes the host activity only while the fragment is active; otherwise the call does
        // nothing.
        if (isActive()) {
            getActivity().finish();
        }
    }

    @Override
    public void dialNumber(String number) {
        HPExternalIntentBuilder.dial(getActivity(), number);
    }

    @Override
    public void presentBasketDetails() {
        getIntentDispatcher().openBasketDetailsActivity();
    }

    @Override
    public void focusItem(int sectionIndex, int itemIndex, DetailsPresenter detailsPresenter) {
        if (adapter != null && containerView != null && containerView instanceof RecyclerView) {
            // Turns the presenter's section and item pair into the adapter's flat list position,
            // then scrolls smoothly to it.
            int position = adapter.getAbsolutePosition(sectionIndex, itemIndex);
            ((RecyclerView) containerView).smoothScrollToPosition(position);
        }
    }

    @Override
    public void errorMessageChanged(boolean isErrorShown, String message) {
        // The state is stored before any early return so that a hidden error also clears what gets
        // saved.
        this.isErrorShown = isErrorShown;
        this.message = message;
        if (!isErrorShown) {
            if (snackBar != null) {
                snackBar.dismiss();
                snackBar = null;
            }
            return;
        }
        // A shown error gets an indefinite snackbar anchored on the window content view, which
        // stays up until a later call hides it.
        snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackBar.show();

    }

    @Override
    public void presentAlert(Alert alert) {
        ((ElreliaDetailsActivity) getActivity()).setErrorShown(true);
        MessageDialog.showAlertDialog(getActivity(), alert.getTitle(), alert.getDescription(), new MessageDialog.AlertCallback() {
            @Override
            public void positiveSelected() {
                ((ElreliaDetailsActivity) getActivity()).setErrorShown(false);
            }

            @Override
            public void negativeSelected() {
            }
        });
    }

    @Override
    public void lookupStarted() {
        // Progress bar start and stop follow the presenter's address lookup.
        startProgressBarIfPossible(presenter);
    }

    @Override
    public void lookupCompleted(List<GeocodedAddress> addressLines, boolean cancelled) {
        stopProgressBarIfPossible(presenter);
    }

    @Override
    public void lookupFailed(Throwable t, boolean cancelled) {
        // Failure is reported only while active: the progress bar stops and the throwable's
        // message appears in a long snackbar on R.id.content, replacing the stored snackbar
        // reference.
        if (isActive()) {
            stopProgressBarIfPossible(presenter);
            snackBar = Snackbar.make(getActivity().findViewById(R.id.content), t.getMessage(), Snackbar.LENGTH_LONG);
            snackBar.show();
        }
    }

    @Override
    public void presentDialog(ActivityDialogPresenter dialogPresenter) {
        super.presentDialog(dialogPresenter);
    }

    @Override
    public void presentSuccessDialog(DialogPresenter dialog) {
        // Success dialogs go through the same superclass path as other dialogs.
        super.presentDialog(dialog);
    }

    @Override
    public void presentConfirmationDialog(OrderConfirmationDialogPresenter presenter) {
        // The dialog is not shown here; it is stored, and the permission outcome decides when it
        // appears.
        confirmationDialogPresenter = presenter;
        askForWriteCalendarPermission();
    }

    @Override
    public void presentEmailScreen(String emailAddress, String emailBody, String emailTitle) {
        // Email is composed only while active; otherwise the failure is logged as an
        // IllegalStateException and nothing is thrown.
        if (isActive()) {
            HPExternalIntentBuilder.composeEmail(getActivity(), emailAddress, emailTitle, emailBody);
        } else {
            logger.logException(new IllegalStateException("Attempted to present email while activity was finishing"));
        }
    }

    @Override
    public void presentLiveChat(String fullName, String primaryEmail, String phone) {
        ZendeskManager.getInstance().presentLiveChat(getActivity(), fullName, primaryEmail, phone);
    }

    @Override
    public void presentProductAdd(Order order, int departmentIndex, int disabledElementIndex) {
        logger.log("DEBUG", "OrderDetailsFragment#presentProductAdd - starting Product Add, setting " + order + " on the bundle with key: extra.order");
        getIntentDispatcher().openAddProductActivity(order);
    }

    @Override
    public void detailsChanged(boolean isUpdating) {
        // Both updates need an active fragment and a controller host; the progress bar then
        // follows the presenter's updating state.
        if (isActive() && orderDetailsController != null) {

            orderDetailsController.detailsChange(isUpdating);
            updateProgressBarOnDetailsChanged(presenter);
        }
    }

    @Override
    public void validityChanged(boolean isValid) {
        if (isActive() && orderDetailsController != null) {
            orderDetailsController.validityChange(isValid);
        }
    }

    @Override
    public void presentRateOrderDialog(RateOrderDialogPresenter orderPresenter) {
        if (isActive()) {
            // This fragment is passed as the dialog's listener, so rating callbacks return through
            // RateOrderDialogPresenterListener.
            getDialogManager().showDialog(getActivity(), this, orderPresenter);
        }
    }

    @Override
    public void openAppReview() {
        // Opens the store review for this app's own package name.
        HPExternalIntentBuilder.openAppReview(getActivity(), getActivity().getPackageName(), "laundro");
    }

    @Override
    public void presentReferralDetails() {
        getIntentDispatcher().openShareActivity();
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        // The keep-screen-on flag is applied to the activity window only while active; it is
        // cleared only when false is passed.
        if (isActive()) {
            if (keepScreenOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void presentHelpArticleList(Order order) {
        // Builds the contact dialog: when has_zendesk or has_live_chat is set, it offers two
        // actions, live chat at index 0 and email at index 1; otherwise it offers email alone, at
        // index 0.
        contactSupportDialogPresenter = new ActivityDialogPresenter(
                3,
                localise("csdp_contact_us"),
                localise("odp_contact_support_dialog_title"),
                Lists.newArrayList(configProvider.getBooleanSetting("has_zendesk") || configProvider.getBooleanSetting("has_live_chat") ?
                        new String[]{localise("live_chat_button"), localise("dialog_action_send_email")} :
                        new String[]{localise("dialog_action_send_email")})
        ) {
            @Override
            public void actionSelected(int index) {
                dismiss();
                // Index 0 opens live chat only if the two-argument has_zendesk lookup, given the
                // has_live_chat value as its default, is true; every other case sends a support
                // email.
                if (index == 0 && OrderDetailsFragment.this.configProvider.getBooleanSetting("has_zendesk", OrderDetailsFragment.this.configProvider.getBooleanSetting("has_live_chat", false))) {
                    AccountDetailsProvider accountDetailsProvider = Container.obtain(AccountDetailsProvider.class);
                    Account account = accountDetailsProvider.getContent();
                    // The full name is first and last name joined by one space, for example "Ann
                    // Lee".
                    String fullName = String.format("%s %s", account.getFirstName(), account.getLastName());
                    String primaryEmail = account.getEmail();
                    String phone = account.getMobile();
                    OrderDetailsFragment.this.presentLiveChat(fullName, primaryEmail, phone);
                } else {
                    String appName = Container.obtain(CustomerAppConfigurationService.class).getAppName();
                    String appVersionNumber = Container.obtain(DeviceInformation.class).getAppVersionNumber();
                    String deviceName = Container.obtain(DeviceInformation.class).getDeviceName();
                    String osVersion = Container.obtain(DeviceInformation.class).getAppOSVersion();
                    String emailAddress = OrderDetailsFragment.this.configProvider.getStringSetting("support_email_address");
                    // Body and title are localised templates filled from name/value pairs, such as
                    // "app_version" paired with the app's version number.
                    String emailBody = OrderDetailsFragment.this.localise("csdp_support_email_body", "app_version", appVersionNumber, "device", deviceName, "os_version", osVersion);
                    String emailTitle = OrderDetailsFragment.this.localise("csdp_support_email_title", "app_name", appName, "app_version", appVersionNumber);
                    OrderDetailsFragment.this.presentEmailScreen(emailAddress, emailBody, emailTitle);
                }
            }

            @Override
            public String getIcon() {
                return "/";
            }

            @Override
            public boolean isDismissible() {
                return true;
            }
        };
        // Keeping the reference in the field lets onDestroy dismiss this dialog.
        presentDialog(contactSupportDialogPresenter);
    }

    private String localise(String key, Object... substitutions) {
        return localisationProvider.localise(key, substitutions);
    }

    @Override
    public void presentLocationDetails(Order order) {
        // With a null order, a debug toast and an error log take the place of navigation.
        if (order != null) {
            getIntentDispatcher().openLocationDetailsGoogleActivity(order);
        } else {
            AppToast.showDebug(getActivity(), "Null order - aborting opening location refinement");
            logger.log("ERROR", "Attempted to refine location with null order");
        }
    }

    @Override
    public String getTitle() {
        // A fixed title is used until a presenter exists, since the superclass title needs one.
        return presenter == null ? "Order Details" : super.getTitle();
    }

    private void askForWriteCalendarPermission() {
        // Granted and denied both go on to the confirmation dialog, so the flow continues either
        // way; only the rationale case asks again first.
        getPermissionResolver().askForWriteCalendarPermission(getActivity(), new BaseOnPermissionsResolvedCallback() {
            @Override
            public void onGranted(String permission) {
                super.onGranted(permission);
                showConfirmationDialog();
            }

            @Override
            public void onDenied(String permission) {
                super.onDenied(permission);
                showConfirmationDialog();
            }

            @Override
            public void onShouldShowRationale(String permission) {
                super.onShouldShowRationale(permission);
                showCalendarPermissionRationaleDialog();
            }
        });
    }

    private void showConfirmationDialog() {
        // The null guard covers permission callbacks that arrive before any confirmation has been
        // stored.
        if (confirmationDialogPresenter != null) {
            getDialogManager().showDialog(getActivity(), this, confirmationDialogPresenter);
        }
    }

    private void showCalendarPermissionRationaleDialog() {
        // Without a presenter no rationale dialog appears, and the confirmation dialog is not
        // shown from this path.
        if (presenter != null) {
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setTitle(presenter.getMissingPermissionTitle())
                    .setMessage(presenter.getMissingCalendarPermissionTitle())
                    .setPositiveButton(presenter.getEnableText(), (dialogInterface, i) -> askForWriteCalendarPermission())
                    .setNegativeButton(presenter.getDismissText(), (dialogInterface, i) -> showConfirmationDialog())
                    .create()
                    .show();
        }
    }

    private boolean isActive() {
        // Active means attached to an activity that is not finishing and not detached.
        return getActivity() != null && !getActivity().isFinishing() && !isDetached();
    }

    private DialogManager getDialogManager() {
        return DialogManager.getInstance();
    }

    private IntentDispatcher getIntentDispatcher() {
        // Prefers the host activity's dispatcher; any other host gets a new dispatcher on every
        // call.
        if (getActivity() instanceof ElreliaBaseActivity) {
            return ((ElreliaBaseActivity) getActivity()).getIntentDispatcher();
        }
        return new IntentDispatcherImpl(getActivity());
    }

    private PermissionResolver getPermissionResolver() {
        // The same rule as getIntentDispatcher: the host's resolver, or a new
        // ActivityPermissionsResolver per call.
        if (getActivity() instanceof ElreliaBaseActivity) {
            return ((ElreliaBaseActivity) getActivity()).getPermissionResolver();
        }
        return new ActivityPermissionsResolver();
    }

    /**
     * Location results are received but not used; the connection lasts only from onResume to
     * onPause.
     */
    @Override
    public void onConnected(double latitude, double longitude) {

    }

    @Override
    public void onLocationError(String errorMessage) {

    }
}
