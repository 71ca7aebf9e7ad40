/*
 * Supplies Context by taking the Application from its provider and returning
 * SystemModule.provideContext of it. get() calls provideInstance, which reads the Application
 * provider on each call, then proxyProvideContext. create is the entry point that the component
 * wraps in SingleCheck.
 */
package com.elrelia.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SystemModule_ProvideContextFactory implements Factory<Context> {
  private final SystemModule module;

  private final Provider<Application> applicationProvider;

  public SystemModule_ProvideContextFactory(
      SystemModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {
    return provideInstance(module, applicationProvider);
  }

  public static Context provideInstance(
      SystemModule module, Provider<Application> applicationProvider) {
    return proxyProvideContext(module, applicationProvider.get());
  }

  public static SystemModule_ProvideContextFactory create(
      SystemModule module, Provider<Application> applicationProvider) {
    return new SystemModule_ProvideContextFactory(module, applicationProvider);
  }

  public static Context proxyProvideContext(SystemModule instance, Application application) {
    // If getApplicationContext returns null, this throws a NullPointerException with this message
    // instead of passing null onward.
    return Preconditions.checkNotNull(instance.provideContext(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
