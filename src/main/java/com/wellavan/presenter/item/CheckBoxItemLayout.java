/*
 * Shows a CheckFieldItem as a check box beside a text view whose label is rendered from HTML with
 * clickable links. Binding detaches the change listener before restoring the checked state. It
 * then attaches a new listener only for enabled items, so restoring state during binding is not
 * reported through onItemClick.
 */
package com.wellavan.presenter.item;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.wellavan.android.R;

public class CheckBoxItemLayout extends BaseItemLayout {

  private CheckBox checkBox;
  private TextView textView;

  //
  // Constructors
  //

  public CheckBoxItemLayout(Context context) {
    super(context);
  }

  public CheckBoxItemLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckBoxItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  //
  // Public API
  //

  public static BaseItemLayout inflate(final ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return (BaseItemLayout) inflater.inflate(R.layout.field_check_box, parent, false);
  }

  //
  // Overrides
  //

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (isInEditMode()) {
      return;
    }

    checkBox = (CheckBox) findViewById(R.id.check_box);
    textView = (TextView) findViewById(R.id.terms_text);

    setRegularFontOn(checkBox, textView);
  }

  @Override
  public void setField(final Object object) {
    final CheckFieldItem field = (CheckFieldItem) object;
    // Detach the listener so that restoring the checked state does not trigger a click
    removeListener();

    checkBox.setEnabled(field.isEnabled());

    // Automatic link detection is turned off, so links come only from anchors in the HTML label.
    // LinkMovementMethod makes those links respond to taps.
    textView.setAutoLinkMask(0);
    textView.setText(Html.fromHtml("<string name=\"testname\">" + field.getLabel() + "</string>"));
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    checkBox.setChecked(field.isChecked());

    addListener(field);

  }

  private void addListener(CheckFieldItem field) {
    // Disabled items get no listener, and their check box is also disabled above, so they report
    // no change.
    if (field.isEnabled()) {
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
          onItemClick();
          checkBox.setChecked(checked);
        }
      });
    }
  }

  private void removeListener() {
    checkBox.setOnCheckedChangeListener(null);
  }

  @Override
  public void setReadOnly() {
    // Read-only mode swallows clicks with an empty listener and marks the box not clickable.
    checkBox.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Disable click
      }
    });
    checkBox.setClickable(false);
  }

  @Override
  public void setSeparatorVisibility(final int visibility) {
    // Not used.
  }

  @Override
  public void performOnClick(View view) {
    // Not used.
  }
}
