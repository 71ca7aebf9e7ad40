/*
 * Adapts Animator.AnimatorListener so that end and cancel both route to one overridable hook,
 * onCancelOrEnd, while start and repeat do nothing.
 */
package com.wellavan.animations;

import android.animation.Animator;

public class AnimationListener implements Animator.AnimatorListener 
{
	@Override
	public void onAnimationEnd(Animator animation) 
	{
		onCancelOrEnd(animation);
	}

	@Override
	public void onAnimationCancel(Animator animation) 
	{
		onCancelOrEnd(animation);
	}
	
	public void onCancelOrEnd(Animator animation) 
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation) 
	{
	}

	@Override
	public void onAnimationStart(Animator animation) 
	{
	}
}
