/*
 * Final onboarding step that shows either a voucher field with a submit button (postcode covered)
 * or an email field with a continue message (postcode not covered), as chosen by setPostCodeState.
 * onCreateView binds the views, and onViewCreated runs the base-class setup and builds the
 * vertical animator. onActivityCreated reads the saved voucher and email text, and onResume
 * attaches the listeners, copies the presenter texts and reapplies the stored postcode flag. The
 * walkthrough completes through the app facade when the voucher button is pressed with an empty
 * field, after a voucher is applied, or when the email view reports completion.
 */
package com.elrelia.onboarding.steps.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.wellavan.dialogs.MessageDialog;
import com.wellavan.ioc.Container;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.onboarding.steps.fragments.postcode.TextViewVerticalAnimator;
import com.elrelia.onboarding.steps.views.EmailView;
import com.elrelia.onboarding.steps.views.VoucherCodeView;

public class FinalDynamicStepFragment extends StepFragment {

    private VoucherCodeView voucherCodeView;
    private EmailView emailView;
    private LinearLayout continuemsg;
    private TextView moveNextMessage;
    private RelativeLayout voucherSubmitLayout;
    private ImageView submitVoucherArrow;
    private Button submitvoucher;
    private ConstraintLayout constraintLayout;
    private String email;
    private String voucher;
    private TextViewVerticalAnimator animator;

    /**
     * Vertical positions passed to the animator: the smaller value when a field's animator
     * listener reports visible, the larger when it reports hidden.
     */
    static final float PUSHED_UP_POSITION = 0.2f;
    static final float STARTING_POSITION = 0.3f;

