/*
 * Presents the shopping basket as an order-details screen and drives checkout from it. The footer
 * buttons are rebuilt from the device's payment support and the signed-in account at construction,
 * on every account provider update, and on authentication or sign-out events. The card button
 * leads either to registration and then a confirmation dialog, or straight to that dialog for an
 * existing account. The native-pay button opens the platform payment sheet, whose result is sent
 * as an account request and then an order commit. Both routes end in orderPlaced, which shows a
 * success dialog, cancels scheduled notifications, updates the calendar and records analytics.
 */
package com.elrelia.presenter;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.wellavan.event.SignOutEvent;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.Item;
import com.wellavan.presenter.WeakListener;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.ActivityDialogPresenterListener;
import com.wellavan.presenter.dialog.Alert;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.item.ButtonItem;
import com.wellavan.presenter.item.SimpleValueItem;
import com.wellavan.presenter.item.StaticItem;
import com.wellavan.provider.ConfigurationProvider;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.provider.ProviderListener;
import com.wellavan.provider.Providerable;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestFactory;
import com.wellavan.service.AnalyticsService;
import com.wellavan.service.CalendarServiceCallback;
import com.wellavan.service.DeviceInformation;
import com.wellavan.service.GeocodingService;
import com.wellavan.service.LoggingService;
import com.wellavan.service.NativePaymentDialogListener;
import com.wellavan.service.PersistentStorage;
import com.wellavan.service.RunLoopScheduler;
import com.wellavan.service.ScheduleNotificationService;
import com.elrelia.event.AuthenticationEvent;
import com.elrelia.event.OrderChangeEvent;
import com.elrelia.event.RegistrationCompleteEvent;
import com.elrelia.model.Account;
import com.elrelia.model.Order;
import com.elrelia.model.OrderItem;
import com.elrelia.provider.AccountDetailsProvider;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.provider.OrderDetailsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class BasketDetailsPresenter extends OrderDetailsPresenter
{
      /**
       * Basket source shared with the superclass; this class also uses it to record the native-pay
       * choice, to clear the basket and to update the calendar.
       */
      protected final BasketDetailsProvider provider;
      protected final PersistentStorage      storage;
      protected final EventBus                 eventBus;

      /**
       * Type tags given to footer buttons; setCurrentFooterButton checks a button's type against
       * NATIVE_PAY_BUTTON.
       */
      public static final String NATIVE_PAY_BUTTON = "NATIVE_PAY_BUTTON";
      public static final String PLACE_ORDER_BUTTON = "PLACE_ORDER_BUTTON";

      /**
       * Starts empty and is replaced in setListener; every view callback in this class goes
       * through listener.get().
       */
      protected WeakListener<BasketDetailsPresenterListener> listener = new WeakListener<>();
      /**
       * Replaced as a whole by updateFooterButtons and holds one or two buttons, so indexes passed
       * to the footer getters must be below getFooterButtonCount().
       */
      private FooterButtonItem[] footerButtons;
      /**
       * Set by updateFooterButtons: true only on an Android Pay device when the account is not an
       * existing one.
       */
      private boolean footerTextVisible;

      /**
       * Builds the footer once straight away, then registers on the account provider so that each
       * account content update rebuilds it; the other provider callbacks are left empty.
       */
      @Inject
      BasketDetailsPresenter( BasketDetailsProvider provider, AccountDetailsProvider accountProvider,
                              PersistentStorage storage, GeocodingService geocodingService, RequestFactory requestFactory,
                              RunLoopScheduler runLoopScheduler, AnalyticsService analyticsService, EventBus eventBus,
                              LocalisationProvider localisationProvider, ConfigurationProvider configurationProvider )
      {
         super( localisationProvider.localise( "bdp_title" ), provider, geocodingService, eventBus, requestFactory,
                  runLoopScheduler, analyticsService, storage, configurationProvider );
         this.provider = provider;
         this.storage = storage;
         this.eventBus = eventBus;
         updateFooterButtons();
         accountProvider.addListener( new ProviderListener<Account>()
         {
            @Override
            public void loadStarted( Providerable provider )
            {
            }

            @Override
            public void loadFailed( Throwable exception, boolean willRetry, Providerable provider )
            {
            }

            @Override
            public void contentUpdated( Account content, Providerable provider )
            {
               // Unbinds the concrete presenter class from the Container before the footer is
               // rebuilt, the same two steps the authentication handlers take.
               Container.unbind( BasketDetailsPresenter.this.getClass() );
               updateFooterButtons();
            }

            @Override
            public void loadCompleted( Providerable provider )
            {
            }
         } );
      }

      /**
       * The listener must be a BasketDetailsPresenterListener or the cast throws. The view is
       * scrolled to the bottom only when no item is invalid or the first invalid one is a
       * SimpleValueItem, and then a "Basket Open" analytics event is sent.
       */
      @Override
      public void setListener( OrderDetailsPresenterListener listener )
      {
         super.setListener( listener );
         this.listener = new WeakListener<>( (BasketDetailsPresenterListener) listener );
         // Called only for its effect; its result is discarded before firstInvalidItem is read.
         getSectionCount();
         Item firstInvalidItem = firstInvalidItem();
         if ( firstInvalidItem == null || firstInvalidItem instanceof SimpleValueItem )
         {
            //only auto-scroll when no invalid item (other than a simple value item) needs attention
            this.listener.get().scrollToBottom();
         }
         if ( listener != null )
         {
            // A failure while collecting basket data is logged and swallowed, so analytics can
            // never stop the screen from opening.
            try
            {
               final Map<String, Object> tags = new HashMap<>();
               final Order basket = getContent();
               // One name per order line, duplicates kept: a basket with lines for Milk, Bread and
               // Milk tags [Milk, Bread, Milk].
               List<String> productNames = new ArrayList<>();
               for ( OrderItem orderItem : basket.getItems() )
               {
                  productNames.add( orderItem.getProduct().getName() );
               }
               tags.put( "Basket Total", basket.getTotalPrice() );
               tags.put( "Basket Subtotal", basket.getSubtotalPrice() );
               tags.put( "Products in Basket", productNames );
               tags.put( "Number of Items", basket.getTotalItemQuantity() );
               Container.obtain( AnalyticsService.class ).tagEvent( "Basket Open", tags );
            }
            catch ( final Exception exception )
            {
               Container.obtain( LoggingService.class ).logException( exception );
            }
         }
      }

      public String getAlternativePaymentButtonText()
      {
         return localise( "bdp_alternative_payment_method_button" );
      }

      public boolean isFooterTextVisible()
      {
         return footerTextVisible;
      }

      public int getFooterButtonCount()
      {
         return footerButtons.length;
      }

      public FooterButtonItem getFooterButton( int index )
      {
         return footerButtons[index];
      }

      /**
       * Tells the provider whether the chosen footer button is the native-pay one; any other
       * button type clears the flag.
       */
      public void setCurrentFooterButton( int index )
      {
         provider.setApplePaySelected( footerButtons[index].getType() == NATIVE_PAY_BUTTON );
      }

      /**
       * Empties the basket provider when the view swaps this screen for the order list.
       */
      public void replacedWithOrderList()
      {
         provider.clear();
      }

      @Override
      protected void setContent( Order content )
      {
         super.setContent( content );
      }

      /**
       * The basket shows only the standard section of the order layout.
       */
      @Override
      protected void build( Order order, Builder builder )
      {
         buildStandardSection( order, builder );
      }

      /**
       * Left empty so order change events do nothing on this screen.
       */
      @Override
      void orderUpdated( final OrderChangeEvent event )
      {
      }

      /**
       * Also called directly by placeOrderWithCard with a dismiss-complete event. The confirmation
       * dialog it builds routes back into this presenter: sending commits the current changes, the
       * order is read from and written to this presenter's content, and completion runs
       * orderPlaced.
       */
      @Subscribe
      void registrationCompleted( final RegistrationCompleteEvent event )
      {
         if ( event.isDismissComplete() )
         {
            listener.get().presentConfirmationDialog( new OrderConfirmationDialogPresenter( localise( "bdp_place_order_button" ),
                                                                                            localise( "bdp_order_confirmation_dialog_progress_title" ),
                                                                                            localise( "bdp_order_confirmation_dialog_failure_title" ), storage, provider,
                                                                                            Container.obtain( LocalisationProvider.class ) )
            {
               @Override
               protected void sendConfirmationRequest()
               {
                  BasketDetailsPresenter.this.commitChanges( this );
               }

               @Override
               protected void setOrder( Order order )
               {
                  BasketDetailsPresenter.this.setContent( order );
               }

               @Override
               public Order getOrder()
               {
                  return BasketDetailsPresenter.this.getContent();
               }

               @Override
               protected void requestDidComplete( final Order order )
               {
                  BasketDetailsPresenter.this.orderPlaced( order );
               }
            } );
         }
      }

      /**
       * Signing in and signing out both rebuild the footer, since button choice depends on the
       * account.
       */
      @Subscribe
      void authenticationChanged( final AuthenticationEvent event )
      {
         Container.unbind( getClass() );
         updateFooterButtons();
      }

      @Subscribe
      void authenticationChanged( final SignOutEvent event )
      {
         Container.unbind( getClass() );
         updateFooterButtons();
      }

      /**
       * Picks the footer buttons. Without Android Pay, and without Apple Pay on an account whose
       * payment method is APPLE_PAY, there is one "place order" button. Otherwise a new account
       * gets [native pay, pay with card]. An existing account whose method the device doesn't
       * support gets [card, native pay], as do MANUAL_ENTRY and AMAZON_PAY. BUSINESS_ACCOUNT gets
       * only "place order", and any other supported method gets only native pay.
       */
      void updateFooterButtons()
      {
         DeviceInformation information = Container.obtain( DeviceInformation.class );
         AccountDetailsProvider accountDetailsProvider = Container.obtain( AccountDetailsProvider.class );
         footerTextVisible = information.supportsAndroidPay() && !accountDetailsProvider.getContent().isExisting();
         // Apple Pay support counts only when the account already uses Apple Pay, while Android
         // Pay support alone is enough to enter this branch.
         if ( ( information.supportsApplePay() && accountDetailsProvider.getContent().getPaymentMethod() == Account.PaymentMethod.APPLE_PAY )
                     || information.supportsAndroidPay() )
         {
            if ( !accountDetailsProvider.getContent().isExisting() )
            {
               footerButtons = new FooterButtonItem[]{paymentButton(), placeOrderButton( localise( "bdp_pay_with_card" ) )};
            }
            else if ( !Account.isSupportedOnCurrentDevice( accountDetailsProvider.getContent().getPaymentMethod() ) )
            {
               // The card button shows the stored card suffix when there is one, for example a
               // suffix of 4242 is passed as the "suffix" argument of bdp_pay_card_ending; with no
               // suffix it falls back to bdp_pay_with_card.
               footerButtons = new FooterButtonItem[]{
                        placeOrderButton( accountDetailsProvider.getContent().getCardNumberSuffix() == null
                                                  ? localise( "bdp_pay_with_card" )
                                                  : localise( "bdp_pay_card_ending",
                                                              "suffix", accountDetailsProvider.getContent().getCardNumberSuffix() ) ),
                        paymentButton()
               };
            }
            else
            {
               switch ( accountDetailsProvider.getContent().getPaymentMethod() )
               {
                  case MANUAL_ENTRY:
                  case AMAZON_PAY:
                     footerButtons = new FooterButtonItem[]{
                              placeOrderButton( accountDetailsProvider.getContent().getCardNumberSuffix() == null
                                                        ? localise( "bdp_pay_with_card" )
                                                        : localise( "bdp_pay_card_ending",
                                                                    "suffix", accountDetailsProvider.getContent().getCardNumberSuffix() ) ),
                              paymentButton()
                     };
                     break;
                  case BUSINESS_ACCOUNT:
                     footerButtons = new FooterButtonItem[]{placeOrderButton( localise( "bdp_place_order_button" ) )};
                     break;
                  default:
                     footerButtons = new FooterButtonItem[]{paymentButton()};
                     break;
               }
            }
         }
         else
         {
            footerButtons = new FooterButtonItem[]{placeOrderButton( localise( "bdp_place_order_button" ) )};
         }
         // The view is told only after the array has been replaced, so it reads the new buttons.
         listener.get().updateFooterButtons();
      }

      /**
       * Runs once a committed order comes back, from either the card confirmation dialog or the
       * native-pay dialog.
       */
      private void orderPlaced( final Order order )
      {
         // Analytics errors are logged and swallowed here and below, so they never block the
         // success dialog or the cleanup.
         try
         {
            final Map<String, Object> tags = new HashMap<>();
            tags.put( "Had error", "No" );

            analytics.tagEvent( "Order Button Pressed", tags );
         }
         catch ( final Exception exception )
         {
            Container.obtain( LoggingService.class ).logException( exception );
         }

         // The success dialog cannot be dismissed; its single Ok action is the only way out, and
         // it closes the dialog and replaces the basket with the order list.
         listener.get().presentSuccessDialog( new DialogPresenter( localise( "bdp_thanks_for_your_order" ), localise( "bdp_extra_items_msg" ),
                                                                   Lists.newArrayList( "Ok" ) )
         {
            @Override
            public void actionSelected( int actionIndex )
            {
               dismiss();
               BasketDetailsPresenter.this.listener.get().replaceWithOrderList();
            }

            @Override
            public boolean isDismissible()
            {
               return false;
            }
         } );

         ScheduleNotificationService scheduleNotificationService = Container.obtain( ScheduleNotificationService.class );

         // With the order placed, the pending voucher and basket reminders are cancelled.
         scheduleNotificationService.cancelScheduledNotification( "VOUCHER" );
         scheduleNotificationService.cancelScheduledNotification( "BASKET" );

         // Only a failure that carries a throwable shows an alert, using that throwable's message;
         // success needs no action.
         provider.updateCalendarIfRequired( order, false, new CalendarServiceCallback()
         {
            @Override
            public void operationFailed( Throwable throwable, boolean isReachabilityFailure )
            {
               if ( throwable != null )
               {
                  listener.get().presentAlert( new Alert( "calendar_error", throwable.getMessage() ) );
               }
            }

            @Override
            public void operationComplete( String pendingTokenId )
            {
            }
         } );

         try
         {
            final Map<String, Object> tags = new HashMap<>();
            // Read from the account provider at this moment, so it reflects any account update
            // made during native payment.
            Account account = Container.obtain( AccountDetailsProvider.class ).getContent();

            tags.put( "Order Value", order.getMerchant().formatWithCurrencySymbol( order.getTotalPrice(), true ) );
            tags.put( "Number of Items", order.getTotalItemQuantity() );
            // An order without a voucher is tagged with an empty string rather than null.
            tags.put( "Voucher", order.getVoucher() != null ? order.getVoucher().getText() : "" );
            tags.put( "Postcode", order.getAddress().getPostcode() );
            // Enum name made readable: ANDROID_PAY becomes "android pay".
            tags.put( "Payment Method", account.getPaymentMethod().toString().replace( '_', ' ' ).toLowerCase() );
            // Days from today to the collection date, negative if that date has passed: collection
            // tomorrow gives 1. Delivery below is counted the same way.
            tags.put( "Days to Collection Day", Days.daysBetween( LocalDate.now(), order.getCollectionDate() ).getDays() );
            tags.put( "Days to Delivery Day", Days.daysBetween( LocalDate.now(), order.getDeliveryDate() ).getDays() );

            Container.obtain( AnalyticsService.class ).tagEvent( "Order Placed", tags );
         }
         catch ( final Exception exception )
         {
            Container.obtain( LoggingService.class ).logException( exception );
         }
      }

      /**
       * Native-pay button with an empty title. Its action depends on the basket total at the
       * moment it is tapped, not when the button was built.
       */
      private FooterButtonItem paymentButton()
      {
         return new FooterButtonItem( "pay_button", "", NATIVE_PAY_BUTTON,
                                      ButtonItem.ButtonColorState.POSITIVE, new StaticItem.SelectListener()
         {
            @Override
            public void onSelect( int index, int section )
            {
               // A total of 0 or less never opens the payment sheet and goes through the card path
               // instead; only a strictly positive total such as 0.01 reaches native payment.
               if ( getContent().getTotalPrice().compareTo( BigDecimal.ZERO ) <= 0 )
               {
                  placeOrderWithCard();
               }
               else
               {
                  listener.get().presentNativePaymentDialog( getContent(), new NativePaymentDialogListener()
                  {
                     @Override
                     public void paymentCompleted( String firstName, String surname, String mobile, String email, String paymentToken,
                                                   String cardNumberSuffix, ActivityDialogPresenterListener dialogListener )
                     {
                        final AccountDetailsProvider accountDetailsProvider = Container.obtain( AccountDetailsProvider.class );
                        Account account = accountDetailsProvider.getContent();
                        // Copies the stored account but replaces the name, mobile, email, payment
                        // token and card suffix with the payment sheet's values. The payment
                        // method is Apple Pay when the device supports it and Android Pay
                        // otherwise.
                        final Account newAccount = new Account( account.getId(), firstName, surname, mobile, email, account.getDateOfBirth(),
                                                                account.isMale(), paymentToken, cardNumberSuffix,
                                                                Account.isSupportedOnCurrentDevice( Account.PaymentMethod.APPLE_PAY ) ?
                                                                         Account.PaymentMethod.APPLE_PAY :
                                                                         Account.PaymentMethod.ANDROID_PAY,
                                                                account.isOptIn(), account.isTermsAccepted(), account.isSecondaryTermsAccepted(),
                                                                account.getReferralCode(), account.getReferralLink(), account.getModified(),
                                                                account.getPassword(), account.getPrepaidQuantityMap(), null );
                        final ActivityDialogPresenter activityDialogPresenter = new RegistrationDetailsPresenter.RegistrationDialogPresenter(
                                 newAccount,
                                 localise( "bdp_order_confirmation_dialog_progress_title" ),
                                 localise( "bdp_order_confirmation_dialog_failure_title" )
                        )
                        {
                           @Override
                           protected void sendRequest()
                           {
                              // When the existing account already matches the payment-sheet
                              // details, registration is skipped: the payment token is attached to
                              // the basket order and the order is committed through this dialog.
                              // Otherwise the account request is sent first and the presenter
                              // class is unbound from the Container. The card suffix is compared
                              // with Objects.equal, so two null suffixes match.
                              Account account = accountDetailsProvider.getContent();
                              if ( account.isExisting() && account.getFirstName().equals( newAccount.getFirstName() )
                                        && account.getLastName().equals( newAccount.getLastName() )
                                        && account.getMobile().equals( newAccount.getMobile() )
                                        && account.getEmail().equals( newAccount.getEmail() )
                                        && account.getPaymentMethod().equals( newAccount.getPaymentMethod() )
                                        && Objects.equal( account.getCardNumberSuffix(), newAccount.getCardNumberSuffix() ) )
                              {
                                 BasketDetailsPresenter.this.setContent( Order.fromOrderWithStripeToken( BasketDetailsPresenter.this.getContent(), paymentToken ) );
                                 BasketDetailsPresenter.this.commitChanges( this );
                              }
                              else
                              {
                                 super.sendRequest();
                                 Container.unbind( BasketDetailsPresenter.class );
                              }
                           }

                           // An Order response goes to the superclass handling. Any other response
                           // is the finished account request: a new account is first marked as
                           // registered, and then the order is committed, so one dialog runs two
                           // requests in a row.
                           @Override
                           protected void responseReceived( Object response )
                           {
                              if ( response instanceof Order )
                              {
                                 super.responseReceived( response );
                              }
                              else
                              {
                                 if ( !newAccount.isExisting() )
                                 {
                                    this.registrationComplete();
                                 }
                                 BasketDetailsPresenter.this.commitChanges( this );
                              }
                           }

                           // Only the order response finishes checkout; the account response has
                           // already started the commit in responseReceived.
                           @Override
                           protected void requestDidComplete( Object response )
                           {
                              if ( response instanceof Order )
                              {
                                 BasketDetailsPresenter.this.orderPlaced( ( Order ) response );
                              }
                           }

                           // Retries are ignored, and only the final failure changes the dialog.
                           // Email and mobile clashes set their flags and offer a continue label;
                           // invalid time and invalid products show the error; anything else is
                           // handled by the shared dialog failure path.
                           @Override
                           public void requestFailed( RequestException exception, boolean retrying, Request request )
                           {
                              if ( !retrying )
                              {
                                 LocalisationProvider localisationProvider = Container.obtain( LocalisationProvider.class );
                                 if ( exception.getBoolValue( "emailTaken" ) )
                                 {
                                    emailTaken = true;
                                    updateState( 2, localisationProvider.localise( "regdp_email_account_exists_title" ),
                                                 localisationProvider.localise( "regdp_account_exists_message" ),
                                                 localisationProvider.localise( "continue_button_label" ) );
                                 }
                                 else if ( exception.getBoolValue( "mobileTaken" ) )
                                 {
                                    mobileTaken = true;
                                    updateState( 2, localisationProvider.localise( "regdp_mobile_account_exists_title" ),
                                                 localisationProvider.localise( "regdp_account_exists_message" ),
                                                 localisationProvider.localise( "continue_button_label" ) );
                                 }
                                 else if ( exception.getBoolValue( "invalidTime" ) )
                                 {
                                    updateState( 2, failureTitle, exception.getMessage(), null );
                                    dismissAfterDelay( 4.0 );
                                    this.request = null;
                                 }
                                 else if ( exception.getBoolValue( "invalidProducts" ) )
                                 {
                                    // An invalidProducts failure is treated as an
                                    // InvalidProductsException, and the order it carries replaces
                                    // the basket so the view shows the server's corrected
                                    // contents.
                                    OrderDetailsProvider.InvalidProductsException invalidProductsException = ( OrderDetailsProvider.InvalidProductsException ) exception;
                                    BasketDetailsPresenter.this.setContent( invalidProductsException.getOrder() );
                                    updateStateWithAction( 2, failureTitle, exception.getMessage(),
                                                           new DialogPresenter.Action( "Ok", true, 0xffff4a55 ) );
                                    this.request = null;
                                 }
                                 else
                                 {
                                    super.dialogRequestFailed( failureTitle, exception, retrying );
                                 }
                              }
                           }
                        };
                        // When the payment sheet supplies its own dialog listener, the activity
                        // dialog reports to it instead of being presented as a new dialog.
                        if ( dialogListener == null )
                        {
                           listener.get().presentDialog( activityDialogPresenter );
                        }
                        else
                        {
                           activityDialogPresenter.setListener( dialogListener );
                        }
                     }

                     @Override
                     public void paymentFailed( String message )
                     {
                        // Shows the payment service's message, with the title key passed as it
                        // stands.
                        listener.get().presentAlert( new Alert( "bdp_order_confirmation_dialog_failure_title", message ) );
                     }
                  } );
               }
            }
         } );
      }

      /**
       * Card checkout. A new account has to register first, and its RegistrationCompleteEvent then
       * opens the confirmation dialog. An existing account goes straight to the dialog through a
       * synthetic dismiss-complete event.
       */
      public void placeOrderWithCard()
      {
         AccountDetailsProvider accountDetailsProvider = Container.obtain( AccountDetailsProvider.class );
         if ( !accountDetailsProvider.getContent().isExisting() )
         {
            // Unsubscribing first leaves one subscription for this event class, so pressing the
            // button again does not register the handler twice.
            eventBus.unsubscribe( RegistrationCompleteEvent.class );
            eventBus.subscribe( this, RegistrationCompleteEvent.class );
            listener.get().presentRegistrationDetails();
         }
         else
         {
            registrationCompleted( new RegistrationCompleteEvent( true ) );
         }
      }

      private FooterButtonItem placeOrderButton( String title )
      {
         return new FooterButtonItem( "place_order_button", title, PLACE_ORDER_BUTTON,
                                      ButtonItem.ButtonColorState.POSITIVE, new StaticItem.SelectListener()
         {
            @Override
            public void onSelect( int index, int section )
            {
               placeOrderWithCard();
            }
         } );
      }

      public String getFooterText()
      {
         return localise( "footer_create_account" );
      }

      /**
       * Footer button that reads its order from the enclosing presenter. buttonSelected lets the
       * view fire the same onSelect path that a list selection would.
       */
      public class FooterButtonItem extends CommitButtonItem
      {
         public FooterButtonItem( String identifier, String title, String type, ButtonItem.ButtonColorState colorState,
                                  StaticItem.SelectListener selectListener )
         {
            // The fourth constructor argument of CommitButtonItem is always null for footer
            // buttons.
            super( identifier, title, type, null, colorState, selectListener );
         }

         @Override
         protected boolean isEnabled( Order content )
         {
            return super.isEnabled( content );
         }

         @Override
         protected Order getContent()
         {
            return BasketDetailsPresenter.this.getContent();
         }

         public void buttonSelected()
         {
            onSelect();
         }
      }
}
