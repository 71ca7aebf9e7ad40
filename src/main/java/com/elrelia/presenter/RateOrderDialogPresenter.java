/*
 * Runs the post-order rating dialog as a small state machine. setRating records a score of 0, 1 or
 * 2 and either selects the first action at once or switches to a comment state. sendRequest
 * submits the score and text through the order provider, and requestCompleted decides what
 * follows. Higher scores end with a thank-you. A score of 0 cycles through referral, like and
 * app-review prompts using a stored counter, skipping any prompt already recorded as done.
 * rateAction holds which prompt is showing, so the next actionSelected opens the matching screen
 * and stores its flag.
 */
package com.elrelia.presenter;

import com.wellavan.ioc.Inject;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.DialogPresenterListener;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.service.PersistentStorage;
import com.elrelia.model.Order;
import com.elrelia.provider.OrderDetailsProvider;

public class RateOrderDialogPresenter extends TextFieldDialogPresenter<Order> {

    public static final int RATE_ORDER_STYLE = 5;

    /**
     * Typed weak wrapper set in setListener and read in actionSelected to open the review or
     * referral screens.
     */
    protected WeakListener<RateOrderDialogPresenterListener> listener;

    public static final int FACEBOOK_LIKE_STYLE = 6;

    public static final int GOOGLE_WEB_REVIEW_STYLE = 7;

    private final OrderDetailsProvider provider;
    private final PersistentStorage storage;
    private final LocalisationProvider localiser;
    private final ConfigurationProvider configProvider;

    /**
     * Stays -1 until setRating runs. getIcon then uses its default string, and requestCompleted
     * takes the branch for scores not above 0.
     */
    private int rating = -1;

    private enum RateAction {
        SUBMIT_RATING,
        REVIEW_APP,
        FACEBOOK_LIKE,
        REFER_FRIENDS,
        GOOGLE_WEB_REVIEW
    }

    /**
     * Starts as SUBMIT_RATING, which actionSelected hands to the base class; requestCompleted
     * changes it once a follow-up prompt is shown.
     */
    private RateAction rateAction;

    @Inject
    RateOrderDialogPresenter(
            OrderDetailsProvider provider,
            PersistentStorage storage,
            LocalisationProvider localiser,
            ConfigurationProvider configProvider) {
        // Starts in RATE_ORDER_STYLE with the same icon string that getIcon returns before a score
        // is chosen.
        super(RATE_ORDER_STYLE, "<", localiser.localise("rodp_title"), null, null, localiser.localise("rodp_progress_title"),  localiser.localise("rodp_failure_title"), localiser.localise("rodp_placeholder"));
        this.provider = provider;
        this.storage = storage;
        this.localiser = localiser;
        this.configProvider = configProvider;
        rateAction = RateAction.SUBMIT_RATING;
    }

    @Override
    public void setListener(DialogPresenterListener listener) {
        super.setListener(listener);
        // The listener must implement RateOrderDialogPresenterListener, or this cast throws
        // ClassCastException. The base class keeps its own untyped reference.
        this.listener = new WeakListener<>((RateOrderDialogPresenterListener)listener);
    }

    public void setRating(int rating) {
        this.rating = rating;
        // Values outside 0 to 2 are stored but change no state.
        switch (rating) {
            case(0):
            {
                // A score of 0 skips the comment step and selects action 0 straight away.
                actionSelected(0);
                break;
            }

            case(1):
            {
                // Scores 1 and 2 move to state 4 with their own title and message and a submit
                // button, so a comment can be typed first.
                updateState(4, localiser.localise("rodp_rating_state_1_title"), localiser.localise("rodp_rating_state_1_message"), localiser.localise("dialog_action_submit"));
                break;
            }

            case(2):
            {
                updateState(4, localiser.localise("rodp_rating_state_2_title"), localiser.localise("rodp_rating_state_2_message"), localiser.localise("dialog_action_submit"));
                break;
            }
        }
    }

    public void reviewdOnGoogle() {
        // Records the review and closes at once.
        storage.setBoolPreference("order_rate_web_reviewed", true);
        dismiss();
    }

    public void likedOnFacebook() {
        // Records the like, so requestCompleted stops offering that prompt, then closes after a
        // delay of 2.
        storage.setBoolPreference("order_rate_liked", true);
        dismissAfterDelay(2);
    }

    public String getHappyFace() {
        return ("=");
    }

    public String getNormalFace() {
        return (">");
    }

    public String getSadFace() {
        return ("?");
    }

    @Override
    public String getIcon() {
        String icon;
        // Picks the face string by score; -1 and any value outside 0 to 2 fall to the default.
        switch (rating) {
            case 0:
                icon = getHappyFace();
                break;
            case 1:
                icon = getNormalFace();
                break;
            case 2:
                icon = getSadFace();
                break;
            default:
                icon = "<";
                break;
        }
        return icon;
    }

