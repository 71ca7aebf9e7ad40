/*
 * Rounded-corner form that holds an email field, a submit image button inside a container, and a
 * progress bar, all looked up by id in onFinishInflate. Each edit to the field recolours the
 * container and enables the button only when the text matches Patterns.EMAIL_ADDRESS. Pressing
 * submit hides the keyboard and sends the text through the presenter, showing the progress bar in
 * place of the button until the request ends, then reports to the EmailSubmissionListener.
 * setPresenter must be called before a submit, and the setters that touch the field work only
 * after inflation has finished.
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
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.request.Request;
import com.wellavan.request.RequestException;
import com.wellavan.request.RequestListener;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.presenter.OnboardingPresenter;

/** View that contains the email field and a button to submit the email
 * 
 */
public class EmailView extends RelativeLayout {
	
	/** Listener used to notify error or complete of email submission
	 * 
	 */	
	public static interface EmailSubmissionListener {
		/**
		 * Receives a localised message; called only for failures that are not connectivity errors.
		 */
		public void onError(String message);
		public void onComplete(); 
	}

	private EmailSubmissionListener listener;
	private EditText emailView;
	private ImageButton submitButton;
	private ProgressBar progress;
	private OnboardingPresenter presenter;
	RelativeLayout buttonContainer;
	/**
	 * Corner radius in pixels for the clip path in onDraw, read once in init from the same
	 * dimension the onboarding buttons use.
	 */
	private int clippingRadious;

	public EmailView(Context context) {
		this(context, null);
	}

	public EmailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A ViewGroup skips onDraw by default, so this flag is cleared to let the rounded clip
		// run; the software layer makes clipPath draw on a software canvas.
		setWillNotDraw(false);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		clippingRadious = getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious);
	}
	
	public void setPresenter(OnboardingPresenter presenter) {
		this.presenter = presenter;
	}
	
	/** Setter for the email hint
	 * @param emailHint The email hint we want to put in the field
	 */
	public void setEmailHint(String emailHint) {
		// emailView is only assigned in onFinishInflate, so this and the other field setters throw
		// NullPointerException if called earlier.
		emailView.setHint(emailHint);
	}
	
	/** Setter for the email text
	 * @param email The text to put in the emailView field
	 */
	public void setEmail(String email) {
		emailView.setText(email);
	}
	
	/** Getter for the email entered
	 * @return The email entered in the emailView field
	 */
	public String getEmail() {
		return emailView.getText().toString();
	}
	
	public void setSubmissionListener(EmailSubmissionListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
		this.buttonContainer = (RelativeLayout) findViewById(R.id.buttoncontainer);
		this.emailView = (EditText) findViewById(R.id.email_field);
		this.submitButton = (ImageButton) findViewById(R.id.submit);
		// Starts disabled and is enabled only by validate accepting the text.
		this.submitButton.setEnabled(false);
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ElreliaActivity) getContext()).hideKeyboard();
				onSubmit();
			}
		});

		// Returning true consumes touches that reach the container itself, so they are not passed
		// to views beneath it.
		buttonContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		emailView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence txt, int start, int before, int count) {
				// Empty text gets the disabled colour rather than the invalid one, so clearing the
				// field is not shown as an error.
				if (TextUtils.isEmpty(txt)) {
					buttonContainer.setBackgroundColor(getResources().getColor(R.color.button_disabled_color));
					submitButton.setEnabled(false);
				} else {
					validate(txt);
				}
			}
			
			@Override public void beforeTextChanged(CharSequence txt, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done re-runs validation on non-empty text and returns true so the editor's
				// default handling of Done is skipped; other actions return false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (!TextUtils.isEmpty(emailView.getText().toString()))
						validate(emailView.getText());
					return true;
				}
				return false;
			}
		});
	}

	private void validate(CharSequence txt) {
		if (!TextUtils.isEmpty(txt) && Patterns.EMAIL_ADDRESS.matcher(txt).matches()) {
			buttonContainer.setBackgroundColor(getResources().getColor(R.color.product_list_price));
			submitButton.setEnabled(true);
		} else {
			buttonContainer.setBackgroundColor(getResources().getColor(R.color.invalid_email));
			submitButton.setEnabled(false);
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw from the canvas size, so the rounded corners follow any
		// resize.
		Path clipPath = new Path();
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        clipPath.addRoundRect(rect, clippingRadious, clippingRadious, Path.Direction.CCW);
        clipPath.close();        
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
	}
	
	private void onSubmit() {
		presenter.subscribeEmail(emailView.getText().toString(), new RequestListener() {
			
			@Override
			public void requestStarted(Request request) {
				submitButton.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void requestFailed(RequestException exception, boolean isConnectivityError, Request request) {
				progress.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				// Connectivity failures only restore the button; other failures send the localised
				// no_wifi_or_connection_email string to the listener and log the exception.
				if (!isConnectivityError && listener != null) {
					listener.onError(Container.obtain(LocalisationProvider.class).localise("no_wifi_or_connection_email"));
					Log.e("EMAIL", "An error occurred submitting an email", exception);
				}
			}
			
			@Override
			public void requestCompleted(Object result, Request request) {
				progress.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
				if (listener != null)
					listener.onComplete();
			}
		});
	}

	public void setAnimatorListener(OnFocusChangeListener listener) {
		emailView.setOnFocusChangeListener(listener);
	}
}
