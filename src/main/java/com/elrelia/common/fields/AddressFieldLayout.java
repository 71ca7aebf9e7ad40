/*
 * Address input field that collapses to a single full-address line and expands into first line,
 * second line, town and postcode inputs. expand and collapse run an ObjectAnimator on the
 * "interpolator" property. On each frame setInterpolator resizes the line inputs and cross-fades
 * the full line against the first line, while expanded records the settled state. Focus changes on
 * the inputs trigger expand or a delayed, focus-checked collapse. setField copies an
 * OrderAddressItem into the inputs; throttled text-change subscriptions then write edits back to
 * that item and rebuild the full-address line from it. These subscriptions share one
 * CompositeDisposable that attaching to and detaching from the window renew and clear.
 */
package com.elrelia.common.fields;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.wellavan.animations.AnimationListener;
import com.wellavan.ioc.Container;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.presenter.item.OrderAddressItem;
import com.elrelia.service.CustomerAppConfigurationService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * A {@link FieldLayout} implementation for the address type.
 */
public class AddressFieldLayout extends FieldLayout {

    /**
     * Edits are sampled with throttleLast, so each input pushes at most one change into the
     * address per 500 ms window, and it is the latest one.
     */
    private static final int INPUT_THROTTLE = 500;
    private static final int LAYOUT_RES = R.layout.field_address;
    private static final int ANIMATION_DURATION_MILLIS = 300;
    /**
     * Delay before postClose checks focus, giving focus time to land on another input of this
     * field so that moving between lines does not collapse it.
     */
    private static final int CLOSE_DELAY_MILLIS = 150;
    private static final int COLOR_INVALID = 0xFFFF0000;
    private static final int COLOR_VALID = 0xFF000000;

    /**
     * Holds only the text-change subscriptions, so clearing it stops write-back to the address
     * without touching the focus or click subscriptions.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    @BindView(R.id.address_full) protected AppCompatEditText fullAddressEditText;
    @BindView(R.id.address_line_1) protected AppCompatEditText firstLineEditText;
    @BindView(R.id.address_line_2) protected AppCompatEditText secondLineEditText;
    @BindView(R.id.address_line_town) protected AppCompatEditText townEditText;
    @BindView(R.id.address_line_postcode) protected AppCompatEditText postCodeEditText;
    private ObjectAnimator animator;
    /**
     * Full pixel height each line input reaches when expansion progress is 1.
     */
    private int height;
    /**
     * Changes in animator end/cancel callbacks and in expandWithoutAnimation. It keeps its old
     * value while an animation runs.
     */
    private boolean expanded = false;
    /**
     * Last progress applied by setInterpolator. New animations start from it, so reversing
     * mid-animation continues from the current size instead of jumping.
     */
    private float currentInterpolator = 0;
    /**
     * The item being edited; it is null until setField succeeds, and every write-back checks it.
     */
    @Nullable private OrderAddressItem address;
    /**
     * While true, losing focus never collapses the field.
     */
    private boolean forceExpand = false;

    public AddressFieldLayout(Context context) {
        this(context, null);
    }

    public AddressFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddressFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static AddressFieldLayout inflate(ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        return (AddressFieldLayout) li.inflate(LAYOUT_RES, parent, false);
    }

    @NonNull private static String sanitiseDisplayText(@Nullable String address) {
        // Text that TextUtils.isNotEmpty rejects becomes an empty string; otherwise leading and
        // trailing whitespace is trimmed.
        return TextUtils.isNotEmpty(address) ? address.trim() : "";
    }

    public void setForceExpand(boolean forceExpand) {
        this.forceExpand = forceExpand;
        // Only turning the flag on expands the field. Turning it off leaves the current state, and
        // the next focus loss may collapse it.
        if (forceExpand) {
            expandWithoutAnimation();
        }
    }

    public void init() {
        height = getResources().getDimensionPixelSize(R.dimen.field_height);
    }

    /**
     * Force the expanding the view without animation.
     */
    public void expandWithoutAnimation() {
        if (!expanded) {
            // Jumps straight to full height without an animator, and sets expanded directly.
            setInterpolator(1);
            fullAddressEditText.setVisibility(INVISIBLE);
            firstLineEditText.setVisibility(VISIBLE);
            expanded = true;
        }
    }

