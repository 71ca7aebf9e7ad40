/*
 * Fills in the injected fields of ElreliaApplication from a set of providers. The constructor and
 * create only store the nine providers. injectMembers then hands the five Android dispatching
 * injectors to the Dagger base class, marks the instance injected, and sets the support fragment
 * injector. Last, it wraps the three app-level providers in lazy holders and assigns them straight
 * to the application's package-private fields. The static inject methods each write one field and
 * can be used on their own.
 */
package com.elrelia;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;

import com.wellavan.service.AccelerometerService;
import com.wellavan.utils.GlobalIdlingCounter;
import com.elrelia.common.AppFacade;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class ElreliaApplication_MembersInjector implements MembersInjector<ElreliaApplication> {
  /**
   * These six dispatching-injector providers, one per Android component kind, are passed to the
   * base class setters rather than used by the app itself.
   */
  private final Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider;

  private final Provider<DispatchingAndroidInjector<BroadcastReceiver>>
      broadcastReceiverInjectorProvider;

  private final Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;

  private final Provider<DispatchingAndroidInjector<Service>> serviceInjectorProvider;

  private final Provider<DispatchingAndroidInjector<ContentProvider>>
      contentProviderInjectorProvider;

  private final Provider<DispatchingAndroidInjector<android.support.v4.app.Fragment>>
      supportFragmentInjectorProvider;

  /**
   * These three back the Lazy fields of the application; each is only read when the app calls get
   * on the matching field.
   */
  private final Provider<AccelerometerService> accelerometerProvider;

  private final Provider<AppFacade> appFacadeProvider;

  private final Provider<GlobalIdlingCounter> globalIdlingCounterProvider;

  public ElreliaApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider,
      Provider<DispatchingAndroidInjector<BroadcastReceiver>> broadcastReceiverInjectorProvider,
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<Service>> serviceInjectorProvider,
      Provider<DispatchingAndroidInjector<ContentProvider>> contentProviderInjectorProvider,
      Provider<DispatchingAndroidInjector<android.support.v4.app.Fragment>>
          supportFragmentInjectorProvider,
      Provider<AccelerometerService> accelerometerProvider,
      Provider<AppFacade> appFacadeProvider,
      Provider<GlobalIdlingCounter> globalIdlingCounterProvider) {
    this.activityInjectorProvider = activityInjectorProvider;
    this.broadcastReceiverInjectorProvider = broadcastReceiverInjectorProvider;
    this.fragmentInjectorProvider = fragmentInjectorProvider;
    this.serviceInjectorProvider = serviceInjectorProvider;
    this.contentProviderInjectorProvider = contentProviderInjectorProvider;
    this.supportFragmentInjectorProvider = supportFragmentInjectorProvider;
    this.accelerometerProvider = accelerometerProvider;
    this.appFacadeProvider = appFacadeProvider;
    this.globalIdlingCounterProvider = globalIdlingCounterProvider;
  }

  /**
   * Static factory that forwards to the constructor with the same argument order.
   */
  public static MembersInjector<ElreliaApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider,
      Provider<DispatchingAndroidInjector<BroadcastReceiver>> broadcastReceiverInjectorProvider,
      Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<Service>> serviceInjectorProvider,
      Provider<DispatchingAndroidInjector<ContentProvider>> contentProviderInjectorProvider,
      Provider<DispatchingAndroidInjector<android.support.v4.app.Fragment>>
          supportFragmentInjectorProvider,
      Provider<AccelerometerService> accelerometerProvider,
      Provider<AppFacade> appFacadeProvider,
      Provider<GlobalIdlingCounter> globalIdlingCounterProvider) {
    return new ElreliaApplication_MembersInjector(
        activityInjectorProvider,
        broadcastReceiverInjectorProvider,
        fragmentInjectorProvider,
        serviceInjectorProvider,
        contentProviderInjectorProvider,
        supportFragmentInjectorProvider,
        accelerometerProvider,
        appFacadeProvider,
        globalIdlingCounterProvider);
  }

  @Override
  public void injectMembers(ElreliaApplication instance) {
    // Each provider's get runs here, so the dispatching injectors are obtained at injection time,
    // unlike the three app fields below.
    DaggerApplication_MembersInjector.injectActivityInjector(
        instance, activityInjectorProvider.get());
    DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(
        instance, broadcastReceiverInjectorProvider.get());
    DaggerApplication_MembersInjector.injectFragmentInjector(
        instance, fragmentInjectorProvider.get());
    DaggerApplication_MembersInjector.injectServiceInjector(
        instance, serviceInjectorProvider.get());
    DaggerApplication_MembersInjector.injectContentProviderInjector(
        instance, contentProviderInjectorProvider.get());
    // Marks the instance as injected once the five base-class injectors are in place.
    DaggerApplication_MembersInjector.injectSetInjected(instance);

    dagger.android.support.DaggerApplication_MembersInjector.injectSupportFragmentInjector(
        instance, supportFragmentInjectorProvider.get());
    // DoubleCheck.lazy caches the first value from the provider, so repeated get calls on a field
    // return the same object.
    injectAccelerometer(instance, DoubleCheck.lazy(accelerometerProvider));
    injectAppFacade(instance, DoubleCheck.lazy(appFacadeProvider));
    injectGlobalIdlingCounter(instance, DoubleCheck.lazy(globalIdlingCounterProvider));
  }

  /**
   * Assigns the field directly, which works because the field is package-private and this class is
   * in the same package.
   */
  public static void injectAccelerometer(
      ElreliaApplication instance, Lazy<AccelerometerService> accelerometer) {
    instance.accelerometer = accelerometer;
  }

  public static void injectAppFacade(
      ElreliaApplication instance, Lazy<AppFacade> appFacade) {
    instance.appFacade = appFacade;
  }

  public static void injectGlobalIdlingCounter(
      ElreliaApplication instance, Lazy<GlobalIdlingCounter> globalIdlingCounter) {
    instance.globalIdlingCounter = globalIdlingCounter;
  }
}
