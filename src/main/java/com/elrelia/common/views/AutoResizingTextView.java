/*
 * Shrinks the text to two thirds of its starting size when the first line, measured at that
 * starting size, is wider than the view. Otherwise it keeps the starting size. The width comes
 * from the first layout pass after inflation and from later size changes. Each of those calls
 * setText again on the current text, so the size is chosen again.
 */
package com.elrelia.common.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class AutoResizingTextView extends TextView {

    // Variables
    private float width;
	/**
	 * Text size in pixels before any shrinking. Zero means it is not captured yet, and every later
	 * size choice is measured against this value.
	 */
	private float originalTextSize;


	/*
	 * Constructors
	 */
    public AutoResizingTextView(Context context) {
        super(context);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


	/*
	 * Layout
	 */

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
		originalTextSize = getTextSize();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so only the first layout pass sets the width here; later
                // changes arrive through onSizeChanged.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                width = getWidth();
                setText(getText());
            }
        });
    }

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		
		// setText can run before onFinishInflate, so the starting size is captured on whichever
		// comes first.
		if (originalTextSize == 0) {
			originalTextSize = getTextSize();
		}
		
        Paint paint = new Paint();
        paint.setTypeface(this.getTypeface());
        paint.setTextSize(originalTextSize);
                
        if (text != null) {
        	float textWidth;
        	String textString = text.toString();
        	// Only the text before the first line break is measured, so later lines never affect
        	// the size.
        	if( textString.toString().contains("\n") ) {
        		textWidth = paint.measureText( textString.split("\n")[0]);
        	} else {
        		textWidth = paint.measureText(textString);
        	}

        	// Until a width is known the text keeps its current size. Example: starting size 30px,
        	// first line measuring 250px in a 200px view, gives 20px.
        	if (width == 0) {
        		return;
        	}
        	if (Float.valueOf(textWidth).intValue() > width) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * 2 / 3);            	
        	} else {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        	}
        } else {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
	}
	
}
