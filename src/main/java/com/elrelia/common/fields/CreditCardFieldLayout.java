/*
 * Shows a card entry form (number, expiry, CVC and optional postcode) or a collapsed summary with
 * the card ending, depending on whether the bound CreditCardFieldItem is editable. Views are bound
 * once in onFinishInflate, and reactive listeners subscribed there forward each text change to the
 * item, with the cursor where needed, then recolour the field by the item's verdict. The item
 * calls back through the CreditCardFieldItemListener methods to move focus, set text, toggle
 * editing, resize the CVC and show loading or retry. Listeners read the item field when each event
 * arrives, so events before setField are dropped.
 */
package com.elrelia.common.fields;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.elrelia.R;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.presenter.item.CreditCardFieldItem;
import com.elrelia.presenter.item.CreditCardFieldItemListener;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class CreditCardFieldLayout extends FieldLayout
        implements CreditCardFieldItemListener {

    /**
     * Text colours applied after each validation: black for a value the item accepts, red
     * otherwise.
     */
    private static final int COLOR_VALID = Color.BLACK;
    private static final int COLOR_INVALID = Color.RED;

    @LayoutRes
    private static final int LAYOUT_RES = R.layout.field_credit_card;

    /**
     * Set by setField and read by every listener lambda when its event arrives; null until a
     * CreditCardFieldItem is bound, which the text-change filter relies on.
     */
    private CreditCardFieldItem item;
    /**
     * Platform short animation duration, read in onFinishInflate and used by crossfade.
     */
    private int shortAnimationDuration;

    @BindView(R.id.credit_card_number)
    EditText creditCardNumber;
    @BindView(R.id.expiry_date)
    EditText expiryDate;
    @BindView(R.id.cvc)
    EditText cvc;
    @BindView(R.id.postCodeTextView)
    EditText postCodeTextView;
    @BindView(R.id.last4)
    TextView last4;
    @BindView(R.id.cardending)
    TextView cardEnding;

    @BindView(R.id.last_four_layout)
    LinearLayout last4Layout;

    @BindView(R.id.input)
    LinearLayout inputFields;

    @BindView(R.id.edit_button)
    Button editButton;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.retry_button)
    Button retryButton;

    public CreditCardFieldLayout(Context context) {
        super(context);
    }

    public CreditCardFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates without attaching, so the caller adds the view; the cast holds only if the layout's
     * root element is this class.
     */
    public static CreditCardFieldLayout inflate(ViewGroup parent) {
        return (CreditCardFieldLayout) LayoutInflater.from(parent.getContext())
                .inflate(LAYOUT_RES, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding comes before the edit-mode return so the layout preview still has its views
        // resolved.
        ButterKnife.bind(this);
        if (isInEditMode()) {
            return;
        }
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        setRegularFontOn(creditCardNumber, expiryDate, cvc, last4, editButton, postCodeTextView);

        // Subscriptions are made once per inflation and never redone; binding another item later
        // only changes what the lambdas read.
        initViewListeners();
    }

    @Override
    public void setField(Object field) {
        // Null also fails the instanceof check, so any other argument leaves the views and the
        // previous item untouched.
        if (field != null && field instanceof CreditCardFieldItem) {
            item = ((CreditCardFieldItem) field);
            retryButton.setText(item.getRetryButtonText());
            editButton.setText(item.getEditButtonText());
            cvc.setHint(item.getCVCHint());
            creditCardNumber.setHint(item.getCardNumberHint());
            expiryDate.setHint(item.getMonthYearHint());
            // Registering here lets the item drive focus, text and loading state through the
            // callbacks below.
            item.setListener(this);

            // The item is assigned before these setters, so each setText fires the text-change
            // listeners, which push the value back into the item and may move focus; a valid card
            // number, for example, jumps to the expiry field.
            if (item.isEditable()) {
                setCardNumberText(item.getCardNumber(), item);
                setExpiryText(item.getExpiry(), item);
                setCVCText(item.getCVC(), item);
                if (item.isPostcodeFieldVisible()) {
                    setPostcodeText(item.getPostcode(), item);
                }
            } else {
                cardEnding.setText(item.getLabel());
            }

            // Runs after the texts, so it decides which of the two panels ends up visible.
            setEditable(item.isEditable());
            changePostCodeViewVisibility(item.isPostcodeFieldVisible());
            setIcon(item);
            setEnabled(item.isEnabled());
        }
    }

    @Override
    public void focusCardNumber(int newCursorPosition, CreditCardFieldItem item) {
        creditCardNumber.requestFocus();
        creditCardNumber.setSelection(newCursorPosition);
    }

    @Override
    public void loadingStateChanged(boolean loading, boolean shouldShowRetry, CreditCardFieldItem item) {
        // Retry button and spinner follow their own flags, so both true shows both.
        ViewUtils.showView(retryButton, shouldShowRetry);
        ViewUtils.showView(progressBar, loading);
        setIcon(item);
    }

    @Override
    public void focusPostcode(CreditCardFieldItem item) {
        postCodeTextView.requestFocus();
    }

    @Override
    public void focusExpiry(int newCursorPosition, CreditCardFieldItem item) {
        expiryDate.requestFocus();
        expiryDate.setSelection(newCursorPosition);
    }

    @Override
    public void focusCVC(CreditCardFieldItem item) {
        cvc.requestFocus();
    }

    @Override
    public void setReadOnly() {

    }

    @Override
    public void performOnClick(View v) {

    }

    @Override
    public void reconfigureCVCField(String newCVCHint, int newCVCLength, CreditCardFieldItem item) {
        // Replaces every filter on the CVC field with one length cap, so a length of 4 allows a
        // fourth digit while 3 stops at three.
        cvc.setHint(newCVCHint);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(newCVCLength);
        cvc.setFilters(FilterArray);
    }

    @Override
    public void setCardNumberText(String text, CreditCardFieldItem item) {
        creditCardNumber.setText(text);

    }

    @Override
    public void setExpiryText(String text, CreditCardFieldItem item) {
        expiryDate.setText(text);
    }

    @Override
    public void cardInputEditable(boolean isEditable, CreditCardFieldItem item) {
        setEditable(isEditable);
        if (isEditable) {
            creditCardNumber.requestFocus();
        }
    }

    @Override
    public void setCVCText(String text, CreditCardFieldItem item) {
        cvc.setText(text);
    }

    @Override
    public void setPostcodeText(String text, CreditCardFieldItem item) {
        postCodeTextView.setText(text);
    }

    private void setEditable(boolean editable) {

        // Exactly one of the summary row and the input row is shown; item text is refreshed only
        // when an item is bound, and a null suffix keeps whatever last4 showed before.
        last4Layout.setVisibility(editable ? GONE : VISIBLE);
        inputFields.setVisibility(editable ? VISIBLE : GONE);

        if (item != null) {

            String cardNumberSuffix = item.getCardNumberSuffix();
            if (cardNumberSuffix != null) {
                last4.setText(cardNumberSuffix);
            }

            if (editable) {
                cvc.setHint(item.getCVCHint());
            } else {
                cardEnding.setText(item.getLabel());
            }
            setIcon(item);
        }
    }

    private void initViewListeners() {
        // Enter in the card number moves focus to expiry.
        RxView.keys(creditCardNumber, event -> event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                .subscribe(event -> expiryDate.requestFocus());

        RxTextView.textChanges(creditCardNumber)
                .filter(createOnTextChangedFilter())
                .subscribe(charSequence -> updateCreditCardText());

        // Delete on an empty field walks focus back: expiry to card number, CVC to expiry,
        // postcode to CVC.
        RxView.keys(expiryDate, createOnPressDeleteFilter(expiryDate))
                .subscribe(createOnPressDeleteConsumer(creditCardNumber));

        // Only the expiry stream skips the value emitted at subscription; the other streams emit
        // it, but the item filter drops it because no item is bound during inflation.
        RxTextView.textChanges(expiryDate)
                .skipInitialValue()
                .filter(createOnTextChangedFilter())
                .subscribe(charSequence -> updateExpiryDateText(charSequence));

        RxView.keys(cvc, createOnPressDeleteFilter(cvc))
                .subscribe(createOnPressDeleteConsumer(expiryDate));

        RxTextView.textChanges(cvc)
                .filter(createOnTextChangedFilter())
                .subscribe(charSequence -> updateCvcText(charSequence));

        // The postcode keyboard type and Done action are set in code, with the Done key relabelled
        // Submit.
        postCodeTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        postCodeTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        postCodeTextView.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);

        RxView.keys(postCodeTextView, createOnPressDeleteFilter(postCodeTextView))
                .subscribe(createOnPressDeleteConsumer(cvc));

        RxTextView.textChanges(postCodeTextView)
                .filter(createOnTextChangedFilter())
                .subscribe(charSequence -> updatePostCodeText(charSequence));

        // Edit and retry clicks are handed to the item; clicks before setField are dropped by the
        // filter.
        RxView.clicks(editButton)
                .filter(o -> item != null)
                .subscribe(o -> item.editButtonSelected());
        RxView.clicks(retryButton)
                .filter(o -> item != null)
                .subscribe(o -> item.retryTokenize());
    }

    private void updatePostCodeText(@io.reactivex.annotations.NonNull CharSequence charSequence) {
        // Acts only while the postcode row is shown, storing the trimmed value so surrounding
        // spaces never reach the item.
        if (item != null && item.isPostcodeFieldVisible()) {
            item.setPostcode(charSequence.toString().trim());
            postCodeTextView.setTextColor(item.isPostcodeValid() ? COLOR_VALID : COLOR_INVALID);
        }
    }

    private void updateCreditCardText() {
        // Reached only through the item filter, so item is non-null here. Both caps are set before
        // the item sees the new text, so they carry limits from the previous state; anything the
        // item derives from this change applies only from the next edit.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(item.getCardNumberFieldMaxLength());
        creditCardNumber.setFilters(filterArray);

        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(item.getCVCLength());
        cvc.setFilters(filterArray);

        // The raw text and cursor are handed over first, so the validity read next reflects this
        // change.
        item.setCardNumber(creditCardNumber.getText().toString(), creditCardNumber.getSelectionStart());

        int textColor = COLOR_INVALID;

        // Every change that leaves the number valid moves focus on to expiry.
        if (item.isCardNumberValid()) {
            expiryDate.requestFocus();
            textColor = COLOR_VALID;
        }
        creditCardNumber.setTextColor(textColor);
    }

    private void updateExpiryDateText(@io.reactivex.annotations.NonNull CharSequence charSequence) {
        // Unlike the other fields, the expiry text is passed untrimmed, together with the cursor.
        item.setExpiry(charSequence.toString(), expiryDate.getSelectionStart());
        expiryDate.setTextColor(item.isExpiryValid() ? COLOR_VALID : COLOR_INVALID);
        if (item.isExpiryValid()) {
            cvc.requestFocus();
        }
    }

    private void updateCvcText(@io.reactivex.annotations.NonNull CharSequence charSequence) {
        item.setCVC(charSequence.toString().trim());
        // Black needs both the item's verdict and a raw length equal to the CVC length: with a
        // length of 3, "12" stays red and "123" turns black. Focus moves to postcode only if that
        // row is shown and still empty, so retyping the CVC never pulls focus from a filled
        // postcode.
        if (item.isCVCValid() && charSequence.length() == item.getCVCLength()) {
            cvc.setTextColor(COLOR_VALID);
            if (item.isPostcodeFieldVisible() && TextUtils.isEmpty(postCodeTextView.getText())) {
                postCodeTextView.requestFocus();
            }
        } else {
            cvc.setTextColor(COLOR_INVALID);
        }
    }

    private void changePostCodeViewVisibility(boolean cardRequiresPostcode) {
        ViewUtils.showView(postCodeTextView, cardRequiresPostcode);
        // Hint and a 9-character cap are applied only when the row is shown; hiding it leaves the
        // earlier hint and filter in place.
        if (cardRequiresPostcode) {
            if (item != null) {
                postCodeTextView.setHint(item.getPostcodeHint());
            }
            final InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(9);
            postCodeTextView.setFilters(FilterArray);
        }
    }

    /**
     * Fades fadeIn from transparent to opaque while fadeFrom fades out; fadeFrom ends INVISIBLE,
     * not GONE, so it keeps its space. Clearing fadeIn's listener stops a listener left from an
     * earlier call from hiding it when its animation ends.
     */
    private void crossfade(final View fadeFrom, View fadeIn) {
        fadeIn.setAlpha(0f);
        fadeIn.setVisibility(VISIBLE);
        fadeIn.animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null);
        fadeFrom.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeFrom.setVisibility(INVISIBLE);
                    }
                });
    }

    private Predicate<CharSequence> createOnTextChangedFilter() {
        // Lets a text event through only once an item is bound.
        return charSequence -> item != null;
    }

    private Predicate<KeyEvent> createOnPressDeleteFilter(EditText editTextToExit) {
        // Passes only delete keys pressed while the field is already empty, so deleting characters
        // never moves focus.
        return keyEvent -> editTextToExit.getText().length() == 0 && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL;
    }

    private Consumer<KeyEvent> createOnPressDeleteConsumer(@NonNull final EditText previousEditText) {
        // Each call makes its own flag, so the three back-navigation chains keep separate state.
        return new Consumer<KeyEvent>() {
            private boolean shouldExit;

            @Override
            public void accept(KeyEvent keyEvent) throws Exception {
                // The flag flips on every matching event, so focus moves on every second one, such
                // as the up event following the down event of a single press; the cursor is then
                // placed after the previous field's text.
                if (shouldExit) {
                    previousEditText.requestFocus();
                    previousEditText.setSelection(previousEditText.getText().length());
                }
                shouldExit = !shouldExit;
            }
        };
    }
}
