/*
 * Maps a RecyclerView view type to a freshly inflated item layout. The view types for items are
 * the hashCode of their type string, so each branch compares against that hash. Section headers
 * and footers use the adapter's own constants instead. Any unmatched type gets an
 * ItemNotImplementedLayout, so the result is never null.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.view.ViewGroup;

import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.ioc.Inject;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;

@Unsubscribe
public class DefaultItemFactory implements ItemFactory {

  private final Context context;

  //
  // Constructors
  //

  @Inject
  public DefaultItemFactory(final Context context) {
    this.context = context;
  }

  //
  // Overrides
  //

  @Override
  public BaseItemLayout inflateItem(final ViewGroup parent, final int viewType) {
    BaseItemLayout itemLayout = null;

    if (viewType == ButtonItem.TYPE.hashCode()) {
      itemLayout = ButtonItemLayout.inflate(parent);
    }
    else if (viewType == "STATIC".hashCode()) {
      itemLayout = SingleCellStaticItemLayout.inflate(parent);
    }
    else if (viewType == "TEXT_FIELD".hashCode() || viewType == "TEXT_AREA"
        .hashCode()) {
      // TEXT_FIELD and TEXT_AREA share EditTextItemLayout. Only TEXT_AREA turns off single-line
      // mode.
      final EditTextItemLayout editText = EditTextItemLayout.inflate(parent);
      itemLayout = editText;
      if (viewType == "TEXT_AREA".hashCode()) {
        editText.setEditTextSingleLine(false);
      }
    }
    else if (viewType == CheckFieldItem.TYPE.hashCode()) {
      itemLayout = CheckBoxItemLayout.inflate(parent);
    }
    else if (viewType == "SPACING".hashCode()) {
      itemLayout = SpacingItemLayout.inflate(parent);
    }
    else if (viewType == SectionRecyclerAdapter.SECTION_HEADER_ITEM_VIEW_TYPE) {
      itemLayout = SectionHeaderItemLayout.inflate(parent);
    }
    else if (viewType == SectionRecyclerAdapter.SECTION_FOOTER_ITEM_VIEW_TYPE) {
      itemLayout = SectionFooterItemLayout.inflate(parent);
    }


    // Fallback for view types that no branch above handles.
    if (itemLayout == null) {
      itemLayout = ItemNotImplementedLayout.inflate(parent);
    }

    return itemLayout;
  }
}
