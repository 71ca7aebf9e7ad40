/*
 * Lets callers push a single float value into an implementing object.
 */
package com.wellavan.animations;

public interface YInterpolable 
{
	void setYInterpolator(float y);
}