    /**
     * Kept so that onResume can reapply the last layout chosen by setPostCodeState.
     */
    private boolean postcodeCovered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_final_dynamic, container, false);
        voucherCodeView = view.findViewById(R.id.voucher);
        emailView = view.findViewById(R.id.email);
        continuemsg = view.findViewById(R.id.continuemsg);
        moveNextMessage = view.findViewById(R.id.movenextmessage);
        voucherSubmitLayout = view.findViewById(R.id.vouchersubmit);
        submitVoucherArrow = view.findViewById(R.id.voucherarrow);
        submitvoucher = view.findViewById(R.id.voucherbutton);
        constraintLayout = view.findViewById(R.id.vouchers_and_email_constraint_layout);

        HPTypeface typeface = Container.obtain(HPTypeface.class);
        typeface.setMediumFontOn(continuemsg.findViewById(R.id.movenextmessage));

        view.setOnClickListener(null);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious));
        gradientDrawable.setColor(getResources().getColor(R.color.primary_blue));
        submitvoucher.setBackground(gradientDrawable);

        // Pressing the continue message moves on to the next step.
        continuemsg.setOnClickListener((view1) -> next(true));

        emailView.clearFocus();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HPTypeface typeface = Container.obtain(HPTypeface.class);
        // title can be null because StepFragment only finds it when the layout contains
        // R.id.title.
        if(title != null) {
            title.setTypeface(typeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_MEDIUM));
        }
        emailView.clearFocus();

        // Shift the views on screen.
        animator = new TextViewVerticalAnimator(constraintLayout);
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(voucherCodeView != null) {
            // Only non-empty values are saved, so onActivityCreated finds a key only when there
            // was text to keep.
            String voucher = voucherCodeView.getVoucherCode();
            if(!TextUtils.isEmpty(voucher)) outState.putString("voucher", voucher);
        }
        if(emailView != null) {
            String email = emailView.getEmail();
            if(!TextUtils.isEmpty(email)) outState.putString("email", email);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values are applied in onResume and then set to null, so they fill the fields once
        // instead of overwriting later edits on every resume.
        if(savedInstanceState != null && savedInstanceState.containsKey("voucher")) {
            voucher = savedInstanceState.getString("voucher");
        }
        if(savedInstanceState != null && savedInstanceState.containsKey("email")) {
            email = savedInstanceState.getString("email");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Falls back to a lookup in the activity when the field was not bound from this fragment's
        // layout.
        if(voucherCodeView == null) {
            voucherCodeView = getActivity().findViewById(R.id.voucher);
        }

        // An empty voucher ends the walkthrough at once; a non-empty one goes through
        // applyVoucher, which completes it after a delay.
        submitvoucher.setOnClickListener(view -> {
            if (TextUtils.isEmpty(voucherCodeView.getVoucherCode())) {
                ElreliaApplication.getAppFacade().walkthroughCompleted();
            } else {
                applyVoucher();
            }
        });

        voucherCodeView.addVoucherChangedListener(new VoucherCodeView.VoucherChangedListener() {

            @Override
            public void voucherEmpty() {
                // The button label switches between the presenter's ignore text and check text,
                // and the arrow shows only with the ignore label.
                submitvoucher.setText(presenter.getVoucherButtonIgnoreText());
                submitVoucherArrow.setVisibility(View.VISIBLE);
            }

            @Override
            public void voucherChanged() {
                submitvoucher.setText(presenter.getVoucherButtonCheckText());
                submitVoucherArrow.setVisibility(View.GONE);
            }

            @Override
            public void applyVoucher() {
                // Lets the voucher view start the same apply path as the button.
                FinalDynamicStepFragment.this.applyVoucher();
            }
        });

        if(voucher != null && !voucher.isEmpty()) {
            voucherCodeView.setVoucherCode(voucher);
            voucher = null;
        }

        if(emailView == null) {
            emailView = getActivity().findViewById(R.id.email);
        }

        emailView.setSubmissionListener(new EmailView.EmailSubmissionListener() {
            @Override
            public void onError(String message) {
                // Errors appear in an alert dialog with a fixed title; a successful submission
                // completes the walkthrough.
                MessageDialog.showAlertDialog(getActivity(), "Communication Error", message);
            }

            @Override
            public void onComplete() {
                ElreliaApplication.getAppFacade().walkthroughCompleted();
            }
        });
        if(email != null && !email.isEmpty()) {
            emailView.setEmail(email);
            email = null;
        }

        // presenter is normally already set by StepFragment.onResume, which runs first through
        // super.onResume.
        if(presenter != null) {
            // Sync the presenter with the email view.
            emailView.setPresenter(presenter);
            emailView.setEmailHint(presenter.getEmailFieldHint());
            moveNextMessage.setText(presenter.getEmailButtonIgnoreText());
            submitvoucher.setText(presenter.getVoucherButtonIgnoreText());
            voucherCodeView.setVoucherHint(presenter.getVoucherFieldHint());
        }
        // Reapplies the stored flag on every resume, so the visible fields match it after the
        // views are recreated.
        setPostCodeState(postcodeCovered);
    }

    private void applyVoucher() {
        // 1500 ms means the walkthrough completes 1.5 seconds after the facade runs the voucher
        // callback.
        int delay = 1500; // delay before completing the walkthrough
        // The Handler is created inside the callback, so it binds to the looper of whichever
        // thread runs that callback, and that thread must have one.
        ElreliaApplication.getAppFacade().applyVoucher(voucherCodeView.getVoucherCode(), () -> new Handler().postDelayed(() -> {
            ElreliaApplication.getAppFacade().walkthroughCompleted();
        }, delay));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Needs the views from onCreateView, the animator from onViewCreated, and non-null presenter,
     * title and description. The flag is stored first so that onResume can reapply it.
     */
    public void setPostCodeState(boolean postcodeCovered) {
        this.postcodeCovered = postcodeCovered;
        if(postcodeCovered) {
            voucherCodeView.setVisibility(View.VISIBLE);
            voucherSubmitLayout.setVisibility(View.VISIBLE);
            // Only the field that is shown drives the animator: it pushes the layout up when the
            // field reports visible, and moves it back and hides the keyboard when it reports
            // hidden.
            voucherCodeView.setAnimatorListener((voucherCodeView, visible) -> {
                if(voucherCodeView != null) {
                    animator.animateVerticalPositionTo(visible ? PUSHED_UP_POSITION : STARTING_POSITION);
                    if(!visible) hideKeyboard();
                } });
            emailView.setVisibility(View.GONE);
            continuemsg.setVisibility(View.GONE);
            // AnimatedListTextView takes a list, so the single title and description are each
            // wrapped in a one-element list.
            title.setText(ImmutableList.of(presenter.getPostcodeCoveredTitle()));
            description.setText(ImmutableList.of(presenter.getPostcodeCoveredDescription()));
            emailView.clearFocus();
        } else {
            emailView.setVisibility(View.VISIBLE);
            continuemsg.setVisibility(View.VISIBLE);

            emailView.setAnimatorListener((emailView, visible) -> {
                if(emailView != null) {
                    animator.animateVerticalPositionTo(visible ? PUSHED_UP_POSITION : STARTING_POSITION);
                    if(!visible) hideKeyboard();
                }
            });
            voucherCodeView.setVisibility(View.GONE);
            voucherSubmitLayout.setVisibility(View.GONE);
            title.setText(ImmutableList.of(presenter.getPostcodeNotCoveredTitle()));
            description.setText(ImmutableList.of(presenter.getPostcodeNotCoveredDescription()));
            emailView.clearFocus();
        }

    }
}
