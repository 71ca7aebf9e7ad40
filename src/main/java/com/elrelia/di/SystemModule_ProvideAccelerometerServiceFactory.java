/*
 * Supplies AccelerometerService by asking its Context provider for a context and passing it to
 * SystemModule.provideAccelerometerService. get() goes through provideInstance and
 * proxyProvideAccelerometerService. This factory creates a new service on each call; the
 * single-instance guarantee comes from the DoubleCheck wrapper the component adds.
 */
package com.elrelia.di;

import android.content.Context;

import com.wellavan.service.AccelerometerService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SystemModule_ProvideAccelerometerServiceFactory
    implements Factory<AccelerometerService> {
  private final SystemModule module;

  private final Provider<Context> contextProvider;

  public SystemModule_ProvideAccelerometerServiceFactory(
      SystemModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AccelerometerService get() {
    return provideInstance(module, contextProvider);
  }

  public static AccelerometerService provideInstance(
      SystemModule module, Provider<Context> contextProvider) {
    return proxyProvideAccelerometerService(module, contextProvider.get());
  }

  public static SystemModule_ProvideAccelerometerServiceFactory create(
      SystemModule module, Provider<Context> contextProvider) {
    return new SystemModule_ProvideAccelerometerServiceFactory(module, contextProvider);
  }

  public static AccelerometerService proxyProvideAccelerometerService(
      SystemModule instance, Context context) {
    // A null service from the module triggers a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideAccelerometerService(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
