/*
 * Basket fragment built on the order details fragment. It adds a place-order footer button whose
 * label, colours, elevation and click action follow the presenter's first footer button. The
 * logger and BasketDetailsPresenter are obtained in onCreate, and the button is found in
 * onViewCreated. In onResume the presenter is attached before the button is refreshed, and
 * validity changes and updateFooterButtons refresh it again. Other listener callbacks open other
 * screens, forward to the base class or log that they are unsupported.
 */
package com.elrelia.basket;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.View;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.service.LoggingService;
import com.wellavan.service.NativePaymentDialogListener;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.RecyclerContainer;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.account.registration.RegistrationPresenterActivity;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.intent.dispatch.IntentDispatcherImpl;
import com.elrelia.common.utils.AppLog;
import com.elrelia.model.Order;
import com.elrelia.orders.detail.OrderDetailsFragment;
import com.elrelia.presenter.BasketDetailsPresenter;
import com.elrelia.presenter.BasketDetailsPresenterListener;
import com.elrelia.presenter.OrderDetailsPresenter;

public class BasketDetailsFragment extends OrderDetailsFragment implements BasketDetailsPresenterListener {
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";

    private LoggingService logger;

    private AppCompatButton placeOrderButton;

    @Override
    public RecyclerDetailsAdapter getAdapter(OrderDetailsPresenter presenter) {
        // The adapter is created once and reused; CardBasketDetailsFragment overrides this to use
        // CardBasketAdapter instead.
        if (adapter == null) {
            adapter = new BasketAdapter(presenter, containerView);
        }

        return adapter;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = Container.obtain(LoggingService.class);
        // Set after the base onCreate has returned; the later casts to BasketDetailsPresenter rely
        // on this assignment.
        presenter = ElreliaApplication.getAppFacade().getBasketDetailsPresenter();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppLog.d("Showing " + "Fragment " + getClass().getSimpleName());

        placeOrderButton = (AppCompatButton) view.findViewById(R.id.placeOrderButton);

        // The layout may lack a place-order button, in which case every later refresh returns
        // early.
        if (placeOrderButton != null) {
            Container.obtain(HPTypeface.class).setMediumFontOn(placeOrderButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setPresenter(presenter);

        if (getActivity() instanceof ElreliaDetailsActivity) {
            ((ElreliaDetailsActivity) getActivity()).setTitle(getTitle());
        }

        updatePlaceOrderButton();
    }

    private void updatePlaceOrderButton() {
        // Refreshing while the activity is gone or finishing is logged as an exception and
        // skipped, so no resources are read through a detached fragment.
        if (getActivity() == null || getActivity().isFinishing()) {
            logger.logException(new IllegalStateException(String.format("%s: Attempted to updated place order button while Activity was finishing", getClass().getSimpleName())));
            return;
        }

        if (placeOrderButton == null) {
            return;
        }

        // Only the first footer button drives the single place-order button.
        BasketDetailsPresenter.FooterButtonItem buttonItem = ((BasketDetailsPresenter) presenter).getFooterButton(0);

        placeOrderButton.setText(buttonItem.getLabel());
        // White text is set first and kept for the three active states; only the default case
        // swaps in the disabled text colour.
        placeOrderButton.setTextColor(getResources().getColor(R.color.primary_white));

        int backgroundColor;
        Integer textColor = null;
        // Two dp are converted to pixels for the current screen, for example 4 px at a density of
        // 2.0.
        float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        switch (buttonItem.getColorState()) {
            case POSITIVE:
                backgroundColor = R.color.button_positive_color;
                break;

            case NEGATIVE:
                backgroundColor = R.color.button_negative_color;
                break;

            case INTERMEDIATE:
                backgroundColor = R.color.button_intermediate_color;
                break;

            // Any colour state other than POSITIVE, NEGATIVE or INTERMEDIATE renders as disabled,
            // with the disabled background and text colours and no elevation.
            default:
                backgroundColor = R.color.button_disabled_color;
                textColor = R.color.disabled_text;
                elevation = 0;
        }

        // View elevation is available only from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            placeOrderButton.setElevation(elevation);
        }

        if (textColor != null) {
            placeOrderButton.setTextColor(getResources().getColor(textColor));
        }

        placeOrderButton.getBackground().setColorFilter(getResources().getColor(backgroundColor), PorterDuff.Mode.SRC_ATOP);
        // The listener is replaced on every refresh, so a click always goes to the most recently
        // fetched footer item.
        placeOrderButton.setOnClickListener(v -> buttonItem.buttonSelected());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_basket_recycler;
    }

    @Override
    public void presentRegistrationDetails() {
        // Opens the registration screen without a PATH extra, so its Up navigation uses the
        // manifest parent.
        startActivity(RegistrationPresenterActivity.newInstance(getActivity()));

    }

    @Override
    public void scrollToBottom() {
        if (containerView != null) {
            ((RecyclerContainer)containerView).scrollToBottom();
        }
    }

    @Override
    public void validityChanged(boolean valid) {
        super.validityChanged(valid);

        updatePlaceOrderButton();
    }

    @Override
    public void presentHelpArticleList(Order order) {
        logger.logException(new UnsupportedOperationException(String.format("%s Unsupported operation: Present Help Article List", this.getClass().getSimpleName())));
    }

    @Override
    public void replaceWithOrderList() {
        ((ElreliaActivity) getActivity()).presentOrderList();
        ((BasketDetailsPresenter) presenter).replacedWithOrderList();
    }

    @Override
    public void presentNativePaymentDialog(Order order, NativePaymentDialogListener listener) {
        /* Ignore for Elrelia */
    }

    @Override
    public void presentDialog(ActivityDialogPresenter presenter) {
        super.presentDialog(presenter);
    }


    @Override
    public void presentProductAdd(Order order, int section, int row) {
        logger.log("DEBUG", "BasketDetailsFragment#presentProductAdd - starting Product Add, setting " + order + " on the bundle with key: extra.order");
        new IntentDispatcherImpl(getActivity()).openAddProductActivity(order);

    }
    @Override
    public void presentEmailScreen(String emailAddress, String subject, String message) {
        super.presentEmailScreen(emailAddress, subject, message);
    }

    @Override
    public void presentLiveChat(String accountId, String chatBrandId, String chatGroup) {
        super.presentLiveChat(accountId, chatBrandId, chatGroup);
    }

    @Override
    public void updateFooterButtons() {
        updatePlaceOrderButton();
    }
}
