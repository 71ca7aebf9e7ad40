/*
 * A Dialog that renders a DialogPresenter as a title, an optional description, a close button and
 * one full-width button per presenter action. onCreate binds the views, loads two fade animations
 * and draws the first presenter through refreshView, which rebuilds the whole button list from the
 * presenter on every call. setPresenter refreshes in place when the new presenter has the same
 * class, and otherwise fades the content out, rebuilds it and fades it back in, holding a
 * GlobalIdlingCounter entry meanwhile. Button clicks go through the shared listener, which hands
 * String input to TextFieldDialogPresenter and then calls actionSelected with the button's index.
 * cancel() is routed to presenter.closeDialog.
 */
package com.wellavan.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavan.android.R;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.dialog.DialogPresenter;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.utils.DimensionUtils;
import com.wellavan.utils.GlobalIdlingCounter;
import com.wellavan.utils.HPTypeface;

public class DialogPresenterView<T extends DialogPresenter> extends Dialog {

    /**
     * The single path from the action buttons to the presenter; refreshView's click handlers call
     * userInputAndSubmit with the button's index and the result of getDialogContentUserInput.
     */
    protected final DialogListener listener = new DialogListener() {

        @Override
        public void dismiss() {
            DialogPresenterView.this.dismiss();
        }

        @Override
        public void userInput(int presenterAction, Object userInput) {
            // nothing to do here
        }

        @Override
        public void userInputAndSubmit(int presenterAction, Object userInput) {
            // A null presenter makes the click a no-op instead of failing.
            if (presenter == null) {
                return;
            }

            // Input is stored in a text-field presenter before the action runs, so the presenter
            // sees the typed value when it handles the action; non-String input is ignored by the
            // helper.
            if (presenter instanceof TextFieldDialogPresenter) {
                setUserInputForTextFieldDialogPresenter(userInput);
            }
            presenter.actionSelected(presenterAction);
        }

        @Override
        public void facebookLike() { }
    };

    /**
     * Obtained from Container in the constructor and used only to mark the animated presenter swap
     * as busy.
     */
    protected GlobalIdlingCounter globalIdlingCounter;

    /**
     * Written only by setIsCancelled; cancel() does not change it.
     */
    boolean isCancelled = false;
    private TextView titleTextView;
    private TextView descriptionTextView;
    /**
     * Protected so subclasses can add or inspect buttons; refreshView clears it on each call.
     */
    protected LinearLayout actionButtonsLinearLayout;
    private ImageView closeButton;

    protected T presenter;
    /**
     * Both animations are created in onCreate, so an animated swap through setPresenter needs the
     * dialog to have been created first.
     */
    private Animation updateInAnimation;
    private Animation updateOutAnimation;

    public DialogPresenterView(final Context context, final T presenter) {
        this(context, presenter, R.style.DialogThemeNoTitle);
    }

    public DialogPresenterView(final Context context, final T presenter, final int dialogThemeResId) {
        super(context, dialogThemeResId);

        // Runs before the presenter field is assigned, so an override of inflateLayout sees a null
        // presenter.
        inflateLayout();

        this.presenter = presenter;
        globalIdlingCounter = Container.obtain(GlobalIdlingCounter.class);
    }

    protected void inflateLayout() {
        setContentView(R.layout.dialog_presenter_view);
    }

    /** Override this method if there is any resume required. */
    public void onResume() {
    }

    /** Override this method if there is any pause required. */
    public void onPause() {
    	hideKeyboard();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window enter and exit animations come from the DialogTheme style, whatever theme the
        // constructor received.
        getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

        updateInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        updateOutAnimation =  AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        actionButtonsLinearLayout = (LinearLayout) findViewById(R.id.actionButtonsLinearLayout);
        titleTextView = (TextView) findViewById(R.id.dialogTitle);
        descriptionTextView = (TextView) findViewById(R.id.dialogDescription);

        final HPTypeface hpTypeface = Container.obtain(HPTypeface.class);
        // Subclass layouts may omit the description view, so the font is applied only to the views
        // that exist.
        if (descriptionTextView != null) {
            hpTypeface.setRegularFontOn(titleTextView, descriptionTextView);
        } else {
            hpTypeface.setRegularFontOn(titleTextView);
        }

        closeButton = (ImageView) findViewById(R.id.closeButton);

        // Draws the presenter passed to the constructor; refreshView dereferences the presenter,
        // so it must be non-null by now.
        refreshView();
    }

    public void setPresenter(T presenter) {
        // Same class swaps instantly; a different class, or no previous presenter, takes the faded
        // path. Example: replacing one TextFieldDialogPresenter with another refreshes at once.
        if (this.presenter != null && this.presenter.getClass() == presenter.getClass()) {
            this.presenter = presenter;
            refreshView();
        } else {
            this.presenter = presenter;
            refreshViewWithAnimation();
        }
    }

