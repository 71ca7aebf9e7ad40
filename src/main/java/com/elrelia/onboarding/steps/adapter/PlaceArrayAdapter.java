/*
 * Adapts Google Places autocomplete results for a dropdown list. refreshPredictions asks the
 * GeoDataClient set through setGoogleApiClient for predictions. Its completion callback rebuilds
 * the shared synchronized list that getCount, getItem, getView, isEnabled and the filter all read.
 * A non-empty successful response yields the predictions plus one trailing image row, an empty one
 * yields a single row built with emptyString, and a failed one leaves the list empty and tells the
 * PlaceStatusListener. Callers learn the list is ready through
 * PredictionsFetchedListener.onFinished, not through the filter.
 */
package com.elrelia.onboarding.steps.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.onboarding.steps.model.PlacePrediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceArrayAdapter extends ArrayAdapter<PlacePrediction> implements Filterable {
    /**
     * Synchronized because the Places task callback writes it and performFiltering reads it on the
     * worker thread Filter uses, while the adapter methods read it on the UI thread.
     */
    private final List<PlacePrediction> autoCompletePredictions = Collections.synchronizedList(new ArrayList<PlacePrediction>());

    @Nullable
    private GeoDataClient geoDataClient;
    /**
     * Constraint of the most recent performFiltering call; if the same text comes again,
     * performFiltering returns null.
     */
    private CharSequence lastSearch = null;

    private AutocompleteFilter placeFilter;

    /**
     * Passed to every PlacePrediction built from a response, including the lone row added when
     * nothing matches.
     */
    private String emptyString;


    public interface PlaceStatusListener {
        void placesNotConnected();
    }

    public interface PredictionsFetchedListener {
        void onFinished();
    }

    private PlaceStatusListener listener;

    public PlaceArrayAdapter(@NonNull Context context, int resource,
                             AutocompleteFilter filter,
                             String emptyString,
                             PlaceStatusListener listener) {
        super(context, resource);
        placeFilter = filter;
        this.emptyString = emptyString;
        this.listener = listener;
    }


    /**
     * Until a non-null client is set here, refreshPredictions clears the list and finishes at once
     * without sending a request.
     */
    public void setGoogleApiClient(GeoDataClient geoDataClient) {
        this.geoDataClient = geoDataClient;
    }

    @Override
    public int getCount() {
        return autoCompletePredictions.size();
    }

    @Override
    public PlacePrediction getItem(int index) {
        return autoCompletePredictions.get(index);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.region_list_item, null);


        }

        TextView normalText = row.findViewById(R.id.text1);
        ImageView poweredByGoogle = row.findViewById(R.id.image);
        TextView emptyText = row.findViewById(R.id.emptyText);
        ProgressBar progressBar = row.findViewById(R.id.spinner);

        // While no predictions are held, a row shows only the spinner.
        if(autoCompletePredictions.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            normalText.setVisibility(View.GONE);
            poweredByGoogle.setVisibility(View.GONE);
            return row;
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The row kind is chosen in order: the attribution image first, then plain text for any
        // place id other than "-1", and the emptyText style for the "-1" id.
        PlacePrediction prediction = autoCompletePredictions.get(position);
        if(prediction.isImage()) {
            emptyText.setVisibility(View.GONE);
            normalText.setVisibility(View.GONE);
            poweredByGoogle.setVisibility(View.VISIBLE);
        } else if(!"-1".equals(prediction.getPlaceId())) {
            emptyText.setVisibility(View.GONE);
            normalText.setVisibility(View.VISIBLE);
            poweredByGoogle.setVisibility(View.GONE);
            normalText.setText(prediction.toString());
        } else {
            emptyText.setVisibility(View.VISIBLE);
            normalText.setVisibility(View.GONE);
            poweredByGoogle.setVisibility(View.GONE);
            emptyText.setText(prediction.toString());
        }

        return row;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, but they all share lastSearch, so a constraint equal to
        // the previous one is skipped even across filters.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // If we are already working on the data for this search, don't do anything else.
                if(lastSearch != null && lastSearch.equals(constraint)) {
                    return null;
                }

                lastSearch = constraint;
                FilterResults results = new FilterResults();
                // With a null constraint or an empty list, the results keep their defaults and
                // hold no values.
                if(constraint != null && !autoCompletePredictions.isEmpty()) {
                    results.values = autoCompletePredictions;
                    results.count = autoCompletePredictions.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    @Override
    public boolean isEnabled(int position) {
        // Selectability comes from the flag each PlacePrediction carries, so a row such as the
        // image row can be made non-selectable.
        return autoCompletePredictions.get(position).isEnabled();
    }


    /**
     * constraint must be non-null because its toString is sent as the query.
     * predictionsFetchedListener is called on every path, at once when there is no client and
     * otherwise from the task callback.
     */
    public void refreshPredictions(final CharSequence constraint,
                                   final PredictionsFetchedListener predictionsFetchedListener) {

        if (geoDataClient == null) {
            AppLog.w("Null geo data client");
            autoCompletePredictions.clear();
            predictionsFetchedListener.onFinished();
            return;
        }

        final Task<AutocompletePredictionBufferResponse> results = geoDataClient.getAutocompletePredictions(constraint.toString(), null, placeFilter);

        results.addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
            @Override
            public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
                // The list is cleared only when the response arrives, so old rows remain while the
                // request is pending; after a failure the list stays empty.
                autoCompletePredictions.clear();
                if(task.isSuccessful()) {
                    AutocompletePredictionBufferResponse result = task.getResult();
                    // For example, 3 matches give 4 rows (the 3 predictions and the trailing image
                    // row), while 0 matches give one row.
                    if (result.getCount() != 0) {
                        for (AutocompletePrediction item : result) {
                            PlacePrediction prediction = new PlacePrediction(item, emptyString, true);
                            AppLog.d("Found prediction " + prediction.getFullText());
                            autoCompletePredictions.add(prediction);
                        }
                        // Add an image showing google powered by places at the end.
                        autoCompletePredictions.add(new PlacePrediction(true, false));
                    } else {
                        // Add an element allowing to continue without selecting an address.
                        autoCompletePredictions.add(new PlacePrediction(null, emptyString, false));

                    }
                    // The response is released only after every item has been wrapped in a
                    // PlacePrediction.
                    result.release();
                } else {
                    // listener is used without a null check, so the constructor needs a non-null
                    // PlaceStatusListener whenever a request can fail.
                    listener.placesNotConnected();
                }
                predictionsFetchedListener.onFinished();
            }
        });
    }
}
