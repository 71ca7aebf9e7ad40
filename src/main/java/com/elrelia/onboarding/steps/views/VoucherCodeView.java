/*
 * Rounded-corner wrapper around a voucher code field that forwards field events to a single
 * VoucherChangedListener. Each text change reports empty or changed, and the keyboard's Done
 * action asks the listener to apply the voucher. The field is looked up in onFinishInflate, so the
 * setters and getters work only after inflation; onDraw clips drawing to a rounded rectangle.
 */
package com.elrelia.onboarding.steps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelia.R;

public class VoucherCodeView extends RelativeLayout {

	/**
	 * voucherEmpty and voucherChanged fire on every text change, so a listener sees one call per
	 * edit, not one per state switch.
	 */
	public static interface VoucherChangedListener {
		public void voucherEmpty();
		public void voucherChanged();
		public void applyVoucher();
	}

	private VoucherChangedListener listener;
	private EditText voucherView;
	/**
	 * Pixel radius for the onDraw clip, shared with the onboarding button corner dimension.
	 */
	private int clippingRadious;
	
	public VoucherCodeView(Context context) {
		this(context, null);
	}

	public VoucherCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoucherCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Clearing the flag lets this ViewGroup run onDraw, where the rounded clip is applied on a
		// software layer.
		setWillNotDraw(false);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		clippingRadious = getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious);
	}
	
	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addVoucherChangedListener(VoucherChangedListener listener) {
		this.listener = listener;
	}
	
	public void setVoucherCode(String voucher) {
		voucherView.setText(voucher);
	}
	
	public String getVoucherCode() {
		return voucherView.getText().toString();
	}
	
	public void setVoucherHint(String hint) {
		voucherView.setHint(hint);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		voucherView = (EditText) findViewById(R.id.voucher_field);
		voucherView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence txt, int start, int before, int count) {
				// Fires during programmatic setVoucherCode too, not just typing.
				if (listener != null) {
					if (TextUtils.isEmpty(txt))
						listener.voucherEmpty();
					else
						listener.voucherChanged();
				}
			}
			
			@Override public void beforeTextChanged(CharSequence txt, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		voucherView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done is consumed even with no listener set, so the editor's default action never
				// runs for it.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (listener != null)
						listener.applyVoucher();
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Path clipPath = new Path();
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        clipPath.addRoundRect(rect, clippingRadious, clippingRadious, Path.Direction.CCW);
        clipPath.close();        
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
	}

	
	/**
	 * Replaces any focus listener already set on the field.
	 */
	public void setAnimatorListener(OnFocusChangeListener listener) {
		voucherView.setOnFocusChangeListener(listener);
	}
}