    public void expand() {
        // Returns only when already expanded and idle. During a collapse, expanded is still true
        // but the animator is running, so this cancels it and expands from the current progress.
        if (expanded && (animator == null || !animator.isRunning())) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        // Example: if a collapse was cancelled at progress 0.4, this animates from 0.4 to 1 over
        // the full 300 ms.
        animator = ObjectAnimator.ofFloat(this, "interpolator", currentInterpolator, 1)
                .setDuration(ANIMATION_DURATION_MILLIS);
        animator.addListener(new AnimationListener() {

            @Override public void onAnimationStart(Animator animation) {
                fullAddressEditText.setAlpha(1f);
                firstLineEditText.setAlpha(0f);
                // Visibility is swapped at the start so the line inputs can take input while they
                // grow; after that, setInterpolator drives alpha frame by frame.
                fullAddressEditText.setVisibility(INVISIBLE);
                firstLineEditText.setVisibility(VISIBLE);
            }

            @Override public void onCancelOrEnd(Animator animation) {
                expanded = true;
            }
        });
        animator.start();
    }

    public void collapse() {
        // Because expanded turns true only when an expansion settles, a collapse requested during
        // the first expansion is ignored.
        if (!expanded) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(this, "interpolator", currentInterpolator, 0)
                .setDuration(ANIMATION_DURATION_MILLIS);
        animator.addListener(new AnimationListener() {

            @Override public void onAnimationStart(Animator animation) {
                fullAddressEditText.setAlpha(0f);
                firstLineEditText.setAlpha(1f);
            }

            @Override public void onCancelOrEnd(Animator animation) {
                // Once collapsing stops, the full line is restored to visible and opaque and the
                // first line is hidden, reversing the swap made in expand.
                fullAddressEditText.setAlpha(1f);
                fullAddressEditText.setVisibility(VISIBLE);
                firstLineEditText.setVisibility(INVISIBLE);
                expanded = false;
            }
        });
        animator.start();
    }

    @SuppressWarnings("unused")
    public void setInterpolator(float interpolatorVal) {
        currentInterpolator = interpolatorVal;

        RelativeLayout.LayoutParams postCodeLayoutParams = (RelativeLayout.LayoutParams) postCodeEditText.getLayoutParams();
        postCodeLayoutParams.height = Float.valueOf(height * interpolatorVal).intValue();
        postCodeEditText.setLayoutParams(postCodeLayoutParams);

        RelativeLayout.LayoutParams secondLineLayoutParams = (RelativeLayout.LayoutParams) secondLineEditText.getLayoutParams();
        secondLineLayoutParams.height = Float.valueOf(height * interpolatorVal).intValue();
        secondLineEditText.setLayoutParams(secondLineLayoutParams);

        RelativeLayout.LayoutParams firstLineLayoutParams = (RelativeLayout.LayoutParams) firstLineEditText.getLayoutParams();
        firstLineLayoutParams.height = Float.valueOf(height * interpolatorVal).intValue();
        firstLineEditText.setLayoutParams(firstLineLayoutParams);

        RelativeLayout.LayoutParams townLayoutParams = (RelativeLayout.LayoutParams) townEditText.getLayoutParams();
        townLayoutParams.height = Float.valueOf(height * interpolatorVal).intValue();
        townEditText.setLayoutParams(townLayoutParams);

        fullAddressEditText.setAlpha(1f - interpolatorVal);
        firstLineEditText.setAlpha(interpolatorVal);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled inputs lose focusability, so they cannot fire the focus handlers; clicks toggle
        // the field instead.
        fullAddressEditText.setFocusable(enabled);
        firstLineEditText.setFocusable(enabled);
        secondLineEditText.setFocusable(enabled);
        postCodeEditText.setFocusable(enabled);
        townEditText.setFocusable(enabled);
        if (!enabled) {
            prepareReadOnlyOnClickListeners();
        } else {
            // Clearing the click listeners removes the toggle installed while disabled.
            fullAddressEditText.setOnClickListener(null);
            firstLineEditText.setOnClickListener(null);
        }
    }

    @Override
    public void performOnClick(View v) {
        // No-op
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding happens before the edit-mode check so the layout editor still gets its views;
        // the configuration lookup and listeners below are skipped there.
        ButterKnife.bind(this);

        if (isInEditMode()) {
            return;
        }

        // Numeric keyboard for the postcode when configured so, otherwise capitalised text.
        int postcodeInputType =
            Container.obtain(CustomerAppConfigurationService.class).getPostcodeKeyboardType()
                ==
                2
                ?
                InputType.TYPE_CLASS_NUMBER : (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_CLASS_TEXT);
        postCodeEditText.setInputType(postcodeInputType);

        setRegularFontOn(fullAddressEditText,
            firstLineEditText,
            secondLineEditText,
            postCodeEditText,
            townEditText);

        prepareFocusListeners();
    }

