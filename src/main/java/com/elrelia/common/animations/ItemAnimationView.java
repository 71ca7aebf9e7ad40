/*
 * Draws a quantity picker whose value comes from its own width. On every frame the current width
 * is turned into an item count. The count is shown as a number or a remove glyph and as a
 * background colour. Outside compact mode it is also shown as a stack of icon glyphs over a
 * basket. In increase mode the stack shows the chosen count; in decrease mode it shows what
 * remains of initialQuantity. When the count changes between frames, an ObjectAnimator drives the
 * interpolator property, whose setter invalidates the view so the newest item slides and fades in
 * or out. Callers supply the parent size through onParentSizeChange and the starting quantity
 * through setQuantity, then read and reset the result with close.
 */
package com.elrelia.common.animations;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.elrelia.R;

public class ItemAnimationView extends View {
    private static final int DEFAULT_NUMBER_OF_ITEMS = 5;
    private static final int DEFAULT_DISABLE_COLOR_ID = R.color.primary_very_light_grey;
    private static final int DEFAULT_LIMIT_COLOR_ID = R.color.primary_red;
    private static final int DEFAULT_DECREASE_COLOR_ID = R.color.primary_orange;
    private static final int DEFAULT_INCREASE_COLOR_ID = R.color.primary_dark_green;
    /**
     * Previous frame's count: updateDeltas copies dQuantity here before recomputing it, and
     * updateBackground and drawItems compare the two to detect a change.
     */
    private int pdQuantity = -1;
    /**
     * Count derived from the view width in updateDeltas, clamped to maxQuantityChange and, in
     * decrease mode, to initialQuantity.
     */
    private int dQuantity;
    private int initialQuantity;

    //Border properties
    private int marginBottom;
    private int marginSide;

    //Item Properties
    private int iconTextSize;
    private int indicatorTextSize;
    /**
     * Animation progress written by the ObjectAnimator via setInterpolator: at 0 the animated item
     * is at startingPoint and transparent, at 1 it rests in its slot; the overshoot interpolator
     * can push it slightly past 1.
     */
    private float interpolator;
    private boolean isUpAnimation;
    private int pilePressure;
    private boolean increaseAnimation;
    private int disableColor;
    private int increaseColor;
    private int decreaseColor;
    private int limitColor;
    private boolean isDisabled;
    private ExtendedCanvas extendedCanvas;
    private String indicatorPrefix;
    private int swipeAnimationStart;
    private int swipeFingerSpace;
    private boolean isLeftAlignment;
    private int maxQuantityChange;
    /**
     * Stays 0 until onParentSizeChange runs; updateDeltas splits it, minus swipeAnimationStart,
     * into maxQuantityChange equal steps.
     */
    private int parentWidth;
    private int parentHeight;
    /**
     * Y from which an added item enters and toward which a removed one leaves; wrap sets it four
     * basket widths above drawY.
     */
    private int startingPoint;
    private boolean compactMode;

    public ItemAnimationView(Context context) {
        this(context, null);
    }

