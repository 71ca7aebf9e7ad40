/*
 * A row with a label and an icon-font indicator that flips 180 degrees around the Y axis when
 * toggled. For enabled items, a click on the indicator or the row, or the row gaining focus,
 * starts the flip. When the animation finishes, onItemClick runs, the label is rewritten and the
 * icon refreshed. ObjectAnimator drives the "rotation" property through the int setRotation below,
 * which stores the angle so the next flip continues from it.
 */
package com.elrelia.common.fields;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.animations.AnimationListener;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.item.ToggleFieldItem;
import com.wellavan.utils.HPTypeface;
import com.elrelia.R;

public class ToggleFieldLayout extends FieldLayout {

    /**
     * A single character drawn in the icons typeface as the indicator glyph.
     */
    private static final String TOGGLE_ICON = "t";

    private ObjectAnimator animator;
    private TextView textView, toggleView;
    /**
     * The last angle written by the animator. It starts at 0 and is never wrapped, so toggles run
     * 0 to 180, then 180 to 360.
     */
    private int angle = 0;

    public ToggleFieldLayout(final Context context) {
        super(context);
    }

    public ToggleFieldLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleFieldLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static FieldLayout inflate(final ViewGroup parent) {
        return (ToggleFieldLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.field_toggle, parent, false);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        this.textView = (TextView) findViewById(R.id.toggle_field_text);
        this.toggleView = (TextView) findViewById(R.id.toggle_indicator);
        final HPTypeface typeface = Container.obtain(HPTypeface.class);
        this.toggleView.setTypeface(typeface.getIconsTypeface());
        this.toggleView.setText(TOGGLE_ICON);

        setRegularFontOn(this.textView);

    }

    @Override
    public void setField(Object field) {

        final ToggleFieldItem item = (ToggleFieldItem) field;
        // The label is always the hint. The text is filled only for a set item, so an unset one
        // shows the hint alone.
        this.textView.setHint(item.getLabel());

        if (item.isEnabled()) {
            this.toggleView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    startRotation(ToggleFieldLayout.this.angle, ToggleFieldLayout.this.angle + 180, item);
                }
            });

            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    startRotation(ToggleFieldLayout.this.angle, ToggleFieldLayout.this.angle + 180, item);
                }
            });

            setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (hasFocus) {
                        startRotation(ToggleFieldLayout.this.angle, ToggleFieldLayout.this.angle + 180, item);
                    }
                }
            });
        }
        else {
            // Disabled items drop all three triggers, so a recycled view keeps no listener from an
            // earlier enabled item.
            this.toggleView.setOnClickListener(null);
            setOnClickListener(null);
            setOnFocusChangeListener(null);

        }

        this.textView.setEnabled(item.isEnabled());

        if (item.isSet()) {
            this.textView.setText(item.getLabel());
        }

        if (item.isEnabled()) {
            this.toggleView.setTextColor(getResources().getColor(R.color.primary_blue));
        }
        else {
            this.toggleView.setTextColor(getResources().getColor(R.color.disabled_text));
        }
    }

    @Override
    public void setReadOnly() {

        // The indicator's own click listener is left in place.
        setOnClickListener(null);
        setOnFocusChangeListener(null);
    }

    @Override
    public void performOnClick(final View view) {}

    public void startRotation(final int from, final int to, final ToggleFieldItem item) {
        // Cancelling first stops two animators from writing the angle at once. The new run starts
        // from the angle passed in.
        if (this.animator != null) {
            this.animator.cancel();
        }

        // With int values, the "rotation" name resolves to setRotation(int) in this class, so only
        // the indicator turns, not the row.
        this.animator = ObjectAnimator.ofInt(this, "rotation", new int[] {from, to});
        this.animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        this.animator.addListener(new AnimationListener() {

            @Override
            public void onCancelOrEnd(Animator animation) {
                onItemClick();
                ToggleFieldLayout.this.textView.setText(item.getLabel());
                refreshIcon(item);
            }
        });
        this.animator.start();
    }

    /**
     * An int overload, separate from View.setRotation(float). It records the angle and turns only
     * toggleView around the Y axis.
     */
    public void setRotation(final int number) {
        this.angle = number;
        this.toggleView.setRotationY(number);
    }

}
