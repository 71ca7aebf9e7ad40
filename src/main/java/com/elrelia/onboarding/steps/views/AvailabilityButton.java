/*
 * Button with two public states, idle and uncovered, that restyle it from colour resources; each
 * state builds a new rounded GradientDrawable, sets it as the background, sets the text colour and
 * enables the button.
 */
package com.elrelia.onboarding.steps.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.elrelia.R;

public class AvailabilityButton extends AppCompatButton {

    public AvailabilityButton(Context context) {
        super(context);
    }

    public AvailabilityButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvailabilityButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIdle(){
        setCheckAvailability(R.color.primary_blue, R.color.primary_white, true);
    }

    public void setUncovered(){
        setCheckAvailability(R.color.primary_orange, R.color.primary_white, true);
    }

    /**
     * Colour arguments are resource ids resolved here through getResources(), and the corner
     * radius comes from onboarding_button_rounded_radious, so every call rebuilds the whole
     * background rather than tinting the old one.
     */
    private void setCheckAvailability(int backgroundColour, int textColour, boolean isEnable){

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious));
        drawable.setColor(getResources().getColor(backgroundColour));
        setBackground(drawable);

        setEnabled(isEnable);
        setTextColor(getResources().getColor(textColour));
    }
}
