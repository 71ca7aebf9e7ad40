/*
 * Supplies the Application binding by passing the ElreliaApplication from its provider to
 * ApplicationModule.provideApplication. get() delegates to provideInstance, which fetches the
 * application on every call, and then to proxyProvideApplication. create is the factory method the
 * component uses, wrapping the result in SingleCheck.
 */
package com.elrelia.di;

import android.app.Application;

import com.elrelia.ElreliaApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideApplicationFactory
    implements Factory<Application> {
  private final ApplicationModule module;

  private final Provider<ElreliaApplication> applicationProvider;

  public ApplicationModule_ProvideApplicationFactory(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Application get() {
    return provideInstance(module, applicationProvider);
  }

  public static Application provideInstance(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    return proxyProvideApplication(module, applicationProvider.get());
  }

  public static ApplicationModule_ProvideApplicationFactory create(
      ApplicationModule module, Provider<ElreliaApplication> applicationProvider) {
    return new ApplicationModule_ProvideApplicationFactory(module, applicationProvider);
  }

  public static Application proxyProvideApplication(
      ApplicationModule instance, ElreliaApplication application) {
    // Rejects a null result with a NullPointerException carrying this message, because the
    // provider method is not declared @Nullable.
    return Preconditions.checkNotNull(instance.provideApplication(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
