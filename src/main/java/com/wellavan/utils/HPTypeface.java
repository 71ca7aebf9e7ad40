/*
 * Contract for a font provider: getters return Typefaces by style or by a key of type T, and the
 * set*FontOn methods apply one style to any number of TextViews.
 */
package com.wellavan.utils;

import android.graphics.Typeface;
import android.widget.TextView;

public interface HPTypeface<T> {
    public Typeface getRegularTypeface();

    public Typeface getBoldTypeface();

    public Typeface getIconsTypeface();

    public Typeface getMediumTypeface();

    public Typeface getTypeface(T font);

    public void setRegularFontOn(TextView... views);

    public void setBoldFontOn(TextView... views);

    public void setLightFontOn(TextView... views);

    public void setMediumFontOn(TextView... views);

    public void setIconsFontOn(TextView... views);
}
