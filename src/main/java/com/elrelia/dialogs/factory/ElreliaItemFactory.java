/*
 * Maps a list item's integer view type to the layout that renders it, adding the app's own cell
 * views on top of DefaultItemFactory. Callers pass the String.hashCode of a type name. inflateItem
 * compares it with the hashes of known names in a fixed if/else order and hands unmatched types to
 * the parent factory. The log helper reports each choice as a toast and a logcat line, but only
 * when the compile-time debug flag is on.
 */
package com.elrelia.dialogs.factory;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.presenter.item.DefaultItemFactory;
import com.wellavan.presenter.item.SingleCellStaticItemLayout;
import com.elrelia.common.fields.AddressFieldLayout;
import com.elrelia.common.fields.CreditCardFieldLayout;
import com.elrelia.common.fields.DateFieldLayout;
import com.elrelia.common.fields.ImageItemLayout;
import com.elrelia.common.fields.InstantOrderFieldLayout;
import com.elrelia.common.fields.KeyValueFieldLayout;
import com.elrelia.common.fields.ElreliaButtonItemLayout;
import com.elrelia.common.fields.ElreliaSingleCellStaticItemLayout;
import com.elrelia.common.fields.LoadingFieldLayout;
import com.elrelia.common.fields.MapFieldLayout;
import com.elrelia.common.fields.MomentPickerFieldLayout;
import com.elrelia.common.fields.NoItemsFieldLayout;
import com.elrelia.common.fields.OrderDetailFieldLayout;
import com.elrelia.common.fields.OrderScheduleFieldItemLayout;
import com.elrelia.common.fields.PhoneFieldLayout;
import com.elrelia.common.fields.PickerFieldLayout;
import com.elrelia.common.fields.PickerFieldNoTitleLayout;
import com.elrelia.common.fields.ReferralCellFieldLayout;
import com.elrelia.common.fields.TextAreaFieldLayout;
import com.elrelia.common.fields.ToggleFieldLayout;
import com.elrelia.common.fields.VoucherFieldLayout;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.product.details.v2.DescriptionFieldLayout;
import com.elrelia.product.details.v2.DisplayableButtonLayout;
import com.elrelia.product.details.v2.DisplayableItemLayout;
import com.elrelia.product.details.views.FAQCellView;

/**
 * Extends the DefaultItemFactory to inflate the app's customised item views,
 * selected by the hash code of the item type name.
 */
@Unsubscribe
public class ElreliaItemFactory extends DefaultItemFactory
{

  /**
   * Compile-time constant. While it is false, log does nothing, so no toast or logcat line is
   * produced.
   */
  private static final boolean DEBUG_ENABLED = false;

  /**
   * Kept only for the toast in log; the constructor also passes it to the parent factory.
   */
  private final Context context;

  @Inject
  ElreliaItemFactory(Context context)
  {
    super(context);
    this.context = context;
  }

