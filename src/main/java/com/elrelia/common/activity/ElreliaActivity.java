/*
 * Shared base for the app's screens, answering the facade's navigation and dialog callbacks.
 * Navigation goes through the intent dispatcher and dialogs go through the DialogManager
 * singleton. The soft keyboard is hidden before most transitions. Dialog dismissals and refreshes
 * are posted through a Handler, so they run as later messages on its looper instead of inside the
 * caller. Basket bar visibility, and whether its animation has played, are kept on the facade. A
 * bar shown in one activity therefore reappears, without animating again, in the next one that
 * resumes or restarts.
 */
package com.elrelia.common.activity;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.service.LoggingService;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.intent.NavLog;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.views.basketbar.BasketBarView;
import com.elrelia.facade.BaseAppFacadeListener;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.onboarding.OnboardingActivity;
import com.elrelia.orders.OrderListActivity;
import com.elrelia.presenter.BasketBarPresenter;

public abstract class ElreliaActivity
                extends ElreliaBaseActivity
                implements BaseAppFacadeListener, ActivityDialogPresenterListener {

    /**
     * Optional; notified from onDismissDialog after each dismissal.
     */
    private DialogDismissListener listener;
    protected DialogPresenter dialogPresenter;
    /**
     * Created with the activity, so it uses the looper of the constructing thread, which for
     * activities is the main thread.
     */
    protected Handler handler = new Handler();

    /**
     * Blocks a second voucher dialog while one is open; cleared on dismissal.
     */
    private boolean voucherDialogShown = false;
    /**
     * Set from outside through setErrorShown; while it is true, voucher dialogs are suppressed.
     */
    private boolean errorShown = false;

    @Override
    protected void onPause() {
        // Pairs with the enable in onResume, so the accelerometer is switched off whenever this
        // activity leaves the foreground.
        super.onPause();

        ((ElreliaApplication)getApplication()).enableAccelerometer(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Restores the bar whenever the facade records that some activity presented it.
        if (getFacade().isBasketBarPresented()) {
            presentBasketBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((ElreliaApplication) getApplication()).enableAccelerometer(true);

        if (getFacade().isBasketBarPresented()) {
            presentBasketBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home button closes this screen after hiding the keyboard, and returning true
        // marks the selection as handled.
        if (itemId == android.R.id.home) {
            hideKeyboard();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setDialogDismissListener(DialogDismissListener listener) {
        this.listener = listener;
    }

    public void setErrorShown(boolean errorShown) {
        this.errorShown = errorShown;
    }

    @Override
    public void presentWalkthrough() {
        hideKeyboard();

        Intent referralIntent = getIntent();
        // With no launching intent, a fresh onboarding screen opens and this activity stays.
        // Otherwise the launching intent, with its data and extras, is retargeted to
        // OnboardingActivity and this activity finishes.
        if (referralIntent == null) {
            getIntentDispatcher().openOnBoardingActivity();
        } else {
            referralIntent.setClass(this, OnboardingActivity.class);
            getIntentDispatcher().startIntent(referralIntent);
            finish();
        }
    }

    @Override
    public void presentOrderList() {
        hideKeyboard();

        Intent referralIntent = getIntent();
        // Only ACTION_VIEW intents are forwarded with their data to OrderListActivity; anything
        // else, a Parse push already handled here included, opens the list fresh. This activity
        // is not finished in either case.
        if (referralIntent != null && referralIntent.getAction() != null &&
            referralIntent.getAction().equals(Intent.ACTION_VIEW)) {
            referralIntent.setClass(this, OrderListActivity.class);
            getIntentDispatcher().startIntent(referralIntent);
        } else {
            getIntentDispatcher().openOrderListActivity();
        }
    }

    @Override
    public void presentRegistrationDetails() {
        hideKeyboard();
        getIntentDispatcher().openRegistrationDetails();
    }

    @Override
    public void presentAccountDetails() {
        hideKeyboard();
        getIntentDispatcher().openAccountDetailsActivity();
    }

    @Override
    public void presentDialog(DialogPresenter presenter) {
        hideKeyboard();

        // Kept in dialogPresenter so subclasses can reach the dialog being shown.
        dialogPresenter = presenter;
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showDialog(this, this, presenter);
    }

    @Override
    public void presentCategoryList() {
        hideKeyboard();

        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // Forwards this activity's extras, which may be null, to the category list.
                getIntentDispatcher().openCategoryListActivityWithBundle(extras);
            } else {
                NavLog.e("Failed to present Category List");
            }
        } catch (Exception e) {
            // Any exception is reported to Crashlytics and the navigation log instead of crashing
            // the screen.
            Crashlytics.logException(e);
            NavLog.e("Failed to present Category List", e);
        }
    }

    @Override
    public void dismissDialog(DialogPresenter presenter) {
        dismissAfterDelay(0, presenter);
    }

    @Override
    public void dismissAfterDelay(double delay, final DialogPresenter presenter) {
        // The delay is in seconds, so 1.5 becomes 1500 ms. A delay of 0 still posts, so dismissal
        // runs after the current message. The cast truncates, so 0.0009 becomes 0.
        handler.postDelayed(() -> {
            onDismissDialog(presenter);
        }, (long) (delay * 1000));
    }

    protected void onDismissDialog(DialogPresenter presenter) {
        DialogManager dialogManager =  DialogManager.getInstance();
        dialogManager.dismissDialog(presenter);
        // The listener runs only after the manager has dismissed the dialog.
        if (listener != null) {
            listener.onDismissed();
        }
        // Cleared here as well as in the voucher dialog's dismissed callback, so dismissal by
        // either route allows the next voucher dialog.
        voucherDialogShown = false;
        hideKeyboard();
    }

    @Override
    public void stateChanged(final DialogPresenter presenter) {
        // Posted so the refresh runs after the caller's current work rather than inside it.
        handler.post(() -> {
            DialogManager dialogManager =  DialogManager.getInstance();
            dialogManager.updateCurrentDialog(presenter);
        });
    }

    public void showKeyboard() {
        InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // Logs an error if the input method manager is unavailable
        if (imm != null) {
            // SHOW_FORCED toggles the keyboard, so calling this while it is already shown can hide
            // it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            AppLog.e("Failed to get input method manager");
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // Also sets the window's soft input mode, so the keyboard stays hidden when the window
            // next gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            AppLog.e("Failed to get input method manager");
        }
    }

    @Override
    public void presentVoucherDialog(TextFieldDialogPresenter presenter) {

        // Returns without showing anything if a voucher dialog is already open or an error is
        // showing.
        if (voucherDialogShown || errorShown) {
            return;
        }

        voucherDialogShown = true;

        DialogManager dialogManager =  DialogManager.getInstance();
        dialogManager.showDialog(this, presenter, this, new DialogManager.DialogManagerListener() {
            @Override
            public void shown() {

            }

            @Override
            public void dismissed() {
                voucherDialogShown = false;
            }
        });
    }

    @Override
    public void presentSignInDialog() {
        TextFieldDialogPresenter dialogPresenter = getFacade().getSignInDialogPresenter();
        DialogManager dialogManager =  DialogManager.getInstance();
        dialogManager.showDialog(this, dialogPresenter, this, new DialogManager.DialogManagerListener() {
            @Override
            public void shown() {

            }

            @Override
            public void dismissed() {
                // The sign-in dialog has text fields, so the keyboard is hidden when it closes.
                ElreliaActivity.this.hideKeyboard();
            }
        });
    }

    @Override
    public void presentBasketDetails() {
        hideKeyboard();
        getIntentDispatcher().openBasketDetailsActivity();
    }

    @Override
    public void presentBasketBar() {
        // Set first so other activities also present the bar in onResume and onRestart, even when
        // this layout has no bar view.
        getFacade().setBasketBarPresented(true);

        BasketBarPresenter basketBarPresenter = ElreliaApplication.getAppFacade().getBasketBarPresenter();
        BasketBarView basketBarView = (BasketBarView) findViewById(R.id.basketBarView);
        if (basketBarView != null) {
            ViewGroup parent = (ViewGroup) basketBarView.getParent();
            LayoutTransition layoutTransition = parent.getLayoutTransition() == null
                            ? new LayoutTransition() : parent.getLayoutTransition();
            // Reuses the parent's transition or creates one, then disables DISAPPEARING so that
            // hiding the bar with GONE is not animated.
            layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
            parent.setLayoutTransition(layoutTransition);
            basketBarView.setPresenter(basketBarPresenter);

            // The entry animation plays until one run of it finishes; after that, the bar is
            // simply made visible.
            if (getFacade().isBasketBarAnimated()) {
                basketBarView.setVisibility(View.VISIBLE);
            } else {
                animateBasketBar();
            }
        }
    }

    public void hideBasketBar() {
        BasketBarView basketBarView = (BasketBarView) findViewById(R.id.basketBarView);
        if (basketBarView != null) {
            basketBarView.setVisibility(View.GONE);
        }
    }

    public void animateBasketBar() {
        BasketBarView basketBarView = (BasketBarView) findViewById(R.id.basketBarView);
        if (basketBarView != null) {
            basketBarView.animateBar(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a completed animation sets the flag. A cancelled run leaves it false,
                    // so the next presentation animates again.
                    getFacade().setBasketBarAnimated(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    @Override
    public void signInCompleted() {

    }

    @Override
    public void presentReferralDetails() {
        getIntentDispatcher().openShareActivity();
    }

    @Override
    public void presentDialog(ActivityDialogPresenter presenter) {
        hideKeyboard();

        dialogPresenter = presenter;
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showDialog(this, this, presenter);
    }

    @Override
    public void launchAppUpdateProcess() {
        // Opens this app's store listing by package name as a VIEW intent.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getIntentDispatcher().startIntent(intent);
    }

    @Override
    public void liveOrderStatusChanged(boolean isOrderLive) {

    }

    @Override
    public void presentCategory(Category category) {
        getIntentDispatcher().openCategoryListActivityWithCategory(category);
    }

    @Override
    public void presentOrderDetails(Order order) {
        // Logged at DEBUG through the container's LoggingService before the dispatcher opens the
        // details screen.
        final LoggingService logger = Container.obtain(LoggingService.class);
        logger.log("DEBUG", "ElreliaActivity#presentOrderDetails invoked on class: " + getClass()
                        .getSimpleName());
        logger.log("DEBUG", "ElreliaActivity#presentOrderDetails - putting " + order +
                                " into intent extras with key: extra.order");
        getIntentDispatcher().openOrderDetailsActivity(order);
    }

    @Override
    public void presentProductDetails(Displayable displayable) {
        getIntentDispatcher().openProductDetailsActivity(null, displayable);
    }

    /**
     * Implemented by subclasses that must react after any dialog closes, and registered with
     * setDialogDismissListener.
     */
    protected interface DialogDismissListener {

        void onDismissed();
    }
}
