/*
 * Provides LocalisationProvider by fetching it from the shared Container. Requiring an AppFacade
 * argument means Dagger obtains AppFacade before this lookup runs.
 */
package com.elrelia.di;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.elrelia.common.AppFacade;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

@Module
public class SdkModule {
    @Provides
    @Reusable
    LocalisationProvider provideLocalisationProvider(AppFacade appFacade) {
        return Container.obtain(LocalisationProvider.class);
    }
}