  @Override
  public BaseItemLayout inflateItem(ViewGroup parent, int viewType)
  {
    BaseItemLayout v;

    // View types are hash codes of names, so a type matches the first branch whose name has the
    // same hash. Several names share one layout: BUTTON_ITEM and ADD_ANOTHER_CELL both get
    // ElreliaButtonItemLayout.
    if (viewType == "BUTTON_ITEM".hashCode() || viewType == "ADD_ANOTHER_CELL".hashCode())
    {
      log("Inflating a ElreliaButtonItemLayout item");
      v = ElreliaButtonItemLayout.inflate(parent);
    }
    else if (viewType == "STATIC".hashCode() || viewType == "HELP_CELL".hashCode()
        || viewType == "LIVE_ORDER_CELL".hashCode() || viewType == "CONTACT_US_CELL".hashCode())
    {
      log("Inflating a ElreliaSingleCellStaticItemLayout item");
      v = ElreliaSingleCellStaticItemLayout.inflate(parent);
    }
    else if (viewType == "MAP".hashCode())
    {
      log("Inflating a MapFieldLayout item");
      v = MapFieldLayout.inflate(parent);
    }
    else if (viewType == "ORDER_SCHEDULE_PICKER_FIELD".hashCode())
    {
      log("Inflating a OrderScheduleFieldItemLayout item");
      v = OrderScheduleFieldItemLayout.inflate(parent);
    }
    else if (viewType == "PICKER_FIELD".hashCode())
    {
      log("Inflating a PickerFieldLayout item");
      v = PickerFieldLayout.inflate(parent);
    }
    else if (viewType == "attribution_picker".hashCode())
    {
      log("Inflating a PickerFieldNoTitleLayout item");
      v = PickerFieldNoTitleLayout.inflate(parent);
    }
    else if (viewType == "MOMENT_PICKER_FIELD".hashCode())
    {
      log("Inflating a MomentPickerFieldLayout item");
      v = MomentPickerFieldLayout.inflate(parent);
    }
    else if (viewType == "SIMPLE_VALUE".hashCode())
    {
      log("Inflating a KeyValueFieldLayout item");
      v = KeyValueFieldLayout.inflate(parent);
    }
    else if (viewType == "VOUCHER_ITEM".hashCode())
    {
      log("Inflating a VoucherFieldLayout item");
      v = VoucherFieldLayout.inflate(parent);
    }
    else if (viewType == "ADDRESS_FIELD".hashCode())
    {
      log("Inflating a AddressFieldLayout item");
      v = AddressFieldLayout.inflate(parent);
    }
    else if (viewType == "TEXT_AREA".hashCode() || viewType == "EXPLANATION_CELL".hashCode())
    {
      log("Inflating a TextAreaFieldLayout item");
      v = TextAreaFieldLayout.inflate(parent);
    }
    else if (viewType == "DATE_FIELD".hashCode())
    {
      log("Inflating a DateFieldLayout item");
      v = DateFieldLayout.inflate(parent);
    }
    else if (viewType == "OrderItem".hashCode())
    {
      log("Inflating a OrderDetailFieldLayout item");
      v = OrderDetailFieldLayout.inflate(parent);
    }
    else if (viewType == "CREDIT_CARD".hashCode())
    {
      log("Inflating a CreditCardFieldLayout item");
      v = CreditCardFieldLayout.inflate(parent);
    }
    else if (viewType == "TOGGLE".hashCode())
    {
      log("Inflating a ToggleFieldLayout item");
      v = ToggleFieldLayout.inflate(parent);
    }
    else if (viewType == "DETAIL_ITEM".hashCode())
    {
      // DETAIL_ITEM uses the library's SingleCellStaticItemLayout, not the app's
      // ElreliaSingleCellStaticItemLayout that STATIC and the other static cells get.
      log("Inflating a SingleCellStaticItemLayout item");
      v = SingleCellStaticItemLayout.inflate(parent);
    }
    else if (viewType == "PHONE".hashCode())
    {
      log("Inflating a PhoneFieldLayout item");
      v = PhoneFieldLayout.inflate(parent);
    }
    else if (viewType == "INSTANT_ORDER_CELL".hashCode())
    {
      log("Inflating a InstantOrderFieldLayout item");
      v = InstantOrderFieldLayout.inflate(parent);
    }
    else if (viewType == "QUESTION_CELL".hashCode())
    {
      log("Inflating a FAQCellView item");
      v = FAQCellView.inflate(parent);
    }
    else if (viewType == "PRODUCT_CELL".hashCode())
    {
      log("Inflating a DisplayableItemLayout item");
      v = DisplayableItemLayout.inflate(parent);
    }
    else if (viewType == "LOADING_CELL".hashCode())
    {
      log("Inflating a LoadingFieldLayout item");
      v = LoadingFieldLayout.inflate(parent);
    }
    else if (viewType == "EMPTY_CELL".hashCode())
    {
      log("Inflating a NoItemsFieldLayout item");
      v = NoItemsFieldLayout.inflate(parent);
    }
    else if (viewType == "DESCRIPTION_CELL".hashCode())
    {
      log("Inflating a DescriptionFieldLayout item");
      v = DescriptionFieldLayout.inflate(parent);
    }
    else if (viewType == "DISPLAYABLE_FOOTER_BUTTON_ITEM".hashCode())
    {
      log("Inflating a DisplayableButtonLayout item");
      v = DisplayableButtonLayout.inflate(parent);
    }
    else if (viewType == "REFERRAL_TYPE".hashCode())
    {
      log("Inflating a ReferralCellFieldLayout item");
      v = ReferralCellFieldLayout.inflate(parent);
    }
    else if (viewType == "IMAGEITEM".hashCode())
    {
      // This branch logs nothing. The view is always inflated and returned, and a new
      // ConfigurationLoader is built on each call to read the licensee flag.
      v = ImageItemLayout.inflate(parent);
      if (!new ConfigurationLoader().isLicensee())
      {
        // INVISIBLE hides the image but keeps its space in the list row, unlike GONE, so
        // non-licensee rows keep the same height.
        v.setVisibility(View.INVISIBLE);
      }
    }
    else
    {
      // Any unmatched type, including types the parent knows, goes to DefaultItemFactory with the
      // same parent and type.
      log("Inflating a DEFAULT item");
      v = super.inflateItem(parent, viewType);
    }

    return v;
  }

  /**
   * Shows the message as a short toast and writes it to logcat tagged with the runtime class name,
   * only while DEBUG_ENABLED is true.
   */
  private void log(String message)
  {
    if (DEBUG_ENABLED)
    {
      Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
      Log.d(getClass().getName(), message);
    }
  }

}