    @Override
    public void actionSelected(int index) {
        // In style 2 the action submits the score and switches to state 1, with a progress title
        // and a cancel button.
        if (getStyle() == 2) {
            sendRequest();
            updateState(1, localiser.localise("rodp_progress_title"), null, localiser.localise("dialog_cancel_button_label"));
        }
        else
        {
            switch (rateAction) {
                // Each follow-up opens its screen, closes the dialog and sets the flag that
                // requestCompleted checks, so the same prompt is not offered again.
                case REVIEW_APP:
                    listener.get().openAppReview();
                    dismiss();
                    storage.setBoolPreference("order_rate_reviewed", true);
                    break;
                case REFER_FRIENDS:
                    listener.get().presentReferralDetails();
                    dismiss();
                    storage.setBoolPreference("order_rate_referred", true);
                    break;
                // Other actions, including the starting SUBMIT_RATING and FACEBOOK_LIKE, go to the
                // base handling.
                default:
                    super.actionSelected(index);
                    break;
            }
        }
    }

    @Override
    protected void sendRequest() {
        // Sends the current score, which is -1 if setRating never ran, together with the typed
        // text; this presenter receives the completion.
        provider.rateOrder(rating, getText(), this);
    }

    @Override
    public void requestCompleted(Order order, Request request) {
        // For scores above 0, blank or whitespace-only text goes to the base completion. Otherwise
        // a thank-you worded for a score of 1 or for higher scores is shown, and the dialog closes
        // after a delay of 2.
        if (rating > 0) {
            if (getText().trim().isEmpty()) {
                super.requestCompleted(order, request);
            }
            else {
                updateState(
                        3,
                        rating == 1
                                ? localiser.localise("rodp_positive_rating_1_title", new Object[0])
                                : localiser.localise("rodp_positive_rating_others_title", new Object[0]),
                        rating == 1
                                ? localiser.localise("rodp_positive_rating_1_message")
                                : localiser.localise("rodp_positive_rating_others_message"),
                        null);
                dismissAfterDelay(2);
            }
        } else {
            // Cases fall through so that the next prompt not yet completed is offered
            switch (storage.getIntPreference("order_rate_count", 0) % 3) {
                case 2:
                    if (!storage.getBoolPreference("order_rate_referred", false)) {
                        // The message and button text format both referral amounts through the
                        // merchant, as a percentage or with a currency symbol, depending on the
                        // referral_as_percentage setting.
                        updateState(
                                3,
                                localiser.localise("rodp_fantastic_title"),
                                localiser.localise("rodp_tell_your_friends",
                                            "referral_amount",
                                            configProvider.getBooleanSetting("referral_as_percentage")
                                                    ? provider.getContent().getMerchant().formatAsPercentage(configProvider.getBigDecimalSetting("referral_amount"))
                                                    : provider.getContent().getMerchant().formatWithCurrencySymbol(configProvider.getBigDecimalSetting("referral_amount"), false),
                                            "receive_referral_amount",
                                            configProvider.getBooleanSetting("referral_as_percentage")
                                                    ? provider.getContent().getMerchant().formatAsPercentage(configProvider.getBigDecimalSetting("receive_referral_amount"))
                                                    : provider.getContent().getMerchant().formatWithCurrencySymbol(configProvider.getBigDecimalSetting("receive_referral_amount"), false)),
                                localiser.localise("share_referral",
                                            "receive_referral_amount",
                                            configProvider.getBooleanSetting("referral_as_percentage")
                                                    ? provider.getContent().getMerchant().formatAsPercentage(configProvider.getBigDecimalSetting("receive_referral_amount"))
                                                    : provider.getContent().getMerchant().formatWithCurrencySymbol(configProvider.getBigDecimalSetting("receive_referral_amount"), false)));
                        rateAction = RateAction.REFER_FRIENDS;
                        break;
                    }
                case 1:
                    if (!storage.getBoolPreference("order_rate_liked", false)) {
                        updateState(
                                FACEBOOK_LIKE_STYLE,
                                localiser.localise("rodp_fantastic_title"),
                                localiser.localise("rodp_fb_like_message"),
                                null);
                        rateAction = RateAction.FACEBOOK_LIKE;
                        break;
                    }
                case 0:
                    if (!storage.getBoolPreference("order_rate_reviewed", false)) {
                        updateState(
                                3,
                                localiser.localise("rodp_fantastic_title"),
                                localiser.localise("rodp_write_review"),
                                localiser.localise("dialog_ok_button_label"));
                        rateAction = RateAction.REVIEW_APP;
                        break;
                    }
                default:
                    super.requestCompleted(order, request);
                    break;
            }
            // The counter advances after every completion in this branch, whichever prompt was
            // shown, so the next rating starts one step further round the cycle.
            storage.setIntPreference("order_rate_count", storage.getIntPreference("order_rate_count", 0) + 1);
        }
    }
}
