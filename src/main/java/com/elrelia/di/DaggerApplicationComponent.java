/*
 * Implements ApplicationComponent by wiring providers once in initialize and then filling
 * ElreliaApplication's injected fields. The Builder collects the application and creates default
 * SystemModule and ApplicationModule instances. The constructor then chains the providers: the
 * application feeds Application, Application feeds Context, and Context feeds the accelerometer
 * service. inject writes dispatching injectors for activities, broadcast receivers, fragments,
 * services, content providers and support fragments. It also writes lazy handles to the
 * accelerometer service, AppFacade and idling counter, so none of those three is built until first
 * used.
 */
package com.elrelia.di;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.wellavan.service.AccelerometerService;
import com.wellavan.utils.GlobalIdlingCounter;
import com.elrelia.ElreliaApplication;
import com.elrelia.ElreliaApplication_MembersInjector;
import com.elrelia.common.AppFacade;

import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Wraps the builder's application instance; the Application and AppFacade providers read it.
   */
  private Provider<ElreliaApplication> applicationProvider;

  private Provider<Application> provideApplicationProvider;

  private Provider<Context> provideContextProvider;

  private Provider<AccelerometerService> provideAccelerometerServiceProvider;

  private Provider<AppFacade> provideAppFacadeProvider;

  private Provider<GlobalIdlingCounter> provideGlobalIdlingCounterProvider;

  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Each of these getters builds a DispatchingAndroidInjector from four empty maps, so no injector
   * factories are registered for that type.
   */
  private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  private DispatchingAndroidInjector<BroadcastReceiver>
      getDispatchingAndroidInjectorOfBroadcastReceiver() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  private DispatchingAndroidInjector<Fragment> getDispatchingAndroidInjectorOfFragment() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  private DispatchingAndroidInjector<Service> getDispatchingAndroidInjectorOfService() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  private DispatchingAndroidInjector<ContentProvider> getDispatchingAndroidInjectorOfContentProvider() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  private DispatchingAndroidInjector<android.support.v4.app.Fragment> getDispatchingAndroidInjectorOfFragment2() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Must be assigned first, because the Application and AppFacade providers below are built on
    // it; reordering would pass a null provider to their factories.
    this.applicationProvider = InstanceFactory.create((builder.application));
    this.provideApplicationProvider =
        SingleCheck.provider(
            ApplicationModule_ProvideApplicationFactory.create(
                builder.applicationModule, applicationProvider));
    // Context is created from provideApplicationProvider, so this assignment has to follow it for
    // the same reason.
    this.provideContextProvider =
        SingleCheck.provider(
            SystemModule_ProvideContextFactory.create(
                builder.systemModule, provideApplicationProvider));
    // The accelerometer service takes the Context provider, which completes the application →
    // Application → Context → service chain.
    this.provideAccelerometerServiceProvider =
        DoubleCheck.provider(
            SystemModule_ProvideAccelerometerServiceFactory.create(
                builder.systemModule, provideContextProvider));
    // AppFacade takes the raw application provider directly, not the Application binding.
    this.provideAppFacadeProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideAppFacadeFactory.create(
                builder.applicationModule, applicationProvider));
    // The idling counter depends only on the module, so its position in this sequence does not
    // matter.
    this.provideGlobalIdlingCounterProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideGlobalIdlingCounterFactory.create(
                builder.applicationModule));
  }

  @Override
  public void inject(ElreliaApplication app) {
    injectElreliaApplication(app);
  }

  /**
   * Fills fields in a fixed order: the framework dispatching injectors first, then
   * injectSetInjected, then the support-fragment injector and finally the app's own lazy
   * dependencies.
   */
  private ElreliaApplication injectElreliaApplication(ElreliaApplication instance) {
    DaggerApplication_MembersInjector.injectActivityInjector(
        instance, getDispatchingAndroidInjectorOfActivity());
    DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(
        instance, getDispatchingAndroidInjectorOfBroadcastReceiver());
    DaggerApplication_MembersInjector.injectFragmentInjector(
        instance, getDispatchingAndroidInjectorOfFragment());
    DaggerApplication_MembersInjector.injectServiceInjector(
        instance, getDispatchingAndroidInjectorOfService());
    DaggerApplication_MembersInjector.injectContentProviderInjector(
        instance, getDispatchingAndroidInjectorOfContentProvider());
    DaggerApplication_MembersInjector.injectSetInjected(instance);
    dagger.android.support.DaggerApplication_MembersInjector.injectSupportFragmentInjector(
        instance, getDispatchingAndroidInjectorOfFragment2());
    // DoubleCheck.lazy over an already scoped provider means every get() on the Lazy returns the
    // component's single instance, and the first get() is what creates it.
    ElreliaApplication_MembersInjector.injectAccelerometer(
        instance, DoubleCheck.lazy(provideAccelerometerServiceProvider));
    ElreliaApplication_MembersInjector.injectAppFacade(
        instance, DoubleCheck.lazy(provideAppFacadeProvider));
    ElreliaApplication_MembersInjector.injectGlobalIdlingCounter(
        instance, DoubleCheck.lazy(provideGlobalIdlingCounterProvider));
    return instance;
  }

  private static final class Builder implements ApplicationComponent.Builder {
    private SystemModule systemModule;

    private ApplicationModule applicationModule;

    private ElreliaApplication application;

    @Override
    public Builder application(ElreliaApplication application) {
      // Rejects null at once with a NullPointerException instead of deferring the failure to
      // build().
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // The modules have no setters, so build() creates both here; the null checks only keep any
      // module already present.
      if (systemModule == null) {
        this.systemModule = new SystemModule();
      }
      if (applicationModule == null) {
        this.applicationModule = new ApplicationModule();
      }
      // The application has no default, so build() throws IllegalStateException if application()
      // was never called.
      if (application == null) {
        throw new IllegalStateException(ElreliaApplication.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }
  }
}