    @Override public void setField(@Nullable Object field) {
        // A null field is logged and ignored, keeping the current address and its listeners.
        if (field == null) {
            AppLog.e("Attempted to set NULL field for " + AddressFieldLayout.this.getClass()
                .getSimpleName());
            return;
        }
        // Listeners are removed before any setText so the programmatic text is not written back
        // into the new item.
        removeChangeListeners();

        // The cast throws ClassCastException for anything other than an OrderAddressItem.
        address = (OrderAddressItem) field;
        // setEnabled also installs or clears the click toggle for this item.
        setEnabled(address.isEnabled());

        fullAddressEditText.setText(sanitiseDisplayText(address.getText()));
        fullAddressEditText.setHint(address.getLabel());

        // Update text only if value is different from that currently displayed.
        firstLineEditText.setHint(address.getLine1Label());
        String line1Text = sanitiseDisplayText(address.getLine1());
        CharSequence firstLineText = firstLineEditText.getText();
        if (!firstLineText.toString().equals(line1Text)) {
            firstLineEditText.setText(line1Text);
        }

        secondLineEditText.setHint(address.getLine2Label());
        String line2Text = sanitiseDisplayText(address.getLine2());
        CharSequence secondLineText = secondLineEditText.getText();
        if (!secondLineText.toString().equals(line2Text)) {
            secondLineEditText.setText(line2Text);
        }

        // Town and postcode text is refreshed only while those inputs are visible; hidden inputs
        // keep their old text.
        ViewUtils.showView(townEditText, address.isTownFieldVisible());
        if (address.isTownFieldVisible()) {
            townEditText.setHint(address.getTownLabel());
            String townText = sanitiseDisplayText(address.getTown());
            CharSequence townEditTextText = townEditText.getText();
            if (!townEditTextText.toString().equals(townText)) {
                townEditText.setText(townText);
            }
        }

        ViewUtils.showView(postCodeEditText, address.isPostcodeFieldVisible());
        if (address.isPostcodeFieldVisible()) {
            postCodeEditText.setHint(address.getPostCodeLabel());
            String postcodeText = sanitiseDisplayText(address.getPostcode());
            CharSequence postCodeEditTextText = postCodeEditText.getText();
            if (!postCodeEditTextText.toString().equals(postcodeText)) {
                postCodeEditText.setText(postcodeText);
            }
        }

        // Listeners are added last so the text set above does not trigger them.
        addChangeListeners();
    }

    @Override public void setReadOnly() {
        // No-op
    }

