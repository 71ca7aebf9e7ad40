/*
 * Supplies the GlobalIdlingCounter by calling ApplicationModule.provideGlobalIdlingCounter. That
 * method needs no other dependency, so the factory holds only the module. get() and
 * provideInstance both reach proxyProvideGlobalIdlingCounter, and each call builds a new counter
 * unless the caller caches it.
 */
package com.elrelia.di;

import com.wellavan.utils.GlobalIdlingCounter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideGlobalIdlingCounterFactory
    implements Factory<GlobalIdlingCounter> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideGlobalIdlingCounterFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public GlobalIdlingCounter get() {
    return provideInstance(module);
  }

  public static GlobalIdlingCounter provideInstance(ApplicationModule module) {
    return proxyProvideGlobalIdlingCounter(module);
  }

  public static ApplicationModule_ProvideGlobalIdlingCounterFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideGlobalIdlingCounterFactory(module);
  }

  public static GlobalIdlingCounter proxyProvideGlobalIdlingCounter(ApplicationModule instance) {
    // A null counter from the module would raise a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideGlobalIdlingCounter(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
