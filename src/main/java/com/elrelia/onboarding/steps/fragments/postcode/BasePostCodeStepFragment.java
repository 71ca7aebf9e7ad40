/*
 * Runs the onboarding step where the user types or locates a postcode and learns whether the
 * service covers it. A click on the availability button is filtered, debounced and checked locally
 * with the presenter, then handed to the subclass's checkAvailability. The location button asks
 * for fine-location permission and then calls the subclass's lookupLocation. onConnected records
 * the fix and requests addresses, and lookupCompleted picks a postcode from the geocoded results
 * and validates it. The presenter answers through the listener callbacks, which update the button,
 * progress bar and canStep, and a coverage result schedules the move to the next step while
 * isMovingToNextStep blocks new clicks and location requests.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.wellavan.dialogs.MessageDialog;
import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.GeocodedAddress;
import com.wellavan.service.LocationService;
import com.wellavan.utils.GlobalIdlingCounter;
import com.wellavan.utils.HPTypeface;
import com.wellavan.utils.RobotoTypeface;
import com.jakewharton.rxbinding2.view.RxView;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.locations.LocationCallbacks;
import com.elrelia.common.locations.LocationManager;
import com.elrelia.common.locations.LocationManagerFactory;
import com.elrelia.common.permission.ActivityPermissionsResolver;
import com.elrelia.common.permission.OnPermissionsResolvedCallback;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.common.utils.ViewUtils;
import com.elrelia.model.Address;
import com.elrelia.onboarding.OnboardingActivity;
import com.elrelia.onboarding.steps.fragments.FinalDynamicStepFragment;
import com.elrelia.onboarding.steps.fragments.StepFragment;
import com.elrelia.onboarding.steps.views.AvailabilityButton;
import com.elrelia.onboarding.steps.views.postcode.PostCodeLayout;
import com.elrelia.onboarding.steps.views.postcode.PostCodeViewActions;
import com.elrelia.presenter.OnboardingPresenter;
import com.elrelia.presenter.OnboardingPresenterListener;
import com.elrelia.service.CustomerAppConfigurationService;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BasePostCodeStepFragment<V extends PostCodeLayout> extends StepFragment implements OnboardingPresenterListener, LocationCallbacks {
    /**
     * Vertical positions handed to the TextViewVerticalAnimator: the layout rests at 0.3 and moves
     * to 0.2 while the subclass's postcode field has focus, and it returns to 0.3 once a coverage
     * check completes.
     */
    static final float STARTING_POSITION = 0.3f;
    static final float PUSHED_UP_POSITION = 0.2f;

    /**
     * Delay in milliseconds before advancing to the next step, and before finishing the activity
     * from the connection-error dialog.
     */
    public static final int DELAY_IN_MILLIS = 1500;
    /**
     * This field is also assigned from the application facade in onCreateView, which replaces any
     * injected value.
     */
    @Inject
    GlobalIdlingCounter globalIdlingCounter;
    @BindView(R.id.postcode)
    V postCodeView;
    @BindView(R.id.postcode_field)
    EditText postCodeTextView;
    @BindView(R.id.check_availability)
    AvailabilityButton availabilityButton;
    @BindView(R.id.progresscheck)
    ProgressBar progressCheck;
    @BindView(R.id.sign_in)
    TextView signIn;
    @BindView(R.id.already_have_account)
    TextView already_have_account;
    @BindView(R.id.titlecontainer)
    LinearLayout titleContainer;
    @BindView(R.id.postcode_constraint_layout)
    ConstraintLayout constraintLayout;
    /**
     * Keeps showDisconnectedDialog from stacking dialogs; it is cleared when the user picks try
     * again or when the dialog is dismissed.
     */
    boolean isShowingError = false;

    private static final String KEY_POSTCODE = "postcode";

    private LocationManager locationManager;
    TextViewVerticalAnimator animator;
    /**
     * Postcode read from saved state in onActivityCreated and written back into the view by
     * onResume when it is not empty.
     */
    private String postCode;
    private Unbinder unbinder;
    /**
     * True from the moment a next step is scheduled until the delayed next(false) has run; while
     * it is set, availability clicks are dropped and findLocation returns early.
     */
    private final AtomicBoolean isMovingToNextStep = new AtomicBoolean(false);
    /**
     * Coordinates from the last onConnected, used as the reference point when lookupCompleted
     * measures the distance to each geocoded address.
     */
    private double lastLat;
    private double lastLng;

    /**
     * @return The layout resource id.
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Called only after the typed postcode has passed local validation, with the progress bar
     * already showing.
     */
    protected abstract void checkAvailability();

    /**
     * Called once fine-location permission has been granted.
     */
    protected abstract void lookupLocation();

    @Override
    public void setPresenter(OnboardingPresenter presenter) {
        super.setPresenter(presenter);
        // Registers this fragment for the presenter's lookup and validation callbacks; onResume
        // registers it again on every resume.
        presenter.setListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Set here so the counter exists before onViewCreated subscribes to the button clicks that
        // use it.
        globalIdlingCounter = ElreliaApplication.getAppFacade().getGlobalIdlingCounter();
        // The step starts blocked and is unblocked by a restored postcode, a successful location
        // lookup or a completed coverage check.
        setCanStep(false);
        final View view = inflater.inflate(getLayoutResId(), container, false);
        // Binding has to happen before the view is returned, because onViewCreated and later
        // callbacks use the bound fields; onDestroyView releases it.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        if (title != null) {
            final HPTypeface typeface = Container.obtain(HPTypeface.class);
            title.setTypeface(typeface.getTypeface(RobotoTypeface.ROBOTO_FONT.ROBOTO_MEDIUM));
        }

        Container.obtain(HPTypeface.class).setBoldFontOn(signIn);

        final String signIn_temp = Container.obtain(LocalisationProvider.class).localise("signin_dialog_sign_in_button_label");

        SpannableString content = new SpannableString(signIn_temp);
        // The whole localised sign-in label, from index 0 to its end, is underlined.
        content.setSpan(new UnderlineSpan(), 0, signIn_temp.length(), 0);
        signIn.setText(content);

        already_have_account.setText(Container.obtain(LocalisationProvider.class).localise("obp_already_have_account"));

        signIn.setOnClickListener(clickedView -> ElreliaApplication.getAppFacade().signInSelected());
        postCodeView.clearFocus();

        // Animate the layout as the postcode field gains or loses focus
        setPostcodeAnimatorListener();

        // Clicks made during a step transition are dropped, and each remaining click increments
        // the idling counter. A burst of clicks within 500 ms collapses into its last click, which
        // is handled on the main thread.
        RxView.clicks(availabilityButton)
                .filter(click -> !isMovingToNextStep.get())
                .doOnNext(unit -> globalIdlingCounter.increment("Availability button"))
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                // The click can arrive after onDestroyView, when unbind() has set the views to null.
                .filter(unit -> postCodeView != null)
                .subscribe(unit -> locallyVerifyPostcode(view));
    }

    /**
     * Subclasses override this to add focus behaviour and must call super first, so that animator
     * exists before their listener uses it.
     */
    public void setPostcodeAnimatorListener() {
        animator = new TextViewVerticalAnimator(constraintLayout);
    }

    /**
     * Empty text is rejected before the presenter is asked. A valid postcode clears the button
     * label and shows the progress bar while checkAvailability runs. In both cases the
     * idling-counter entry added by the click is cleared.
     */
    private void locallyVerifyPostcode(View view) {
        final String postCode = postCodeView.getPostCodeString();
        if (!postCode.isEmpty() && presenter.isValidPostcode(postCode)) {
            availabilityButton.setText("");
            ViewUtils.showView(progressCheck, true);
            checkAvailability();
        } else {
            showInvalidPostcodeDialog(view);
        }
        globalIdlingCounter.clear("Availability button");
    }

    /**
     * The positive button has an empty handler, so it only closes the dialog and leaves the
     * entered text for the user to correct.
     */
    private void showInvalidPostcodeDialog(View view) {
        new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                .setTitle(Container.obtain(LocalisationProvider.class).localise("invalid_postcode"))
                .setMessage(Container.obtain(LocalisationProvider.class).localise("address_item_invalid_reason_invalid_postcode"))
                .setPositiveButton(Container.obtain(LocalisationProvider.class).localise("try_again"), (dialog, which) -> {
                })
                .create()
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saves the text currently in the view, which onActivityCreated reads back when the
            // fragment is recreated.
            outState.putString(KEY_POSTCODE, postCodeView.getPostCodeString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.setListener(this);
        // A new location manager is fetched on every resume because onPause disconnects the
        // previous one.
        locationManager = LocationManagerFactory.getLocationManager();
        progressCheck.setVisibility(View.GONE);

        // The button label depends on whether the step is already unblocked, for example after a
        // postcode was restored.
        if (canStep()) {
            availabilityButton.setText(presenter.getPostcodeButtonCoveredText());
            availabilityButton.setIdle();
        } else {
            availabilityButton.setText(Container.obtain(LocalisationProvider.class).localise("obp_postcode_button_checkAvailabilty"));
            availabilityButton.setIdle();
        }

        int inputType;
        // Maps the configured keyboard type to an input class: 2 gives a number keypad, 3 a phone
        // keypad, and 1 or any other value plain text.
        switch (Container.obtain(CustomerAppConfigurationService.class).getPostcodeKeyboardType()) {
            case 2:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case 1:
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        postCodeView.setPostcodeHint(presenter.getPostcodeHint(), inputType);

        // Installed again on each resume; it routes the location button, manual entry, typing and
        // formatting to this fragment and the presenter.
        postCodeView.setPostcodeViewActionListener(new PostCodeViewActions() {
            @Override
            public void requestMyPostcode() {
                postCodeView.lookupStarted();
                availabilityButton.setIdle();
                // Qualified call to the outer fragment's findLocation from inside the anonymous
                // class.
                BasePostCodeStepFragment.this.findLocation();
            }

            @Override
            public void manualPostCodeUpdate(String newPostCode) {
                postCodeView.lookupStarted();
                // Manual entry skips local validation and sends an address built from the postcode
                // straight to the presenter.
                presenter.validateAddress(Address.fromPostcode(newPostCode));
            }

            @Override
            public void postcodeBeingEntered(String newPostCode) {
                availabilityButton.setText(Container.obtain(LocalisationProvider.class).localise("obp_postcode_button_checkAvailabilty"));
                availabilityButton.setIdle();
                // Any edit resets the button label, and the step is blocked when the new text is
                // empty or invalid; a valid edit leaves canStep as it was.
                if (newPostCode.isEmpty() || !presenter.isValidPostcode(newPostCode)) {
                    setCanStep(false);
                }
            }

            @Override
            public String formatPostcode(String newPostCode) {
                return presenter.formatPostcode(newPostCode);
            }
        });

        title.setText(presenter.getPostcodeCheckerTitle());

        description.setText(presenter.getPostcodeCheckerMessage());

        // The restored postcode goes into the view only after the listener and hint are set.
        if (TextUtils.isNotEmpty(postCode)) {
            postCodeView.setPostcode(postCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        locationManager.disconnect();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-empty restored postcode unblocks the step; with no saved key, canStep keeps the
        // false value set in onCreateView.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSTCODE)) {
            postCode = savedInstanceState.getString(KEY_POSTCODE);
            setCanStep(!TextUtils.isEmpty(postCode));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached before unbind(), which sets postCodeTextView to null.
        postCodeTextView.setOnFocusChangeListener(null);
        unbinder.unbind();
    }

    @Override
    public void postcodeLookupStarted() {

    }

    @Override
    public void onLocationError(String errorMessage) {
        // A location failure ends the lookup spinner and shows the not-found state without
        // changing canStep.
        postCodeView.postCodeNotFound();
        postCodeView.lookupComplete();
    }

    @Override
    public void onConnected(double lat, double lng) {
        lastLat = lat;
        lastLng = lng;
        // The fix is stored before the address search so that lookupCompleted can rank results by
        // their distance from it.
        locationManager.findAddress(lat, lng);
    }

    @Override
    public void lookupStarted() {
        postCodeView.lookupStarted();
    }

    /**
     * Considers only addresses that have a postal code and keeps two nearest candidates: one for
     * codes shorter than five characters and one for codes of five or more. The longer kind wins
     * whenever one exists, so 'AB1' at 200 m and 'AB12 3CD' at 900 m yield 'AB12 3CD'. The
     * empty-string checks let the first candidate of each kind win, even though both distances
     * start at 0.
     */
    @Override
    public void lookupCompleted(List<GeocodedAddress> results, boolean searchFailed) {
        postCodeView.lookupComplete();
        LocationService locationService = Container.obtain(LocationService.class);
        String fullPostcode = "";
        String shortPostcode = "";
        double fullDistance = 0,
                shortDistance = 0,
                postcodeLat = 0,
                postcodeLng = 0,
                shortLat = 0,
                shortLng = 0;
        for (GeocodedAddress address : results) {
            if (!TextUtils.isEmpty(address.getPostalCode())) {
                Log.d("POSTCODE", address.getPostalCode());
                double distance = locationService.getDistanceInMetresBetween(lastLat, lastLng, address.getLatitude(), address.getLongitude());
                if (address.getPostalCode().length() < 5){
                    if (distance < shortDistance || shortPostcode.isEmpty()){
                        shortPostcode = address.getPostalCode();
                        shortLat = address.getLatitude();
                        shortLng = address.getLongitude();
                        shortDistance = distance;
                    }
                } else {
                    if (distance < fullDistance || fullPostcode.isEmpty()) {
                        fullPostcode = address.getPostalCode();
                        postcodeLat = address.getLatitude();
                        postcodeLng = address.getLongitude();
                        fullDistance = distance;
                    }
                }
            }
        }
        if (!fullPostcode.isEmpty()){
            postCodeView.setPostcode(fullPostcode);
            // Copied into effectively final locals because the lambda cannot capture variables
            // that the loop reassigns.
            double finalPostcodeLat = postcodeLat;
            double finalPostcodeLng = postcodeLng;
            // After 500 ms, unless the view was unbound in the meantime, the progress bar is shown
            // and the postcode read back from the view is validated with the chosen coordinates.
            // The step is unblocked at the same time.
            postCodeView.postDelayed(() -> {
                if (postCodeView == null) {
                    return;
                }
                progressCheck.setVisibility(View.VISIBLE);
                availabilityButton.setText("");
                Address parsedAddress = new Address(0, "", "", "", postCodeView.getPostCodeString(), "", "", finalPostcodeLat, finalPostcodeLng, Address.GeocodeSource.FULL_ADDRESS);
                presenter.validateAddress(parsedAddress);
                setCanStep(true);
            }, 500);
        } else if (!shortPostcode.isEmpty()){
            postCodeView.setPostcode(shortPostcode);
            double finalShortLat = shortLat;
            double finalShortLng = shortLng;
            // A short code gets the same delayed validation, and its address is also tagged
            // FULL_ADDRESS.
            postCodeView.postDelayed(() -> {
                if (postCodeView == null) {
                    return;
                }
                progressCheck.setVisibility(View.VISIBLE);
                availabilityButton.setText("");
                Address parsedAddress = new Address(0, "", "", "", postCodeView.getPostCodeString(), "", "", finalShortLat, finalShortLng, Address.GeocodeSource.FULL_ADDRESS);
                presenter.validateAddress(parsedAddress);
                setCanStep(true);
            }, 500);
        } else {
            // No result had a postal code, which includes an empty result list, so the step is
            // blocked.
            postCodeView.postCodeNotFound();
            setCanStep(false);
        }
    }

    @Override
    public void lookupFailed(Throwable error, boolean searchFailSilently) {
        postCodeView.lookupComplete();
        availabilityButton.setIdle();
        // The toast and the state reset happen only while the fragment is attached, because they
        // need the activity.
        if (isAdded() && !isDetached()) {
            Toast.makeText(getActivity(), presenter.getNoWifiOrInternetErrorMessage(), Toast.LENGTH_LONG).show();
            postCodeView.postCodeNotFound();
            setCanStep(false);
        }
    }

    @Override
    public void postcodeLookupComplete(boolean isCovered) {
        // Presenter callbacks can arrive after onDestroyView has set the bound views to null.
        if (postCodeView == null) {
            return;
        }
        postCodeView.lookupComplete();
        progressCheck.setVisibility(View.GONE);
        animator.animateVerticalPositionTo(STARTING_POSITION);
        if (isCovered) {
            availabilityButton.setIdle();
            availabilityButton.setText(presenter.getPostcodeButtonCoveredText());
        } else {
            availabilityButton.setUncovered();
            availabilityButton.setText(presenter.getPostcodeButtonNotCoveredText());
        }
        // Covered and uncovered results both unblock the step and trigger the automatic move, and
        // the coverage result is passed on.
        setCanStep(true);
        moveToNextStep(isCovered);
    }

    @Override
    public void postcodeLookupFailed(Throwable error) {
        if (postCodeView == null) {
            return;
        }
        postCodeView.lookupComplete();
        availabilityButton.setIdle();
        progressCheck.setVisibility(View.GONE);
        // The button goes back to its check-availability label so the user can retry; the dialog
        // is shown only while the fragment is attached.
        availabilityButton.setText(Container.obtain(LocalisationProvider.class).localise("obp_postcode_button_checkAvailabilty"));
        if (isAdded() && !isDetached()) {
            showDisconnectedDialog();
        }
    }

    @Override
    public void postcodeInvalid(String title, String message) {
        // Shows the presenter's title and message, ends the spinner, relabels the button with the
        // try-again text and blocks the step.
        MessageDialog.showAlertDialog(getActivity(), title, message);
        postCodeView.lookupComplete();
        availabilityButton.setIdle();
        progressCheck.setVisibility(View.GONE);
        availabilityButton.setText(presenter.getTryAgainText());
        setCanStep(false);
    }

    /**
     * Creates the manager on first use when onResume has not yet supplied one.
     */
    protected LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = LocationManagerFactory.getLocationManager();
        }
        return locationManager;
    }

    private void findLocation() {
        // Location requests are refused during the delay before the next step.
        if (isMovingToNextStep.get()) {
            AppLog.w("Ignoring find location request as we are moving to next step");
            return;
        }
        hideKeyboard();
        new ActivityPermissionsResolver().askForFineLocationPermission(getActivity(), new OnPermissionsResolvedCallback() {
            @Override
            public void onGranted(String permission) {
                lookupLocation();
            }

            @Override
            public void onDenied(String permission) {
                // A denial, or a request to show the rationale, only ends the lookup spinner that
                // requestMyPostcode started.
                postCodeView.lookupComplete();
            }

            @Override
            public void onShouldShowRationale(String permission) {
                postCodeView.lookupComplete();
            }
        });
    }

    protected void showDisconnectedDialog() {
        if (!isShowingError) {
            isShowingError = true;
            // Try again only clears the flag. Continue finishes the activity after 1500 ms and
            // reports the walkthrough as completed.
            getActivity().runOnUiThread(() -> MessageDialog.showAlertChoiceDialog(getActivity(),
                    presenter.getConnectionErrorTitle(), presenter.getNoWifiOrInternetErrorMessage(),
                    presenter.getTryAgainText(), presenter.getContinueButtonText(), new MessageDialog.AlertCallback() {
                        @Override
                        public void positiveSelected() {
                            isShowingError = false;
                        }

                        @Override
                        public void negativeSelected() {
                            new Handler().postDelayed(() -> {
                                getActivity().finish();
                                ElreliaApplication.getAppFacade().walkthroughCompleted();
                            }, DELAY_IN_MILLIS);
                        }
                    }).setOnDismissListener(dialog -> {
                isShowingError = false;
            }));
        }
    }

    /**
     * Postcode lookup has completed so we automatically move to the next step.
     *
     * @param isCovered boolean representing if you are covered by the service.
     */
    private void moveToNextStep(boolean isCovered) {
        // Needs a live activity that is not finishing and that has a next step; otherwise nothing
        // is scheduled and isMovingToNextStep stays false.
        if (getActivity() != null && !getActivity().isFinishing()) {
            StepFragment nextStepFragment = ((OnboardingActivity) getActivity()).getNextStep();
            if (nextStepFragment != null) {
                isMovingToNextStep.set(true);
                // The final step is told the coverage result before it is shown.
                if (nextStepFragment instanceof FinalDynamicStepFragment) {
                    ((FinalDynamicStepFragment) nextStepFragment).setPostCodeState(isCovered);
                }
                // next(false) runs after 1500 ms, and only then is the flag cleared, which
                // re-enables clicks and location requests.
                new Handler().postDelayed(() -> {
                    next(false);
                    isMovingToNextStep.set(false);
                }, DELAY_IN_MILLIS);
            }
        }
    }
}
