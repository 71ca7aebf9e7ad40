/*
 * Provides application-level objects: a single AppFacade created from the application, a singleton
 * GlobalIdlingCounter, and the application itself as a plain Application.
 */
package com.elrelia.di;

import android.app.Application;

import com.wellavan.utils.GlobalIdlingCounter;
import com.elrelia.ElreliaApplication;
import com.elrelia.common.AppFacade;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

import javax.inject.Singleton;

@Module
class ApplicationModule {
    @Provides
    @Singleton
    AppFacade provideAppFacade(ElreliaApplication application) {
        return AppFacade.createFacade(application);
    }

    @Singleton
    @Provides
    GlobalIdlingCounter provideGlobalIdlingCounter() {

        // Every counter operation has an empty body, so increments, decrements and clears change
        // nothing.
        return new GlobalIdlingCounter() {
            @Override
            public void increment(String counterName) {

            }

            @Override
            public void decrement(String counterName) {

            }

            @Override
            public void clear(String counterName) {

            }
        };
    }

    /**
     * Rebinding ElreliaApplication as Application lets modules that ask for Application, such as
     * SystemModule, receive the same object.
     */
    @Provides
    @Reusable
    Application provideApplication(ElreliaApplication application) {
        return application;
    }
}
