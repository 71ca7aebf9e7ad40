/*
 * Base class for onboarding step fragments. It styles the optional title and description views,
 * saves and restores its StepInfo under the class's simple name, and falls back to the
 * application's presenter on resume. A tap on the root view becomes a forward step through the
 * host activity, which must implement Steppable. A touch listener swallows the release of a drag
 * of 100 pixels or more, so such a drag does not count as a tap.
 */
package com.elrelia.onboarding.steps.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.onboarding.steps.model.StepInfo;
import com.elrelia.onboarding.steps.views.AnimatedListTextView;
import com.elrelia.presenter.OnboardingPresenter;

public abstract class StepFragment extends Fragment {

	private StepInfo stepInfo;
	/**
	 * The host activity, cast in onAttach; a host that does not implement Steppable makes that
	 * cast throw ClassCastException.
	 */
	private Steppable steppable;
	/**
	 * Defaults to true; it is only stored and returned here.
	 */
	private boolean canStep = true;

	protected AnimatedListTextView title;
	protected AnimatedListTextView description;

	protected OnboardingPresenter presenter;

	/**
	 * Position of the last ACTION_DOWN, used to measure the drag when the finger lifts.
	 */
	private double lastTouchX;
	private double lastTouchY;

	/**
	 * Stores the StepInfo for this fragment.
	 */
	public void setStepInfo(StepInfo stepInfo) {
		this.stepInfo = stepInfo;
	}

	public void setPresenter(OnboardingPresenter presenter) { this.presenter = presenter; }

	public void setCanStep(boolean canStep) {
		this.canStep = canStep;
	}

	public boolean canStep() {
		return canStep;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		steppable = (Steppable) getActivity();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the step info saved in onSaveInstanceState.
		if(savedInstanceState != null && savedInstanceState.containsKey(StepInfo.class.getSimpleName())) {
			setStepInfo((StepInfo) savedInstanceState.getSerializable(StepInfo.class.getSimpleName()));
		}

		title = view.findViewById(R.id.title);
		description = view.findViewById(R.id.description);

		HPTypeface typeface = Container.obtain(HPTypeface.class);
		if(title != null) {
			typeface.setRegularFontOn(title);
		}
		if(description != null) {
			typeface.setRegularFontOn(description);
		}


		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					lastTouchX = motionEvent.getX();
					lastTouchY = motionEvent.getY();
				} else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Straight-line distance between press and release. For example, down at (0,0)
					// and up at (60,80) gives 100, which is consumed, while up at (30,40) gives 50
					// and lets the click through.
					double disSquared = Math.pow(motionEvent.getX() - lastTouchX, 2) + Math.pow(motionEvent.getY() - lastTouchY,2);
					double distance = Math.sqrt(disSquared);
					// Do not allow onClick to be triggered from a long drag which is not a swipe.
					if (distance >= 100) {
						return true;
					}
				}

				// Returning false for every other event leaves it to the view, so the click
				// listener below still receives ordinary taps.
				return false;
			}
		});
		view.setOnClickListener((view1) -> StepFragment.this.next(true));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(stepInfo != null) outState.putSerializable(StepInfo.class.getSimpleName(), stepInfo);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(presenter == null) {
			// Fall back to the application's presenter if none was set.
			presenter = ElreliaApplication.getAppFacade().getOnboardingPresenter();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Taps on the root view call this with true, and the direction goes to the host unchanged.
	 */
	protected void next(boolean stepForward) {
		steppable.step(stepForward);
	}

	/**
	 * Hide the keyboard if visible.
	 */
	protected void hideKeyboard() {
		Activity activity = getActivity();
		if(activity == null) {
			AppLog.e("Activity returned is null. Has the calling fragment been detached from an activity?");
			return;
		}
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		View view = activity.getWindow().getDecorView();

		if (view == null || inputManager == null) {
			AppLog.e("Failed to get view or input method manager");
			return;
		}
		// Hides the keyboard using the decor view's window token, then sets the soft input mode so
		// the keyboard stays hidden when the window regains focus.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