    public ItemAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            return;
        }

        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProductAnimationView,
                        0, 0);

        try {
            // Only the value 2 enables isLeftAlignment or, for itemAnimationType, decrease mode;
            // the default 1 or any other value leaves them off.
            isLeftAlignment = a.getInt(R.styleable.ProductAnimationView_itemAlignment,1)==2;
            increaseAnimation = a.getInt(R.styleable.ProductAnimationView_itemAnimationType,1) != 2;

            indicatorPrefix = a.getString(R.styleable.ProductAnimationView_indicatorPrefix);

            maxQuantityChange = a.getInt(R.styleable.ProductAnimationView_maxQuantityChange,DEFAULT_NUMBER_OF_ITEMS);
            marginBottom = a.getDimensionPixelSize(R.styleable.ProductAnimationView_marginBottom, 50);
            marginSide = a.getDimensionPixelSize(R.styleable.ProductAnimationView_marginSide, 50);

            iconTextSize = a.getDimensionPixelSize(R.styleable.ProductAnimationView_iconSize, 50);
            indicatorTextSize = a.getDimensionPixelSize(R.styleable.ProductAnimationView_prefixSize, 50);

            swipeFingerSpace = a.getDimensionPixelSize(R.styleable.ProductAnimationView_swipeFingerSpace, 50);
            swipeAnimationStart = a.getDimensionPixelSize(R.styleable.ProductAnimationView_swipeAnimationStart, 50);

            disableColor = a.getColor(R.styleable.ProductAnimationView_disableColor, getResources().getColor(DEFAULT_DISABLE_COLOR_ID));
            increaseColor = a.getColor(R.styleable.ProductAnimationView_increaseColor, getResources().getColor(DEFAULT_INCREASE_COLOR_ID));
            decreaseColor = a.getColor(R.styleable.ProductAnimationView_decreaseColor, getResources().getColor(DEFAULT_DECREASE_COLOR_ID));
            limitColor = a.getColor(R.styleable.ProductAnimationView_limitColor, getResources().getColor(DEFAULT_LIMIT_COLOR_ID));

            pilePressure = a.getDimensionPixelSize(R.styleable.ProductAnimationView_pilePressure, 1);

            compactMode = a.getBoolean(R.styleable.ProductAnimationView_compactMode, false);
        } finally {
            a.recycle();
        }

        // Built last because the ExtendedCanvas constructor reads indicatorTextSize, iconTextSize,
        // marginSide and marginBottom.
        extendedCanvas = new ExtendedCanvas();
    }

    public void onParentSizeChange(int width, int height){
        //The finger space is taken off the usable width
        parentWidth = width - swipeFingerSpace;

        parentHeight = height;

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(disableColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()){
            return;
        }
        // wrap must run first each frame: it recomputes drawX, drawY and startingPoint from the
        // current canvas size.
        extendedCanvas.wrap(canvas);
        if(!compactMode){
            extendedCanvas.drawBasket();
        }
        // A disabled view stops after the basket, so dQuantity is not recomputed and neither the
        // indicator nor any items are drawn.
        if (isDisabled) {
            return;
        }
        updateDeltas();
        updateBackground();
        extendedCanvas.drawIndicator();
        if(compactMode){
            return;
        }
        if (increaseAnimation) {
            drawItems(pdQuantity, dQuantity);
        } else {
            // Decrease mode draws what remains. Example: maxQuantityChange 5, initialQuantity 3,
            // count going from 0 to 1 gives 3 items before and 2 now, so drawItems animates one
            // item out.
            int alteredQuantity = Math.min(maxQuantityChange, initialQuantity) - (Math.max(dQuantity, 0));
            int alteredQuantity1 = Math.min(maxQuantityChange, initialQuantity) - (pdQuantity);
            drawItems(alteredQuantity1, alteredQuantity);
        }
    }

    private void drawItems(int pdq, int dq) {
        ObjectAnimator objectAnimator;
        // An animation starts only when the count differs from the previous frame; otherwise
        // isUpAnimation and interpolator keep their last values.
        if (dq > pdq) {
            interpolator = 1;
            isUpAnimation = false;
            objectAnimator = ObjectAnimator.ofFloat(this, "interpolator", 0f, 1f);
            objectAnimator.setDuration(200);
            objectAnimator.setInterpolator(new OvershootInterpolator(1.05f));
            objectAnimator.start();
        } else if (dq < pdq) {
            interpolator = 0;
            isUpAnimation = true;
            objectAnimator = ObjectAnimator.ofFloat(this, "interpolator", 1f, 0f);
            objectAnimator.setDuration(200);
            objectAnimator.start();
        }
        // The animated item occupies the slot just above the settled ones. Going from 3 to 2, two
        // books stay and the third slot animates out. Going from 2 to 3, the same two stay and the
        // third slot animates in.
        if (isUpAnimation) {
            extendedCanvas.drawBooks(Math.max(dq, 0));
            extendedCanvas.drawBook(dq + 1, interpolator);
        } else {
            extendedCanvas.drawBooks(Math.max(dq - 1, 0));
            extendedCanvas.drawBook(dq, interpolator);
        }
    }

    private void updateDeltas() {
        int currentSwipeAnimation = getWidth();
        // Integer arithmetic before conversion: parentWidth 1000, swipeAnimationStart 100 and
        // maxQuantityChange 5 give 900/5 = 180 px per item; a width of 500 then yields
        // (500-100)/180 = 2.2, truncated to 2.
        float perItemWidth = (parentWidth-swipeAnimationStart)/(maxQuantityChange);
        pdQuantity = dQuantity;
        // Widths up to swipeAnimationStart give 0, so no item counts until the view grows past
        // that offset.
        dQuantity =  Float.valueOf(Math.max(0,currentSwipeAnimation - swipeAnimationStart)/perItemWidth).intValue();
        //Clamping the number of items.
        if(dQuantity>maxQuantityChange){
            dQuantity=maxQuantityChange;
        }
        if(!increaseAnimation && (dQuantity > initialQuantity)){
            dQuantity = initialQuantity;
        }
    }

    public void setQuantity(int q) {
        initialQuantity = q;
        if (increaseAnimation) {
            isDisabled = false;
        } else {
            // In decrease mode a zero quantity disables the view; increase mode is never disabled
            // here.
            if (q == 0) {
                isDisabled = true;
            } else {
                isDisabled = false;
            }
        }
    }

    public int close() {
        int res = dQuantity;
        dQuantity = 0;
        // Decrease mode negates the count, so removing 3 returns -3; the reset makes a second
        // close return 0 unless a draw recomputes the count in between.
        return increaseAnimation?res:-res;
    }

    private void updateBackground() {
        // Colours change only on frames where the count moved; in decrease mode limitColor marks a
        // count that has reached initialQuantity.
        if (pdQuantity == dQuantity) {
            return;
        }
        if (dQuantity == 0) {
            setBackgroundColor(disableColor);
            return;
        }
        if (increaseAnimation) {
            setBackgroundColor(increaseColor);
            return;
        }
        if (dQuantity >= initialQuantity) {
            setBackgroundColor(limitColor);
        } else {
            setBackgroundColor(decreaseColor);
        }
    }

    /**
     * Setter for the "interpolator" property, driven by the ObjectAnimator.
     */
    @SuppressWarnings("unused")
    public void setInterpolator(float v) {
        invalidate();
        interpolator = v;

    }

    /**
    * Sets some quantity for playing for tutorial. Can be used to test.
    **/
    public void setQuantityForTutorial(){
        // Only initialQuantity changes; isDisabled keeps whatever setQuantity last set.
        initialQuantity = 5;
    }

    private class ExtendedCanvas {
        private static final String BASKET = "a";
        private static final String BOOK = "b";
        private static final String REMOVE = "Z";
        private Canvas canvas;

        private Paint textPaint = new Paint();
        private final Typeface textTypeFace;
        private final Typeface iconTypeFace;

        private Paint basketPaint;
        private Paint bookPaint;
        private int basketMeasure;
        private int bookMeasure;

        private int drawX;
        private int drawY;
        private int marginX;
        private int marginY;

        ExtendedCanvas() {

            textPaint.setDither(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(indicatorTextSize);
            HPTypeface typeface = Container.obtain(HPTypeface.class);
            textTypeFace = typeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_BOLD);
            iconTypeFace = typeface.getIconsTypeface();
            textPaint.setTypeface(textTypeFace);

            basketPaint = new Paint();
            basketPaint.setColor(Color.WHITE);
            basketPaint.setTextSize(iconTextSize);
            basketPaint.setAntiAlias(true);
            basketPaint.setTypeface(iconTypeFace);

            bookPaint = new Paint();
            bookPaint.setColor(Color.WHITE);
            bookPaint.setTextSize(iconTextSize/2);
            bookPaint.setAntiAlias(true);
            bookPaint.setTypeface(iconTypeFace);

            basketMeasure = Float.valueOf(basketPaint.measureText(BASKET)).intValue();
            bookMeasure = Float.valueOf(bookPaint.measureText(BASKET)).intValue();
            marginX = basketMeasure / 2 + marginSide;
            marginY = marginBottom;
        }

        void wrap(Canvas c) {
            canvas = c;
            // marginX is half the basket width plus marginSide, so drawX is the basket's centre,
            // measured from the right edge when isLeftAlignment is set and from the left
            // otherwise.
            if (isLeftAlignment) {
                drawX = canvas.getWidth() - marginX;
            } else {
                drawX = marginX;
            }
            if(compactMode){
                // Example: height 100 and indicatorTextSize 40 give 50 + 20 - 4 = 66.
                drawY = Float.valueOf(getHeight()/2 + indicatorTextSize/2 - 0.1f*indicatorTextSize).intValue();
            } else {
                drawY = canvas.getHeight() - marginY;
            }
            // startingPoint is updated only when four basket widths fit above drawY; otherwise it
            // keeps its previous value, initially 0.
            if (drawY > basketMeasure * 4) {
                startingPoint = drawY - basketMeasure * 4;
            }
        }

        /**
         * Draws the given number of books in the basket.
         */
        void drawBooks(int q) {
            for (int i = 0; i < q; i++) {
                drawBook(i);
            }
        }

        /**
         * Draws a single book.
         */
        private void drawBook(int index) {
            float drawBookX = (drawX - bookMeasure / 2);
            // Items stack upward in steps of half a book width from a base indicatorTextSize/2 +
            // basketMeasure/3 above drawY, and getPressure then pushes them down.
            float drawBookY = (indicatorTextSize / 2 + basketMeasure / 3) + (index) * bookMeasure / 2;
            drawBookY = drawY - drawBookY + getPressure();
            canvas.drawText(BOOK, drawBookX, drawBookY, bookPaint);
        }

        /**
         * Draws a single book, faded and positioned by the animation progress.
         */
        private void drawBook(int index, float m) {
            float drawBookX = (drawX - bookMeasure / 2);
            float drawBookY = (indicatorTextSize / 2 + basketMeasure / 3) + (index - 1) * bookMeasure / 2;
            drawBookY = drawY - drawBookY + getPressure();
            // Alpha is full from half progress: m 0.25 gives 127, m 0.5 or more gives 255; the Y
            // then moves linearly from startingPoint at m 0 to the resting slot at m 1.
            float lm = 2 * m;
            int alpha = (int) ((lm >= 1 ? 1.0f : lm) * 255);
            bookPaint.setAlpha(alpha);
            drawBookY = startingPoint + ((drawBookY - startingPoint) * m);
            canvas.drawText(BOOK, drawBookX, drawBookY, bookPaint);
            // Restored because settled items are drawn with the same paint and must stay opaque.
            bookPaint.setAlpha(255);
        }

        /**
         * Returns the pressure applied on the last item.
         */
        private float getPressure() {
            int actualQuantity;
            if(increaseAnimation){
                actualQuantity  = dQuantity;
            } else {
                actualQuantity = Math.min(maxQuantityChange, initialQuantity) - (Math.max(dQuantity,0));
            }
            // Truncation yields 1 only while interpolator is at or above 1, which adds one extra
            // step of pressure.
            int intMultiplier = Float.valueOf(interpolator).intValue();
            if (actualQuantity == 0) {
                return 0;
            } else {
                if(actualQuantity==1){
                    return 0;
                }
                // Example: pilePressure 1 px, four items and interpolator 1 give 1 * (1 + 2) = 3
                // px; zero or one item gives no shift.
                return pilePressure * (intMultiplier + (actualQuantity - 2));
            }
        }

        /**
         * Draws the basket.
         */
        void drawBasket() {
            int drawBasketY = drawY - indicatorTextSize / 2;
            int drawBasketX = drawX - basketMeasure / 2;
            canvas.drawText(BASKET, drawBasketX, drawBasketY, basketPaint);
        }

        /**
         * Draws the item quantity indicator.
         */
        void drawIndicator() {

            String text = indicatorPrefix + dQuantity;
            float yOffset = 0;
            // In decrease mode, once the count reaches initialQuantity the number is replaced by
            // the REMOVE glyph in the icon typeface, lowered by an eighth of the text size.
            if (dQuantity >= initialQuantity && !increaseAnimation) {
                text = REMOVE;
                textPaint.setTypeface(iconTypeFace);
                yOffset = indicatorTextSize / 8.0f;
            } else {
                textPaint.setTypeface(textTypeFace);
            }

            if(dQuantity == 0){
                return;
            }
            // Half the measured width is subtracted so the text is centred on drawX.
            float length = textPaint.measureText(text) / 2;
            float drawX = this.drawX - length;

            canvas.drawText(text, drawX, drawY + yOffset, textPaint);
            textPaint.setTypeface(textTypeFace);
        }
    }
}
