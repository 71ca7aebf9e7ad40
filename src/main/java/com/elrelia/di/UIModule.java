/*
 * Provides LocalisedStrings as a ProviderLocalisedStrings wrapping the injected
 * LocalisationProvider. @Reusable lets Dagger reuse that wrapper rather than create one per
 * request.
 */
package com.elrelia.di;

import com.wellavan.provider.LocalisationProvider;
import com.elrelia.framework.ProviderLocalisedStrings;
import com.elrelia.presenter.api.LocalisedStrings;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

@Module
public class UIModule {
    @Provides
    @Reusable
    LocalisedStrings provideProviderLocalisedStrings(LocalisationProvider localisationProvider) {
        return new ProviderLocalisedStrings(localisationProvider);
    }
}
