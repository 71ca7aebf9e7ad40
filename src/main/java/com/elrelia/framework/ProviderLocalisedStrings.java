package com.elrelia.framework;

import com.wellavan.provider.LocalisationProvider;
import com.elrelia.presenter.api.LocalisedStrings;
import com.elrelia.presenter.api.StringId;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * ProviderLocalisedStrings is the provider version of the interface in the presenter layer.
 * <p>
 * The placeholders are flattened into key/value pairs and the delegate is used to format
 * and return a String result.
 */
public class ProviderLocalisedStrings implements LocalisedStrings {

    private final LocalisationProvider delegate;

    public ProviderLocalisedStrings(LocalisationProvider delegate) {
        this.delegate = delegate;
    }

    @Nonnull
    @Override
    public String string(@Nonnull StringId stringId, @Nonnull PlaceHolder... placeHolders) {
        // Placeholders are flattened in order as key then value, so two placeholders give the
        // delegate four arguments: key1, value1, key2, value2. With none, it receives an empty
        // array.
        ArrayList<Object> pairs = new ArrayList<>(placeHolders.length);
        for (PlaceHolder holder : placeHolders) {
            pairs.add(holder.getKey());
            pairs.add(holder.getValue());
        }
        return delegate.localise(stringId.toString(), pairs.toArray());
    }

}
