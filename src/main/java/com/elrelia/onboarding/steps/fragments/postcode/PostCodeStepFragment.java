/*
 * Concrete postcode step that validates the typed postcode through the presenter and finds the
 * device location by connecting the location manager with itself as the callback. It also moves
 * the layout up while the postcode field has focus.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import com.elrelia.R;
import com.elrelia.model.Address;
import com.elrelia.onboarding.steps.views.postcode.PostCodeLayout;

public class PostCodeStepFragment extends BasePostCodeStepFragment<PostCodeLayout> {

    @Override
    protected void checkAvailability() {
        presenter.validateAddress(Address.fromPostcode(postCodeView.getPostCodeString()));
    }

    @Override
    protected void lookupLocation() {
        // When connect reports failure, the button is returned to idle.
        if (!getLocationManager().connect(getActivity(), this)) {
            availabilityButton.setIdle();
        }
    }

    @Override
    public void setPostcodeAnimatorListener() {
        super.setPostcodeAnimatorListener();
        // Gaining focus pushes the layout to 0.2; losing focus returns it to 0.3 and hides the
        // keyboard.
        postCodeTextView.setOnFocusChangeListener((view, isFocused) -> {
            if (view != null) {
                animator.animateVerticalPositionTo(isFocused ? PUSHED_UP_POSITION : STARTING_POSITION);
                if (!isFocused) {
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_step_postcode;
    }
}
