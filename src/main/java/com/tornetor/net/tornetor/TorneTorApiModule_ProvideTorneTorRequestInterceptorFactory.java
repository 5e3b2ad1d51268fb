/*
 * Supplies the module's request interceptor binding; get calls provideTorneTorRequestInterceptor,
 * which takes no inputs and builds a new interceptor on each call.
 */
package com.tornetor.net.tornetor;

import dagger.internal.Factory;

public final class TorneTorApiModule_ProvideTorneTorRequestInterceptorFactory implements Factory<TorneTorRequestInterceptor> {
  private final TorneTorApiModule module;

  public TorneTorApiModule_ProvideTorneTorRequestInterceptorFactory(TorneTorApiModule module) {
    this.module = module;
  }

  @Override
  public TorneTorRequestInterceptor get() {
    TorneTorRequestInterceptor result = module.provideTorneTorRequestInterceptor();
    // Any null result is refused here with a NullPointerException.
    if (result == null) throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  public static Factory<TorneTorRequestInterceptor> create(TorneTorApiModule module) {
    return new TorneTorApiModule_ProvideTorneTorRequestInterceptorFactory(module);
  }
}
