/*
 * Static item shown as a button. It carries the colour state to use while enabled, and
 * getColorState reports DISABLED instead whenever the item is not enabled.
 */
package com.wellavan.presenter.item;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class ButtonItem<T> extends StaticItem<T> {

  public enum ButtonColorState {
    POSITIVE,
    NEGATIVE,
    INTERMEDIATE,
    DISABLED
  }

  private ButtonColorState enabledColorState;

  /**
   * View-type key. Its hashCode is the value DefaultItemFactory matches to inflate a
   * ButtonItemLayout.
   */
  public static final String TYPE = "BUTTON_ITEM";

  //
  // Constructors
  //

  public ButtonItem(final String identifier,
      final String label,
      final String hint,
      final String action,
      final ButtonColorState enabledColorState,
      final SelectListener selectListener) {
    super(identifier, label, hint, action, selectListener);

    this.enabledColorState = enabledColorState;
  }

  //
  // Public API
  //

  /**
   * @return the correct color that the button should apply depending on its {@link
   * ButtonColorState}
   */
  public ButtonColorState getColorState() {
    return isEnabled() ? enabledColorState : ButtonColorState.DISABLED;
  }
}
