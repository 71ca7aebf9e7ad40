/*
 * Adds an editable text field to request dialogs. setContentView builds the field's input type
 * from the presenter's keyboard type and text traits, then fills the hint and text. In text field
 * style it attaches a watcher that copies each edit into the presenter and shows the icon only
 * while the field is empty; otherwise it hides the field and keyboard. getUserInput returns the
 * trimmed text, resume restores focus, and pause or detach hides the keyboard.
 */
package com.wellavan.dialogs.content;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.wellavan.android.R;
import com.wellavan.dialogs.TextFieldDialogPresenterView;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.utils.HPTypeface;

public class TextFieldDialogContentView<T extends TextFieldDialogPresenter, Y extends TextFieldDialogPresenterView>
		extends RequestDialogContentView<T, Y> {

	private EditText textField;
	private ImageView textFieldIcon;
	/**
	 * At most one watcher is attached. It is removed before a new one is built, so repeated
	 * setContentView calls do not stack listeners that write into an older presenter.
	 */
	TextWatcher watcher;

	public TextFieldDialogContentView(Context context) {
		super(context);
	}

	public TextFieldDialogContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextFieldDialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (isInEditMode()) {
			return;
		}
		
		this.textField = (EditText) findViewById(R.id.text_field);
		this.textFieldIcon = (ImageView) findViewById(R.id.textFieldIcon);

		// Assumes the layout contains the text field, since it is used here without a null check.
		Container.obtain(HPTypeface.class).setRegularFontOn(textField);
	}

	@Override
	public void setContentView(final T presenter) {
		super.setContentView(presenter);

		if (watcher != null) {
			textField.removeTextChangedListener(watcher);
			watcher = null;
		}

		// Plain text is the default. Keyboard types 5, 6 and 8 switch to number, phone and email;
		// any other value keeps text.
		int inputType = InputType.TYPE_CLASS_TEXT;

		switch (presenter.getKeyboardType()) {
		case 5:
			inputType = InputType.TYPE_CLASS_NUMBER;
			break;
		case 6:
			inputType = InputType.TYPE_CLASS_PHONE;
			break;
		case 8:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		default:
			break;
		}

		// Each trait ORs one flag onto the chosen class, so traits combine: traits 8 and 64 give
		// capitalized words plus autocomplete.
		if (presenter.hasTextTrait(8)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		if (presenter.hasTextTrait(16)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		if (presenter.hasTextTrait(32)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		if (presenter.hasTextTrait(64)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		}
		// Either of these two traits turns off suggestions.
		if (presenter.hasTextTrait(128) || presenter.hasTextTrait(512)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		if (presenter.hasTextTrait(256)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}
		// The password variation follows the class. Keyboard type 5 gives TYPE_CLASS_NUMBER with
		// the number password variation; every other class gets the text password variation.
		if (presenter.hasTextTrait(1024)) {
			inputType = inputType | ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
					? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		textField.setInputType(inputType);

		textField.setHint(presenter.getPlaceholder());
		textField.setText(presenter.getText());
		// Places the cursor after any prefilled text.
		textField.setSelection(textField.getText().length());

		// The field and watcher are active only in text field style; other styles hide the field,
		// its icon and the keyboard.
		if (presenter.getStyle() == TextFieldDialogPresenter.TEXT_FIELD_STYLE) {
			textField.setVisibility(View.VISIBLE);
			checkTextFieldIconVisibility();
			watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkTextFieldIconVisibility();
					// Keeps the presenter's text matching every keystroke, so it holds the current
					// value without reading the view.
					presenter.setText(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			textField.addTextChangedListener(watcher);
			dialogView.showKeyboard();
		} else {
			textField.setVisibility(View.GONE);
			textFieldIcon.setVisibility(View.GONE);
			dialogView.hideKeyboard();
		}
		
		// With the password trait, the line settings are left alone, because setSingleLine changes
		// the transformation method and would replace the password masking.
		if (!presenter.hasTextTrait(1024)) {
			
			if (presenter.isMultiline()) {
				textField.setSingleLine(false);
				// A multiline field grows to at most ten lines.
				textField.setMaxLines(10);
			} else {
				textField.setSingleLine();
				textField.setMaxLines(1);
			}
		}
		
		textField.requestFocus();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (dialogView == null) {
			return;
		}
		dialogView.hideKeyboard();
	}

	/**
	 * The icon is visible only while the field is empty.
	 */
	private void checkTextFieldIconVisibility() {
		if (textField.getText().toString().isEmpty()) {
			textFieldIcon.setVisibility(View.VISIBLE);
		} else {
			textFieldIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public String getUserInput() {
		if (this.textField == null) {
			return null;
		}

		String text = this.textField.getText().toString();
		// Surrounding whitespace is removed, so "  ab " is returned as "ab".
		return text != null ? text.trim() : text;
	}

	/**
	 * Focus returns to the field on resume; this expects the field to have been inflated.
	 */
	public void onResume() {
		super.onResume();

		textField.requestFocus();
	}

	public void onPause() {
		super.onPause();

		hideKeyboard();
	}

	/**
	 * Hides the keyboard directly through InputMethodManager using the field's window token,
	 * without needing a dialog view. It does nothing before inflation.
	 */
	private void hideKeyboard() {
		if (textField == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}

}
