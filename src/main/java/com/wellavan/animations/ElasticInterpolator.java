/*
 * Eases progress with a cosine of 1.5 cycles damped by a quarter-circle falloff, so input 0 gives
 * 0 and input 1 gives 1.
 */
package com.wellavan.animations;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator 
{
    @Override
    public float getInterpolation(float input) 
    {
    	double oscillatingPart = Math.sin(2*Math.PI * (1+2*.25) * input + Math.PI/2);
    	double fallOff = 1 - Math.sqrt(input * (2 - input));
        return (float) (1 - fallOff * oscillatingPart);
    }
}
