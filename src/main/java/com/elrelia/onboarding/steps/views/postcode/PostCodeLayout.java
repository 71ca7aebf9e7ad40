/*
 * A rounded postcode entry box built on RelativeLayout. After inflation it finds the text field, a
 * location button and a progress spinner, and it sends typing, formatting, done presses and
 * location requests to a PostCodeViewActions callback. A text watcher rewrites each edit through
 * that callback's formatter. onDraw clips every child to a rounded rectangle. lookupStarted and
 * lookupComplete swap the button and the spinner while a location lookup runs. setPostcodeHint may
 * run before inflation, but the other field setters need onFinishInflate to have run first.
 */
package com.elrelia.onboarding.steps.views.postcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrelia.R;
import com.elrelia.common.utils.TextUtils;

public class PostCodeLayout extends RelativeLayout {
    protected PostCodeViewActions viewActions;
    protected TextWatcher watcher;
    private EditText postcodeFieldView;
    protected ImageButton locationButtonView;
    protected ProgressBar progress;
    protected int clippingRadius;
    private final RectF rectangle = new RectF();
    private final Path path = new Path();

    public PostCodeLayout(final Context context) {
        this(context, null);
    }

    public PostCodeLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PostCodeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns early in the layout editor, so clippingRadius stays 0 there and the preview is drawn
     * without rounded corners.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        setWillNotDraw(false);
        // Software rendering is forced so the clipPath call in onDraw is applied to this view's
        // drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clippingRadius = getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious);
    }

    public void setPostcodeViewActionListener(PostCodeViewActions actions) {
        viewActions = actions;
    }

    /**
     * Finds the field on demand because callers can set the hint before onFinishInflate has looked
     * it up.
     */
    public void setPostcodeHint(final String hint, final int inputType) {
        if (postcodeFieldView == null) {
            postcodeFieldView = findViewById(R.id.postcode_field);
        }
        postcodeFieldView.setHint(hint);
        postcodeFieldView.setInputType(inputType);
    }

    public String getPostCodeString() {
        return postcodeFieldView.getText().toString();
    }

    public void setDisplayText(final String postcode) {
        postcodeFieldView.setText(postcode);
    }

    /**
     * Selecting all the text and then focusing the field means the next keystroke replaces the
     * whole postcode instead of appending to it.
     */
    public void setPostcode(final String postcode) {
        postcodeFieldView.setText(postcode);
        postcodeFieldView.selectAll();
        postcodeFieldView.requestFocus();
    }

    public void postCodeNotFound() {
        postcodeFieldView.setText("");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The field is looked up and focused before the edit-mode check, so the layout preview
        // also shows it, without any listeners.
        postcodeFieldView = findViewById(R.id.postcode_field);
        postcodeFieldView.requestFocus();

        if (isInEditMode()) {
            return;
        }
        locationButtonView = findViewById(R.id.submit);
        locationButtonView.setOnClickListener(view -> viewActions.requestMyPostcode());
        progress = findViewById(R.id.progress);
        progress.setVisibility(GONE);

        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The watcher detaches itself before calling setText and reattaches afterwards.
                // Otherwise its own rewrite would call onTextChanged again without end.
                postcodeFieldView.removeTextChangedListener(watcher);
                String text = s.toString();
                // Only input ending in a newline is stripped, and then all newlines and spaces go,
                // for example "AB1 2CD\n" becomes "AB12CD". The formatter can then add its own
                // spacing.
                if (text.endsWith("\n")) {
                    text = text.replace("\n", "").replace(" ", "");
                }
                // With no actions set, the typed text is left exactly as entered and nothing is
                // reported.
                if (viewActions != null) {
                    text = viewActions.formatPostcode(text);
                    postcodeFieldView.setText(text);
                    // Moves the cursor to the end, because setText would otherwise reset it and
                    // break further typing.
                    postcodeFieldView.setSelection(postcodeFieldView.length());
                    viewActions.postcodeBeingEntered(text);
                }
                postcodeFieldView.addTextChangedListener(watcher);
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        };
        postcodeFieldView.addTextChangedListener(watcher);

        postcodeFieldView.setOnEditorActionListener((v, actionId, event) -> {
            // The done key is always consumed, which keeps the keyboard's default action from
            // running. A manual update is sent only when the field holds text.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (TextUtils.isNotEmpty(postcodeFieldView.getText().toString()) && viewActions != null) {
                    viewActions.manualPostCodeUpdate(postcodeFieldView.getText().toString());
                }
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The path is rebuilt on each draw from the canvas size, so the clip follows resizes. The
        // radius comes from clippingRadius set in init.
        rectangle.set(0, 0, canvas.getWidth(), canvas.getHeight());
        path.reset();
        path.addRoundRect(rectangle, clippingRadius, clippingRadius, Path.Direction.CCW);
        path.close();

        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    /**
     * Hides the location button while the spinner shows, which also blocks a second location
     * request until lookupComplete.
     */
    public void lookupStarted() {
        locationButtonView.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
    }

    public void lookupComplete() {
        locationButtonView.setVisibility(VISIBLE);
        progress.setVisibility(GONE);
    }
}
