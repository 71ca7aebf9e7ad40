/*
 * Turns card details into a card token with CheckoutKit in its LIVE environment, working on an
 * AsyncTask. tokenize checks the required fields, tells the listener it has started and copies the
 * values into a holder. It then cancels any earlier task and starts a ConnectionTask bound to this
 * call's listener. The task calls createCardToken off the main thread and records any exception.
 * onPostExecute then reports either failed or completed to that listener. The task and listener
 * fields are only changed inside synchronized(this).
 */
package com.elrelia.services;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.checkout.CheckoutKit;
import com.checkout.exceptions.CardException;
import com.checkout.exceptions.CheckoutException;
import com.checkout.httpconnector.Response;
import com.checkout.models.Card;
import com.checkout.models.CardTokenResponse;
import com.checkout.models.CustDetails;
import com.wellavan.ioc.Inject;
import com.wellavan.service.CreditCardService;
import com.wellavan.service.CreditCardServiceListener;
import com.wellavan.service.LoggingService;

import java.io.IOException;

public class CheckoutCreditCardService implements CreditCardService {
    @Nullable
    private CreditCardServiceListener listener;

    private AsyncTask<CardValueHolder, Void, Response<CardTokenResponse>> task;
    private Context context;
    private LoggingService loggingService;
    private CheckoutKit checkoutKit;

    @Inject
    public CheckoutCreditCardService(Context context, String publishableKey, LoggingService loggingService) {
        this.context = context;
        this.loggingService = loggingService;
        try {
            // If CheckoutKit cannot be created, the error is logged and construction fails with a
            // RuntimeException.
            checkoutKit = CheckoutKit.getInstance(publishableKey, CheckoutKit.Environment.LIVE, false);
        } catch (Exception e) {
            loggingService.log("FATAL", "CheckoutKit throw and exception");
            loggingService.logException(e);
            throw new RuntimeException("CheckoutKit throw an exception", e);
        }
    }

    @Override
    public void tokenize(String nameOnCard, String cardNumber, int expiryMonth, int expiryYear, String securityCode,
                         String postalCode, CreditCardServiceListener listener) {
        synchronized (this) {
            // Invalid input returns silently: the listener is not stored and started is not
            // called. Name on card and postal code are not checked.
            if (TextUtils.isEmpty(cardNumber) || expiryMonth == 0 || expiryYear == 0 || TextUtils.isEmpty(securityCode)) {
                return;
            }
            this.listener = listener;
            this.listener.started();

            CardValueHolder holder = new CardValueHolder();
            holder.cardName = nameOnCard;
            holder.cardNumber = cardNumber;
            // Month and year are passed as decimal strings, so a month of 3 becomes "3", not "03".
            holder.expiryMonth = String.valueOf(expiryMonth);
            holder.expiryYr = String.valueOf(expiryYear);
            holder.cvc = securityCode;
            holder.postcode = postalCode;

            // An earlier task is cancelled with interrupt. AsyncTask then skips its onPostExecute,
            // so the earlier listener receives neither failed nor completed.
            if (task != null) {
                cancel();
            }

            // Each task keeps its own listener, so a later tokenize replacing this.listener does
            // not redirect a task that is already running.
            task = new ConnectionTask(this.listener, checkoutKit, loggingService).execute(holder);
        }
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // Cancelling only stops the task and does not notify the listener.
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    private static class ConnectionTask extends AsyncTask<CardValueHolder, Void, Response<CardTokenResponse>> {

        private static final String PLACEHOLDER_EXCEPTION = "%s when trying to processing via Checkout";

        @NonNull
        private final CreditCardServiceListener listener;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these steps in that
         * order.
         */
        @Nullable
        private Exception lastException;
        @NonNull
        private final CheckoutKit checkoutKit;
        @NonNull
        private final LoggingService loggingService;

        ConnectionTask(@NonNull CreditCardServiceListener listener,
                       @NonNull CheckoutKit checkoutKit,
                       @NonNull LoggingService loggingService) {
            this.listener = listener;
            this.checkoutKit = checkoutKit;
            this.loggingService = loggingService;
        }


        @Override
        protected Response<CardTokenResponse> doInBackground(CardValueHolder... cardValueHolders) {
            // An empty argument list is reported to the listener as a failure through
            // lastException.
            if (cardValueHolders.length == 0) {
                lastException = new IllegalArgumentException("Card values not valid");
                return null;
            }

            CardValueHolder holder = cardValueHolders[0];

            try {
                // Postcode is the only customer detail sent with the card.
                CustDetails custDetails = new CustDetails(null, null, holder.postcode, null, null, null, null, null);
                Card card = new Card(holder.cardNumber, holder.cardName, holder.expiryMonth, holder.expiryYr, holder.cvc, custDetails);
                return checkoutKit.createCardToken(card);
            } catch (CardException ex) {
                loggingService.log("ERROR", String.format(PLACEHOLDER_EXCEPTION, "CardException"));
                lastException = ex;
                return null;
            } catch (CheckoutException ex) {
                loggingService.log("ERROR", String.format(PLACEHOLDER_EXCEPTION, "CheckoutException"));
                lastException = ex;
                return null;
            } catch (IOException ex) {
                loggingService.log("ERROR", String.format(PLACEHOLDER_EXCEPTION, "IOException"));
                lastException = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(@Nullable Response<CardTokenResponse> cardTokenResponseResponse) {
            super.onPostExecute(cardTokenResponseResponse);
            // Checks run in order: a recorded exception, then a null response, then the response's
            // error flag, then a missing model. Only a response that passes all four reaches
            // completed.
            if (lastException != null) {
                listener.failed("Problem with Checkout. " + lastException.getLocalizedMessage());
            } else {
                if (cardTokenResponseResponse == null) {
                    listener.failed("Problem with Checkout.");
                } else {
                    if (cardTokenResponseResponse.hasError) {
                        listener.failed(cardTokenResponseResponse.error.message);
                    } else {
                        // a missing model is reported as a neutral error: "problem with Checkout"
                        if (cardTokenResponseResponse.model != null) {
                            // Completed receives the token and the card's last four digits as
                            // returned in the response model.
                            listener.completed(cardTokenResponseResponse.model.getCardToken(),
                                    cardTokenResponseResponse.model.getCard().getLast4());
                        } else {
                            listener.failed("Problem with Checkout.");
                        }
                    }
                }
            }
        }
    }

    private class CardValueHolder {
        private String cardName;
        private String cardNumber;
        private String expiryMonth;
        private String expiryYr;
        private String cvc;
        private String postcode;
    }
}
