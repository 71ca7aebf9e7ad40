/*
 * Defines the singleton-scoped Dagger component that combines the listed modules and injects
 * ElreliaApplication. Its builder must receive the application instance through application()
 * before build(). That instance is then itself available for injection into the modules' provider
 * methods.
 */
package com.elrelia.di;

import com.elrelia.ElreliaApplication;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjector;
import dagger.android.support.AndroidSupportInjectionModule;

import javax.inject.Singleton;

@Component(
        modules = {
        SystemModule.class,
        ApplicationModule.class,
        SdkModule.class,
        UIModule.class,
        ActivityBindingModule.class,
        AndroidSupportInjectionModule.class
})
@Singleton
public interface ApplicationComponent extends AndroidInjector<ElreliaApplication> {

    void inject(ElreliaApplication application);

    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder application(ElreliaApplication application);

        ApplicationComponent build();
    }
}
