/*
 * Supplies Android system objects: the application-wide Context taken from the Application, and
 * one AccelerometerService per component built on that Context.
 */
package com.elrelia.di;

import android.app.Application;
import android.content.Context;

import com.wellavan.service.AccelerometerService;
import com.elrelia.services.AndroidAccelerometerService;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

import javax.inject.Singleton;

@Module
public class SystemModule {

    @Provides
    @Reusable
    Context provideContext(Application application) {
        return application.getApplicationContext();
    }

    @Provides
    @Singleton
    AccelerometerService provideAccelerometerService(Context context) {
        return new AndroidAccelerometerService(context);
    }
}
