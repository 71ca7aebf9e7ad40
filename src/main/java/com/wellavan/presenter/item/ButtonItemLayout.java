/*
 * Renders a ButtonItem with one of two buttons from the field_button layout: a plain button whose
 * text colour shows the colour state, or a button with a background that is tinted instead.
 * setField picks the variant from the item identifier, shows that button and hides the other, and
 * sets the upper-cased label on both. It wires both buttons to onItemClick, so clicks bypass
 * performOnClick. Both buttons are looked up before the edit-mode check, while fonts are applied
 * only outside the preview.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.android.R;

public class ButtonItemLayout extends BaseItemLayout {

  protected AppCompatButton btn;
  private AppCompatButton btnWithBackground;

  //
  // Constructors
  //

  public ButtonItemLayout(Context context) {
    super(context);
  }

  public ButtonItemLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ButtonItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  //
  // Public API
  //

  public static ButtonItemLayout inflate(final ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Inflates without attaching to the parent. The root of field_button must be a
    // ButtonItemLayout for this cast to succeed.
    return (ButtonItemLayout) inflater.inflate(R.layout.field_button, parent, false);
  }

  //
  // Overrides
  //

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    btn = (AppCompatButton) findViewById(R.id.button);
    btnWithBackground = (AppCompatButton) findViewById(R.id.buttonWithBackground);

    if (isInEditMode()) {
      return;
    }

    setMediumFontOn(btn, btnWithBackground);
  }

  @Override
  public void setField(Object object) {
    final ButtonItem btnItem = (ButtonItem) object;

    // Only the identifiers sign_up_button and update_details_button get the background variant.
    // The comparison is exact and case-sensitive.
    boolean shouldUseBackground = btnItem.getIdentifier().equals("sign_up_button") || btnItem
        .getIdentifier().equals("update_details_button");

    btn.setVisibility(shouldUseBackground ? View.GONE : View.VISIBLE);
    btnWithBackground.setVisibility(shouldUseBackground ? View.VISIBLE : View.GONE);
    btn.setText(btnItem.getLabel().toUpperCase());
    // White is the starting text colour for both buttons. The switch below replaces it on the
    // plain button, so only the background button keeps white text.
    btn.setTextColor(getResources().getColor(R.color.primary_white));
    btnWithBackground.setText(btnItem.getLabel().toUpperCase());
    btnWithBackground.setTextColor(getResources().getColor(R.color.primary_white));

    if (shouldUseBackground) {
      // The cast requires the parent to supply GridLayoutManager layout params.
      GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) getLayoutParams();
      float scale = getResources().getDisplayMetrics().density;
      int leftMarginInDp = 0;
      // Converts dp to px, rounding to nearest. A margin of 0 dp stays 0 px at any density,
      // whereas 8 dp at density 2.0 would give (int) 16.5 = 16. Only the left margin changes; the
      // top, right and bottom margins are kept.
      int leftMarginInPx = (int) (leftMarginInDp * scale + 0.5f);
      layoutParams.setMargins(leftMarginInPx, layoutParams.topMargin, layoutParams.rightMargin,
          layoutParams.bottomMargin
      );
      setLayoutParams(layoutParams);
    }

    // Each colour state maps to one colour resource. With the background variant that colour tints
    // the background drawable using MULTIPLY; otherwise it becomes the plain button's text colour.
    // Any other value falls through to the disabled colour.
    switch (btnItem.getColorState()) {
      case POSITIVE:
        if (shouldUseBackground) {
          btnWithBackground.getBackground().setColorFilter(
              getResources().getColor(R.color.button_positive_color), PorterDuff.Mode.MULTIPLY);
        } else {
          btn.setTextColor(getResources().getColor(R.color.button_positive_color));
        }
        break;
      case NEGATIVE:
        if (shouldUseBackground) {
          btnWithBackground.getBackground().setColorFilter(
              getResources().getColor(R.color.button_negative_color), PorterDuff.Mode.MULTIPLY);
        } else {
          btn.setTextColor(getResources().getColor(R.color.button_negative_color));
        }
        break;
      case INTERMEDIATE:
        if (shouldUseBackground) {
          btnWithBackground.getBackground().setColorFilter(
              getResources().getColor(R.color.button_intermediate_color), PorterDuff.Mode.MULTIPLY);
        } else {
          btn.setTextColor(getResources().getColor(R.color.button_intermediate_color));
        }
        break;
      case DISABLED:
      default:
        if (shouldUseBackground) {
          btnWithBackground.getBackground().setColorFilter(
              getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.MULTIPLY);
        } else {
          btn.setTextColor(getResources().getColor(R.color.button_disabled_color));
        }
        break;
    }

    // setOnClickListener replaces the previous listener, so rebinding a recycled view does not
    // stack listeners.
    btn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onItemClick();
      }
    });

    btnWithBackground.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onItemClick();
      }
    });
  }

  @Override
  public void setReadOnly() {
    // Not used.
  }

  @Override
  public void setSeparatorVisibility(final int visibility) {
    // Not used
  }

  @Override
  public void performOnClick(View v) {
    // Clicks are handled by the button listeners set in setField.
  }
}
