/*
 * Supplies LocalisationProvider by obtaining an AppFacade from its provider and passing it to
 * SdkModule.provideLocalisationProvider. get() delegates to provideInstance, which calls the
 * AppFacade provider on every request and only then calls proxyProvideLocalisationProvider. As a
 * result, resolving a LocalisationProvider through this factory always resolves AppFacade first.
 */
package com.elrelia.di;

import com.wellavan.provider.LocalisationProvider;
import com.elrelia.common.AppFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SdkModule_ProvideLocalisationProviderFactory
    implements Factory<LocalisationProvider> {
  private final SdkModule module;

  /**
   * Read on each get() so that AppFacade is resolved ahead of the module's Container lookup.
   */
  private final Provider<AppFacade> mustExistToEnsureTheLocalisationProviderExistsProvider;

  public SdkModule_ProvideLocalisationProviderFactory(
      SdkModule module, Provider<AppFacade> mustExistToEnsureTheLocalisationProviderExistsProvider) {
    this.module = module;
    this.mustExistToEnsureTheLocalisationProviderExistsProvider = mustExistToEnsureTheLocalisationProviderExistsProvider;
  }

  @Override
  public LocalisationProvider get() {
    return provideInstance(module, mustExistToEnsureTheLocalisationProviderExistsProvider);
  }

  public static LocalisationProvider provideInstance(
      SdkModule module,
      Provider<AppFacade> mustExistToEnsureTheLocalisationProviderExistsProvider) {
    return proxyProvideLocalisationProvider(
        module, mustExistToEnsureTheLocalisationProviderExistsProvider.get());
  }

  public static SdkModule_ProvideLocalisationProviderFactory create(
      SdkModule module,
      Provider<AppFacade> mustExistToEnsureTheLocalisationProviderExistsProvider) {
    return new SdkModule_ProvideLocalisationProviderFactory(
        module, mustExistToEnsureTheLocalisationProviderExistsProvider);
  }

  public static LocalisationProvider proxyProvideLocalisationProvider(
      SdkModule instance,
      AppFacade mustExistToEnsureTheLocalisationProviderExists) {
    // A null from the Container lookup surfaces here as a NullPointerException with this message
    // instead of reaching callers.
    return Preconditions.checkNotNull(
        instance.provideLocalisationProvider(mustExistToEnsureTheLocalisationProviderExists),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