    private void refreshViewWithAnimation() {
        // The key is the class name joined to this instance's hash code, and the decrement at the
        // end of the fade-in builds the same string, so each increment is matched by exactly one
        // decrement.
        globalIdlingCounter.increment(String.valueOf(getClass().getName() + this.hashCode()));
        updateInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                globalIdlingCounter.decrement(String.valueOf(DialogPresenterView.this.getClass().getName() + DialogPresenterView.this.hashCode()));
            }
        });

        // The decor view's first child holds the whole dialog content, so the fade covers title,
        // description and buttons together.
        final View rootView = ((ViewGroup) getWindow().getDecorView()).getChildAt(0);

        updateOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Content is rebuilt while fully faded out, then faded back in, so the new
                // presenter never flashes in half-drawn.
                refreshView();
                rootView.startAnimation(updateInAnimation);
            }
        });
        rootView.startAnimation(updateOutAnimation);
    }
    
    /**
     * Rebuilds every button from scratch, so colours or visibility set through setButtonColorResId
     * or updateButtonVisibility last only until the next call.
     */
    protected void refreshView() {
        if (titleTextView != null) {
        	titleTextView.setText(presenter.getTitle());
        }

        if (closeButton != null) {
            closeButton.setVisibility(presenter.isDismissible() ? View.VISIBLE : View.INVISIBLE);
            // The handler reads the presenter field when clicked, so after a swap it checks the
            // current presenter's dismissibility, not the one that was active when the handler was
            // set.
            closeButton.setOnClickListener(v -> {
                if (presenter.isDismissible()) {
                    presenter.closeDialog();
                }
            });
        }

        actionButtonsLinearLayout.removeAllViews();

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 10 dp margins on every side of each button, converted to pixels for the current display.
        final int scaledPadding = (int) DimensionUtils.dpToPx(actionButtonsLinearLayout, 10);
        final int scaledPaddingTopBottom = (int) DimensionUtils.dpToPx(actionButtonsLinearLayout, 10);
        layoutParams.setMargins(scaledPadding, scaledPaddingTopBottom,
        		scaledPadding, scaledPaddingTopBottom);

        // Button i is bound to action i; the count is read from the presenter on each pass.
        for (int actionIndex = 0; actionIndex < presenter.getActionCount(); actionIndex++) {
            final AppCompatButton button = new AppCompatButton(getContext());

            button.setLayoutParams(layoutParams);
            button.setText(presenter.getActionLabel(actionIndex).toUpperCase());
            button.setTextColor(Color.WHITE);
            // getButtonColorResId returns a resolved colour value, which is what
            // setBackgroundColor takes.
            button.setBackgroundColor(getButtonColorResId(actionIndex));

            Container.obtain(HPTypeface.class).setRegularFontOn(button);

            // Disabled actions get no click handler, and getButtonColorResId gives them the grey
            // background.
            if (presenter.isActionEnabled(actionIndex)) {
                final int actionIndexForClick = actionIndex;
                button.setOnClickListener(v -> {
                    // User input is read at click time, so it reflects what the dialog content
                    // holds at that moment.
                    listener.userInputAndSubmit(actionIndexForClick, getDialogContentUserInput());
                });
            } else {
                button.setOnClickListener(null);
            }

            actionButtonsLinearLayout.addView(button);
        }

        // Hook that runs after the buttons are built; the default only fills the description.
        setDialogContentView();
    }

    protected void setDialogContentView() {
        if (descriptionTextView != null) {
            descriptionTextView.setText(presenter.getMessage());
        }
    }

    /** Get the color which should be presented as background
     * for the button. Default: Primary green */
    protected int getButtonColorResId(final int index) {
        // Index past the action count or a disabled action gives light grey; an enabled action
        // uses the presenter's colour if it has one, else primary green. Example: two actions,
        // index 3 gives grey.
        if (presenter.getActionCount() > index) {
            if (presenter.isActionEnabled(index)) {
                if (presenter.hasActionColor(index)) {
                    return presenter.getActionColor(index);
                } else {
                    return getContext().getResources().getColor(R.color.primary_green);
                }
            } else {
                return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
            }
        } else {
            return getContext().getResources().getColor(R.color.primary_light_grey_for_dialog);
        }
    }
    
    /** Sets the specified background color to the button at specified index 
     * in button list. */
    public void setButtonColorResId(final int index, final int colorResId) {
        // Indexes past the last button are ignored.
        if (actionButtonsLinearLayout.getChildCount() > index) {
            final View childAt = actionButtonsLinearLayout.getChildAt(index);
            childAt.setBackgroundColor(colorResId);
        }
    }
    
    /** Updates the visibility of the button at specified index 
     * in button list. */
    public void updateButtonVisibility(final int index, final boolean isVisible) {
        if (actionButtonsLinearLayout.getChildCount() > index) {
        	// GONE also removes the button's space from the layout, unlike INVISIBLE.
        	final int visibility = isVisible ? View.VISIBLE : View.GONE;
            actionButtonsLinearLayout.getChildAt(index).setVisibility(visibility);
        }
    }

    /** Override this method if you need specified user input for your request.
     * Invoked when an enabled action button is clicked. */
    protected Object getDialogContentUserInput() {
        // The default null reaches the listener unchanged, and a text-field presenter then keeps
        // its text because the value is not a String.
        return null;
    }

    /** Method for handling TextFieldDialogPresenter child */
    private void setUserInputForTextFieldDialogPresenter(final Object userInput) {
        if ( ! (userInput instanceof String)) {
            return;
        }

        ((TextFieldDialogPresenter) presenter).setText((String) userInput);
    }

    /** Shows the default soft keyboard. */
    public void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // shown can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /** Hides the default soft keyboard. */
    public void hideKeyboard() {
    	// Skipped while the owning activity is finishing.
    	if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
    		return;
    	}

    	final View view = getCurrentFocus();
    	// A focused view is needed for its window token; with no focus or a hidden dialog nothing
    	// is done.
    	if (view != null && isShowing()) {
    		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    }

    /**
     * Empty hook for subclasses that receive activity results.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public boolean isCancelled() {
		return isCancelled;
	}

	public void setIsCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	public void setTitleColor(final int titleColor) {
		titleTextView.setTextColor(titleColor);
	}

    public T getPresenter() {
        return presenter;
    }

    @Override
    public void cancel() {
        // Back press and outside touch reach here; the dialog is not dismissed directly and
        // super.cancel is not called, so the presenter decides whether and how it closes.
        presenter.closeDialog();
    }
}
