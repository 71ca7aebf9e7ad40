/*
 * Supplies LocalisedStrings to the Dagger graph by passing a LocalisationProvider, taken from an
 * injected Provider, to UIModule.provideProviderLocalisedStrings. get() forwards to
 * provideInstance, which resolves the provider on every call and hands the result to the static
 * proxy; the proxy rejects a null return.
 */
package com.elrelia.di;

import com.wellavan.provider.LocalisationProvider;
import com.elrelia.presenter.api.LocalisedStrings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UIModule_ProvideProviderLocalisedStringsFactory implements Factory<LocalisedStrings> {
  private final UIModule module;

  private final Provider<LocalisationProvider> localisationProvider;

  public UIModule_ProvideProviderLocalisedStringsFactory(UIModule module,
      Provider<LocalisationProvider> localisationProvider) {
    this.module = module;
    this.localisationProvider = localisationProvider;
  }

  @Override
  public LocalisedStrings get() {
    return provideInstance(module, localisationProvider);
  }

  public static LocalisedStrings provideInstance(UIModule module,
      Provider<LocalisationProvider> localisationProvider) {
    return proxyProvideProviderLocalisedStrings(module, localisationProvider.get());
  }

  /**
   * Only stores the module and provider. The LocalisationProvider is not resolved until get()
   * runs.
   */
  public static UIModule_ProvideProviderLocalisedStringsFactory create(UIModule module,
      Provider<LocalisationProvider> localisationProvider) {
    return new UIModule_ProvideProviderLocalisedStringsFactory(module, localisationProvider);
  }

  public static LocalisedStrings proxyProvideProviderLocalisedStrings(UIModule instance,
      LocalisationProvider localisationProvider) {
    // Dagger's checkNotNull throws a NullPointerException with this message if the module method
    // returns null, so get() never hands out null.
    return Preconditions.checkNotNull(instance.provideProviderLocalisedStrings(localisationProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
