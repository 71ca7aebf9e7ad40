/*
 * Drives the regional onboarding step, where the user finds their address by searching places
 * instead of typing a postcode. The RegionalPostCodeLayout reports typing, clearing, selection and
 * connection loss through the inner listener. The fragment also reports its own focus changes and
 * location lookups. Each of these events shows or hides the title and availability button and
 * moves the layout between a pushed-up and a resting position. A chosen or looked-up prediction
 * goes through validatePlace, which stores it in lastPrediction and sends its address and Google
 * place ID to the presenter.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.google.android.gms.location.places.Places;
import com.elrelia.R;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.model.Address;
import com.elrelia.model.Place;
import com.elrelia.onboarding.steps.listener.AutoCompletePlacesListener;
import com.elrelia.onboarding.steps.listener.PlacePredictionListener;
import com.elrelia.onboarding.steps.model.PlacePrediction;
import com.elrelia.onboarding.steps.services.PlacesLookupService;
import com.elrelia.onboarding.steps.views.postcode.RegionalPostCodeLayout;

public class RegionalPostcodeStepFragment extends BasePostCodeStepFragment<RegionalPostCodeLayout> {

  /**
   * The layout moves to this vertical position while the field has focus or the user is typing;
   * 0.3f is the resting position used everywhere else.
   */
  static final float PUSHED_UP_REGIONAL_POSITION = 0.05f;
  @BindView(R.id.titlecontainer) LinearLayout titleContainer;

  /**
   * This is set only by validatePlace. While it is null, checkAvailability validates the typed
   * text instead of a place.
   */
  private PlacePrediction lastPrediction;

  @Override
  protected int getLayoutResId() {
    return R.layout.fragment_step_postcode_regional;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The layout gets a Places geo-data client for its autocomplete queries, and its callbacks go
    // to the inner listener below.
    postCodeView.setGeoDataClient(Places.getGeoDataClient(getActivity(), null));
    postCodeView.setPlacesListener(new RegionalAutoCompletePlacesListener());
  }

  @Override
  public void setPostcodeAnimatorListener(){
      super.setPostcodeAnimatorListener();
      // Gaining focus hides the title and pushes the layout up. Losing focus hides the keyboard,
      // resets the button, returns to 0.3f and closes the results popup.
      postCodeTextView.setOnFocusChangeListener((v, hasFocus) -> {
        if (v != null) {
          ViewUtils.showView(titleContainer, !hasFocus);
          // The button is hidden on both gain and loss of focus, and only validatePlace shows it
          // again.
          ViewUtils.showView(availabilityButton, false);
          if (hasFocus) {
            animator.animateVerticalPositionTo(PUSHED_UP_REGIONAL_POSITION);
          } else {
            hideKeyboard();
            availabilityButton.setIdle();
            animator.animateVerticalPositionTo(0.3f);
            postCodeView.dismissResultsPopup();
          }
        }
      });

  }

  @Override
  public void onResume() {
    super.onResume();
    // The region filter and not-found text are reloaded from the presenter on every resume, and
    // the button stays hidden until a place is validated.
    postCodeView.setRegionFilter(presenter.getRegionFilter(), presenter.getAddressNotFoundText());
    ViewUtils.showView(availabilityButton,false);
  }

  @Override
  protected void checkAvailability() {
    // If a place was validated earlier, it is sent again with its coordinates. Otherwise only the
    // typed string goes to the presenter, as the last address field, with every other field empty.
    if (lastPrediction != null) {
      validatePlace(lastPrediction);
    } else {
      Address address = Address.fromAddressWithFields(
        Address.fromPostcode(""), "", "", "", postCodeView.getPostCodeString()
      );
      presenter.validateAddress(address);
    }
  }

  @Override
  protected void lookupLocation() {
    // A new lookup service is made per call. Each outcome first calls lookupComplete on the
    // layout, and both failure paths block the step with setCanStep(false).
    PlacesLookupService service = new PlacesLookupService(getActivity());
    service.getPrediction(new PlacePredictionListener() {
      @Override
      public void onSuccess(@NonNull PlacePrediction placePrediction) {
        postCodeView.lookupComplete();
        postCodeView.setDisplayText(placePrediction.getFullText());
        validatePlace(placePrediction);
      }

      @Override
      public void onFailed() {
        postCodeView.lookupComplete();
        // Only a failed lookup marks the address as not found; the no-connection path below skips
        // this.
        postCodeView.postCodeNotFound();
        showDisconnectedDialog();
        setCanStep(false);
      }

      @Override
      public void onNotConnected() {
        postCodeView.lookupComplete();
        showDisconnectedDialog();
        setCanStep(false);
      }
    });
  }

  @Override
  public void onDestroyView() {
    // Clearing the composite disposes its pending address subscriptions before the base class
    // tears down the view.
    postCodeView.addressCompositeDisposable.clear();
    super.onDestroyView();
  }

  /**
   * Both a typed-and-picked suggestion and a device-location lookup end here. It restores the
   * resting layout with the button visible and idle, then builds the address from the prediction's
   * two lines.
   */
  private void validatePlace(PlacePrediction placePrediction) {
    lastPrediction = placePrediction;
    ViewUtils.showView(titleContainer, true);
    ViewUtils.showView(availabilityButton,true);
    availabilityButton.setIdle();
    animator.animateVerticalPositionTo(0.3f);

    Address address = Address.fromAddressWithFields(
      Address.fromPostcode(""),
      placePrediction.getLine1(),
      placePrediction.getLine2(),
      "",
      ""
    );
    // The prediction's coordinates and country code are attached as a custom lat/long geocode. A
    // prediction built from an autocomplete entry without coordinates carries 0.0 for both.
    address = Address.fromAddressWithLocation(address,
      placePrediction.getLatitude(), placePrediction.getLongitude(),
      placePrediction.getCountryCode(), Address.GeocodeSource.CUSTOM_LAT_LONG
    );
    // The place ID is "-1" when the prediction came from the default ID rather than from the
    // Places data.
    presenter.validateAddress(address, new com.elrelia.model.Place(Place.Provider.GOOGLE, placePrediction.getPlaceId()));
  }

  /**
   * Receives the autocomplete layout's events and maps each one to title and button visibility and
   * a layout position.
   */
  private class RegionalAutoCompletePlacesListener implements AutoCompletePlacesListener {

    @Override
    public void placeSelected(PlacePrediction placePrediction) {
      hideKeyboard();
      validatePlace(placePrediction);
    }

    @Override
    public void placeFieldIsTyping() {
      ViewUtils.showView(titleContainer, false);
      ViewUtils.showView(availabilityButton,false);
      animator.animateVerticalPositionTo(PUSHED_UP_REGIONAL_POSITION);
    }

    @Override
    public void placeFieldIsCleared() {
      ViewUtils.showView(titleContainer, true);
      ViewUtils.showView(availabilityButton,false);
      animator.animateVerticalPositionTo(0.3f);
      availabilityButton.setIdle();
    }

    @Override
    public void placesNotConnected() {
      // Unlike a failed location lookup, this path does not call setCanStep(false).
      hideKeyboard();
      showDisconnectedDialog();
    }

    @Override
    public void findMyLocationSelected() {
      ViewUtils.showView(titleContainer, true);
      ViewUtils.showView(availabilityButton,false);
    }

  }



}