    @Override protected void onIconClick() {
        // Clearing focus fires the focus-lost handlers, which post a collapse. Requesting focus on
        // the full line fires its handler, which expands.
        if (expanded) {
            firstLineEditText.clearFocus();
            secondLineEditText.clearFocus();
            postCodeEditText.clearFocus();
            townEditText.clearFocus();
            fullAddressEditText.clearFocus();
        } else {
            fullAddressEditText.requestFocus();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears first so repeated attaches never stack duplicate subscriptions, and resubscribes
        // only when an item is already set.
        removeChangeListeners();
        if (address != null) {
            addChangeListeners();
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Stops text write-back while detached; onAttachedToWindow restores it.
        removeChangeListeners();
        super.onDetachedFromWindow();
    }

    private void removeChangeListeners() {
        compositeDisposable.clear();
    }

    private void addChangeListeners() {
        subscribeForAfterTextChangeEvents(firstLineEditText,
            textViewAfterTextChangeEvent -> address != null,
            new BaseInputConsumer() {

                @Override void changeAddress(@NonNull OrderAddressItem address, CharSequence text) {
                    AppLog.d("TEXT First Line change address " + text);
                    address.setLine1(text.toString().trim());
                }
            });

        subscribeForAfterTextChangeEvents(secondLineEditText,
            textViewAfterTextChangeEvent -> address != null,
            new BaseInputConsumer() {

                @Override void changeAddress(@NonNull OrderAddressItem address, CharSequence text) {
                    AppLog.d("TEXT Second Line change address " + text);
                    address.setLine2(text.toString().trim());
                }
            });

        // Postcode and town edits pass the filter only while their inputs are visible.
        subscribeForAfterTextChangeEvents(postCodeEditText, textViewAfterTextChangeEvent ->
                address != null && address.isPostcodeFieldVisible(),
            new BaseInputConsumer() {

                @Override void changeAddress(@NonNull OrderAddressItem address, CharSequence text) {
                    AppLog.d("TEXT PostCode change address " + text);
                    address.setPostcode(text.toString().trim());
                    // Recolours the postcode after each accepted edit, based on the item's own
                    // validation.
                    postCodeEditText.setTextColor(address.isPostcodeValid() ? COLOR_VALID :
                        COLOR_INVALID);
                }
            });

        subscribeForAfterTextChangeEvents(townEditText, textViewAfterTextChangeEvent ->
                address != null && address.isTownFieldVisible(),
            new BaseInputConsumer() {

                @Override void changeAddress(@NonNull OrderAddressItem address, CharSequence text) {
                    AppLog.d("TEXT Town change address " + text);
                    address.setTown(text.toString().trim());
                }
            });
    }

    private void subscribeForAfterTextChangeEvents(EditText editText,
                                                   Predicate<TextViewAfterTextChangeEvent> filter,
                                                   BaseInputConsumer consumer) {
        // skipInitialValue drops the current text that afterTextChangeEvents emits on
        // subscription. throttleLast delivers on RxJava's computation scheduler by default, so
        // observeOn returns to the main thread before views or the item are touched. A null
        // Editable maps to an empty string.
        compositeDisposable.add(RxTextView.afterTextChangeEvents(editText)
            .skipInitialValue()
            .filter(filter)
            .throttleLast(INPUT_THROTTLE, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map(t -> t.editable() != null ? t.editable().toString() : "")
            .subscribe(consumer));
    }

    private void prepareFocusListeners() {
        Consumer<Boolean> expandOnFocusConsumer = focus -> {
            // Focus on the full line or the first line expands. With forceExpand set, losing focus
            // also calls expand, which returns at once if the field is already expanded.
            if (focus || forceExpand) {
                expand();
            } else {
                postClose();
            }
        };
        RxView.focusChanges(fullAddressEditText).subscribe(expandOnFocusConsumer);
        RxView.focusChanges(firstLineEditText).subscribe(expandOnFocusConsumer);

        // The other three inputs never expand on focus; only their focus loss posts a collapse.
        Consumer<Boolean> closeOnFocusLostConsumer = focus -> {
            if (!focus && !forceExpand) {
                postClose();
            }
        };
        RxView.focusChanges(secondLineEditText).subscribe(closeOnFocusLostConsumer);
        RxView.focusChanges(postCodeEditText).subscribe(closeOnFocusLostConsumer);
        RxView.focusChanges(townEditText).subscribe(closeOnFocusLostConsumer);
    }

    private void prepareReadOnlyOnClickListeners() {
        // In read-only mode a click on the full line or the first line toggles the field, and the
        // resulting collapse skips the first-line focus check.
        Consumer<Object> function = o -> {
            if (expanded) {
                postClose(false);
            } else {
                expand();
            }
        };
        RxView.clicks(fullAddressEditText).subscribe(function);
        RxView.clicks(firstLineEditText).subscribe(function);
    }

    private void postClose() {
        postClose(true);
    }

    @SuppressWarnings("Convert2MethodRef")
    private void postClose(boolean checkFirstLineFocus) {
        postDelayed(() -> {
            // Collapses only if, after the delay, forceExpand is off and none of the line inputs
            // holds focus. The first line is ignored when checkFirstLineFocus is false, and focus
            // on the full line does not block the collapse.
            if (!(checkFirstLineFocus && firstLineEditText.hasFocus())
                && !secondLineEditText.hasFocus()
                && !postCodeEditText.hasFocus()
                && !townEditText.hasFocus()
                && !forceExpand) {
                collapse();
            }
        }, CLOSE_DELAY_MILLIS);
    }

    private abstract class BaseInputConsumer implements Consumer<String> {

        /**
         * Does nothing if no item is set. Otherwise it applies the edit, rebuilds the full-address
         * line from the item so the collapsed view matches, then refreshes the icon.
         */
        @Override public void accept(String t) throws Exception {
            if (address != null) {
                changeAddress(address, t);
                fullAddressEditText.setText(sanitiseDisplayText(address.getText()));
                refreshIcon(address);
            }
        }

        abstract void changeAddress(@NonNull OrderAddressItem address, CharSequence text);
    }
}
