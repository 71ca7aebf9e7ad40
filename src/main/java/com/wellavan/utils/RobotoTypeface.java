/*
 * Implements HPTypeface with Roboto fonts and an icons font read from the app's assets. Each
 * Typeface is created on first request and cached in a static field, so all instances share it
 * after the first load. The constructor, marked @Inject for the container, only stores the Context
 * used for asset access. Each set*FontOn method fetches its Typeface once and then applies it to
 * every view passed in.
 */
package com.wellavan.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.wellavan.ioc.Inject;

public class RobotoTypeface implements HPTypeface<RobotoTypeface.ROBOTO_FONT> {

    /**
     * Keys accepted by getTypeface; there is no icons key, and the icons font comes only from
     * getIconsTypeface.
     */
    public enum ROBOTO_FONT {
        ROBOTO_BOLD,
        ROBOTO_LIGHT,
        ROBOTO_MEDIUM,
        ROBOTO_REGULAR
    }

    private Context context;
    /**
     * Static caches shared across instances, null until their font is first requested.
     */
    private static Typeface ROBOTO_BOLD;
    private static Typeface ROBOTO_LIGHT;
    private static Typeface ROBOTO_MEDIUM;
    private static Typeface ROBOTO_REGULAR;
    private static Typeface ICONS_FONT;

    @Inject
    public RobotoTypeface(Context context) {
        this.context = context;
    }

    @Override
    public Typeface getTypeface(ROBOTO_FONT type) {
        switch (type) {
            case ROBOTO_BOLD:
                if (ROBOTO_BOLD == null) {
                    ROBOTO_BOLD = Typeface.createFromAsset(context.getAssets(),
                            "Roboto/Roboto-Bold.ttf");
                }
                return ROBOTO_BOLD;
            case ROBOTO_LIGHT:
                if (ROBOTO_LIGHT == null) {
                    ROBOTO_LIGHT = Typeface.createFromAsset(context.getAssets(),
                            "Roboto/Roboto-Light.ttf");
                }
                return ROBOTO_LIGHT;
            case ROBOTO_MEDIUM:
                if (ROBOTO_MEDIUM == null) {
                    ROBOTO_MEDIUM = Typeface.createFromAsset(context.getAssets(),
                            "Roboto/Roboto-Medium.ttf");
                }
                return ROBOTO_MEDIUM;
            case ROBOTO_REGULAR:
                if (ROBOTO_REGULAR == null) {
                    ROBOTO_REGULAR = Typeface.createFromAsset(context.getAssets(),
                            "Roboto/Roboto-Regular.ttf");
                }
                return ROBOTO_REGULAR;
            default:
                throw new RuntimeException("Font not defined");
        }
    }

    @Override
    public Typeface getRegularTypeface() {
        return getTypeface(ROBOTO_FONT.ROBOTO_REGULAR);
    }

    @Override
    public Typeface getBoldTypeface() {
        return getTypeface(ROBOTO_FONT.ROBOTO_BOLD);
    }

    /**
     * Loaded from the asset root rather than the Roboto folder, and cached the same way as the
     * other fonts.
     */
    @Override
    public Typeface getIconsTypeface() {
        if (ICONS_FONT == null) {
            ICONS_FONT = (Typeface.createFromAsset(context.getAssets(), "icons-font.ttf"));
        }
        return ICONS_FONT;
    }

    @Override
    public Typeface getMediumTypeface() {
        return getTypeface(ROBOTO_FONT.ROBOTO_MEDIUM);
    }

    @Override
    public void setMediumFontOn(TextView... views) {
        final Typeface font = getMediumTypeface();
        for(TextView view : views) {
            view.setTypeface(font);
        }
    }

    @Override
    public void setRegularFontOn(TextView... views) {
        final Typeface font = getRegularTypeface();
        for(TextView view : views) {
            view.setTypeface(font);
        }
    }

    @Override
    public void setBoldFontOn(TextView... views) {
        final Typeface font = getBoldTypeface();
        for(TextView view : views) {
            view.setTypeface(font);
        }
    }

    @Override
    public void setLightFontOn(TextView... views) {
        final Typeface font = getTypeface(ROBOTO_FONT.ROBOTO_LIGHT);
        for(TextView view : views) {
            view.setTypeface(font);
        }
    }

    @Override
    public void setIconsFontOn(TextView... views) {
        final Typeface font = getIconsTypeface();
        for(TextView view : views) {
            view.setTypeface(font);
        }
    }
}
