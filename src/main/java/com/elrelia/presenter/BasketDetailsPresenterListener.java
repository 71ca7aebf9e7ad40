/*
 * Callbacks a basket view implements on top of the order-details ones, used by
 * BasketDetailsPresenter to scroll, open the order list, native payment or registration, and
 * refresh the footer.
 */
package com.elrelia.presenter;

import com.wellavan.service.NativePaymentDialogListener;
import com.elrelia.model.Order;

public interface BasketDetailsPresenterListener extends OrderDetailsPresenterListener
{
      void scrollToBottom();

      void replaceWithOrderList();

      void presentNativePaymentDialog( final Order order, final NativePaymentDialogListener nativePaymentDialogListener );

      void presentRegistrationDetails();

      void updateFooterButtons();
}
