/*
 * Extends the postcode box into a place search limited to one country. After inflation it replaces
 * the parent's formatting watcher and done handling with a debounced RxBinding text stream. Each
 * quiet spell of typing feeds loadPopupWhenRequired, which refilters the PlaceArrayAdapter and
 * shows a ListPopupWindow of predictions anchored under the field. setGeoDataClient must run
 * before setRegionFilter, and both are needed before typing reaches three characters. Tapping a
 * prediction is handled by AutocompleteItemClickListener, which writes back through
 * setPostcodeTextNoWatcher and dismisses the popup. The myLocationSelected flag keeps text written
 * by a location lookup from being treated as typing.
 */
package com.elrelia.onboarding.steps.views.postcode;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListPopupWindow;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.GeoDataClient;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.elrelia.R;
import com.elrelia.onboarding.steps.adapter.PlaceArrayAdapter;
import com.elrelia.onboarding.steps.listener.AutoCompletePlacesListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RegionalPostCodeLayout
        extends PostCodeLayout
        implements PlaceArrayAdapter.PlaceStatusListener {

    private static final long DELAY_MILLIS = 200L;
    private Filter locationFilter;
    private Handler handler;
    private Runnable filterRunnable;
    private ListPopupWindow popupWindow;
    /**
     * Shadows the parent's private field of the same name. Both are set to the same postcode_field
     * view during inflation.
     */
    private EditText postcodeFieldView;
    PlaceArrayAdapter mPlaceArrayAdapter;
    GeoDataClient mGeoDataClient;
    public CompositeDisposable addressCompositeDisposable;
    AutoCompletePlacesListener listener;
    private boolean myLocationSelected;

    public RegionalPostCodeLayout(final Context context) {
        this(context, null);
    }

    public RegionalPostCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RegionalPostCodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Created during field initialisation, after the parent constructor, so it already exists when
     * onFinishInflate attaches it to the popup.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AutocompleteItemClickListener(this);

    /**
     * The 200 ms delay is followed by a fresh length check, so the popup stays closed if the text
     * dropped below three characters in the meantime.
     */
    private void showPopup() {
        if (!popupWindow.isShowing()) {
            postcodeFieldView.getHandler().postDelayed(() -> {
                if (popupShouldShow()) {
                    popupWindow.show();
                }
            }, DELAY_MILLIS);
        }
    }

    public void setPlacesListener(AutoCompletePlacesListener listener) {
        this.listener = listener;
    }

    public void setGeoDataClient(GeoDataClient client) {
        this.mGeoDataClient = client;
    }

    /**
     * Replaces the adapter and filter each time it is called. It dereferences popupWindow, so it
     * must run after onFinishInflate, and it reads mGeoDataClient, so that client must already be
     * set.
     */
    public void setRegionFilter(String countryCode, String primaryText) {
        mPlaceArrayAdapter = new PlaceArrayAdapter(getContext(), R.layout.region_list_item,
                new AutocompleteFilter.Builder().setCountry(countryCode).build(),
                primaryText,
                this);
        mPlaceArrayAdapter.setGoogleApiClient(mGeoDataClient);
        popupWindow.setAdapter(mPlaceArrayAdapter);
        locationFilter = mPlaceArrayAdapter.getFilter();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clippingRadius = getResources().getDimensionPixelSize(R.dimen.onboarding_button_rounded_radious);
    }

    @Override
    public void setPostcodeHint(String hint, int inputType) {
        if (postcodeFieldView == null) {
            postcodeFieldView = findViewById(R.id.postcode_field);
        }
        postcodeFieldView.setHint(hint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        postcodeFieldView = findViewById(R.id.postcode_field);

        if (isInEditMode()) {
            return;
        }

        popupWindow = new ListPopupWindow(getContext(), null);
        popupWindow.setOnItemClickListener(mAutocompleteClickListener);
        // Removes itself on its first call, so the popup width is set once, from the measured
        // width of the whole layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                popupWindow.setWidth(getWidth());
            }
        });

        // Converts 190 dp to pixels, for example 380 px at a display density of 2.0.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());
        popupWindow.setHeight((int) height);
        popupWindow.setAnchorView(postcodeFieldView);
        popupWindow.setVerticalOffset(30);

        locationButtonView = findViewById(R.id.submit);
        locationButtonView.setOnClickListener(view -> {
            myLocationSelected = true;
            listener.findMyLocationSelected();
            viewActions.requestMyPostcode();
        });
        progress = findViewById(R.id.progress);
        progress.setVisibility(GONE);

        // Detaches the parent's formatting watcher, so typed text here is never reformatted or
        // reported through postcodeBeingEntered.
        postcodeFieldView.removeTextChangedListener(watcher);
        addressCompositeDisposable = new CompositeDisposable();
        addressCompositeDisposable.clear();
        // Done presses are consumed without a manual update, and location taps also notify the
        // places listener.
        postcodeFieldView.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_DONE);
        postcodeFieldView.requestFocus();

        // skipInitialValue ignores the text already in the field. debounce waits 250 ms after the
        // last change, and results are handled on the main thread, where views may be touched.
        addressCompositeDisposable.add(RxTextView.textChanges(postcodeFieldView)
                .skipInitialValue()
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadPopupWhenRequired));
    }

    /**
     * clear disposes the current subscription but keeps the container usable. The new subscription
     * skips its initial value, so the text just set is never emitted.
     */
    final void setPostcodeTextNoWatcher(String text) {
        addressCompositeDisposable.clear();
        postcodeFieldView.setText(text);
        addressCompositeDisposable.add(getNewAddressLookupObservable());
    }

    private void loadPopupWhenRequired(CharSequence sequence) {
        // The typing notice is sent only for input of three or more characters that did not come
        // from a location request.
        if (popupShouldShow() && !myLocationSelected) {
            listener.placeFieldIsTyping();
        }
        // After a location tap the next non-empty text, which is the located postcode, is
        // swallowed once. Any emission then resets the flag.
        if (myLocationSelected && sequence.length() > 0) {
            myLocationSelected = false;
            return;
        }
        myLocationSelected = false;
        // With at least three characters, the pending filter run is cancelled and a new one is
        // posted 450 ms later. After the 250 ms debounce this gives about 700 ms from the last
        // keystroke to a refresh.
        if (popupShouldShow()) {
            if (handler != null) {
                handler.removeCallbacks(filterRunnable);
            } else {
                handler = new Handler();
            }
            filterRunnable = () -> mPlaceArrayAdapter.refreshPredictions(sequence, () ->
                            locationFilter.filter(sequence, count -> {
                                mPlaceArrayAdapter.notifyDataSetChanged();
                                // The popup is shown only when the filter found at least one
                                // prediction and the popup is not already open.
                                if (count != 0
                                        && !RegionalPostCodeLayout.this.popupWindow.isShowing()
                                        ) {
                                    showPopup();
                                }
                            })
            );
            handler.postDelayed(filterRunnable, 450L);
        } else {
            // Below three characters the pending run and its handler are dropped. A handler is
            // then recreated the next time the text is long enough.
            if (handler != null) {
                handler.removeCallbacks(filterRunnable);
                filterRunnable = null;
                handler = null;
            }
            if (popupWindow.isShowing()) {
                dismissResultsPopup();
            }
            // The cleared notice fires only for a fully empty field, not for one or two
            // characters.
            if (sequence.length() < 1) {
                listener.placeFieldIsCleared();
            }
        }
        // Guards against no region filter having been set yet, in which case there is no adapter
        // to refresh.
        if (mPlaceArrayAdapter != null) {
            mPlaceArrayAdapter.notifyDataSetChanged();
        }
    }

    private Disposable getNewAddressLookupObservable() {
        return RxTextView.textChanges(postcodeFieldView)
                .skipInitialValue()
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadPopupWhenRequired);
    }

    private boolean popupShouldShow() {
        // Three characters is the threshold, for example "AB1" qualifies and "AB" does not.
        return postcodeFieldView.getText().length() > 2;
    }

    public void dismissResultsPopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void placesNotConnected() {
        listener.placesNotConnected();
    }
}
