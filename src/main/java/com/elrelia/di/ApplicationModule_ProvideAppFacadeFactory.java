/*
 * Supplies AppFacade by calling ApplicationModule.provideAppFacade with the application taken from
 * its provider. get() defers to the static provideInstance, which reads the provider on each call
 * and routes through proxyProvideAppFacade. The factory itself caches nothing; the component wraps
 * it in DoubleCheck to keep one instance.
 */
package com.elrelia.di;

import com.elrelia.ElreliaApplication;
import com.elrelia.common.AppFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAppFacadeFactory
    implements Factory<AppFacade> {
  private final ApplicationModule module;

  private final Provider<ElreliaApplication> applicationProvider;

  public ApplicationModule_ProvideAppFacadeFactory(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppFacade get() {
    return provideInstance(module, applicationProvider);
  }

  public static AppFacade provideInstance(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    return proxyProvideAppFacade(module, applicationProvider.get());
  }

  public static ApplicationModule_ProvideAppFacadeFactory create(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    return new ApplicationModule_ProvideAppFacadeFactory(module, applicationProvider);
  }

  public static AppFacade proxyProvideAppFacade(
      ApplicationModule instance, ElreliaApplication application) {
    // A null AppFacade from the module fails here with a NullPointerException carrying this
    // message, since the binding is not declared @Nullable.
    return Preconditions.checkNotNull(instance.provideAppFacade(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
