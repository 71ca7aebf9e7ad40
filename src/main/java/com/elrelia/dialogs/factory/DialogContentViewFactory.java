/*
 * Picks the content view for a dialog from its presenter's class and numeric style, and maps
 * styles to accent colours. Anything not matched falls back to DefaultDialogContentViewFactory.
 * inflate only customises ActivityDialogPresenter instances. getColorForStyle gives red to style
 * 10 and green to styles 5, 6 and 7.
 */
package com.elrelia.dialogs.factory;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.wellavan.dialogs.content.DialogContentView;
import com.wellavan.dialogs.factory.DefaultDialogContentViewFactory;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.dialog.ActivityDialogPresenter;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.elrelia.R;
import com.elrelia.orders.dialog.content.AddressConfirmationDialogContentView;
import com.elrelia.orders.dialog.content.FacebookLikeDialogContentView;
import com.elrelia.orders.dialog.content.OrderConfirmationDialogContentView;
import com.elrelia.orders.dialog.content.RateOrderDialogContentView;
import com.elrelia.presenter.OrderConfirmationDialogPresenter;
import com.elrelia.presenter.RateOrderDialogPresenter;

/**
 * ElreLia DialogContentViewFactory
 */
public class DialogContentViewFactory extends DefaultDialogContentViewFactory
{

  @Inject
  public DialogContentViewFactory()
  {
    super();
  }

  @Override
  public DialogContentView inflate(LayoutInflater inflater, ViewGroup container, DialogPresenter presenter)
  {
    if (presenter instanceof ActivityDialogPresenter)
    {
      ActivityDialogPresenter activityPresenter = ((ActivityDialogPresenter) presenter);
      // Style 5 is shared by two presenter classes, so the class decides:
      // OrderConfirmationDialogPresenter gets the confirmation view and RateOrderDialogPresenter
      // the rating view. Style 7 matches any activity presenter whatever its class.
      if (activityPresenter.getStyle() == 5 && presenter instanceof OrderConfirmationDialogPresenter)
      {
        return OrderConfirmationDialogContentView.inflate(inflater, container);
      }
      else if (activityPresenter.getStyle() == 7)
      {
        return AddressConfirmationDialogContentView.inflate(inflater, container);
      }
      else if (activityPresenter.getStyle() == 5 && presenter instanceof RateOrderDialogPresenter)
      {
        return RateOrderDialogContentView.inflate(inflater, container);
      }
      else if (activityPresenter.getStyle() == 6 && presenter instanceof RateOrderDialogPresenter)
      {
        // Inflates the layout without attaching it to the container and casts the root, so that
        // layout's root must be a FacebookLikeDialogContentView or this throws ClassCastException.
        return (FacebookLikeDialogContentView) inflater.inflate(R.layout.dialog_facebook_like_content, container, false);
      }
    }
    // Reached for non-activity presenters and for any unmatched style and class pair, e.g. style 6
    // with an OrderConfirmationDialogPresenter.
    return super.inflate(inflater, container, presenter);
  }

  @Override
  public int getColorForStyle(int style, Resources resources)
  {
    switch (style)
    {
      case 10:
        return resources.getColor(R.color.primary_red);
      case 5:
      case 7:
      case 6:
        return resources.getColor(R.color.primary_green);
    }
    // Styles other than 5, 6, 7 and 10 take the parent's colour.
    return super.getColorForStyle(style, resources);
  }

}
