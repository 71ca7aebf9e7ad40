/*
 * Passes animation progress through unchanged up to 1, and beyond 1 maps it to a damped sine
 * around 1.
 */
package com.elrelia.common.animations;

import android.view.animation.Interpolator;

/**
 * Class for implementing easy slide in/out interpolation.
 */
public class TipsSwipeInterpolator implements Interpolator {
    private final boolean invert;

    public TipsSwipeInterpolator() {
        this.invert = false;
    }

    public TipsSwipeInterpolator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 1) {
            return input;
        }
        // Example: input 1.25 gives mirrored 0.5, smoothSlope about 0.134 and a sine of 0, so it
        // returns 1. Input 1.5 gives mirrored 0, smoothSlope 1 and a sine of 1, so it returns 0.
        final float mirrored = 1 - (input - 1) * 2;
        final float inverseMirrored = 2 - mirrored;
        final double smoothSlope = 1 - Math.sqrt(mirrored * inverseMirrored);
        double jitters = smoothSlope * Math.sin((mirrored * (3 * Math.PI)) + (Math.PI / 2));
        return (float) (1 - jitters);
    }
}
