/*
 * Supplies the API service binding by asking the REST client provider for a client and returning
 * the Retrofit proxy that client built in its constructor.
 */
package com.tornetor.net.tornetor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorApiModule_ProvideTornetorApiServiceFactory implements Factory<TorneTorApiService> {
  private final TorneTorApiModule module;

  private final Provider<TorneTorRestClient> torneTorRestClientProvider;

  public TorneTorApiModule_ProvideTornetorApiServiceFactory(TorneTorApiModule module, Provider<TorneTorRestClient> torneTorRestClientProvider) {
    this.module = module;
    this.torneTorRestClientProvider = torneTorRestClientProvider;
  }

  @Override
  public TorneTorApiService get() {
    // If the client provider does not reuse instances, each get first builds a new client, so each
    // service returned runs on its own OkHttpClient and adapter.
    TorneTorApiService result = module.provideTornetorApiService(torneTorRestClientProvider.get());
    if (result == null) throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  public static Factory<TorneTorApiService> create(TorneTorApiModule module, Provider<TorneTorRestClient> torneTorRestClientProvider) {
    return new TorneTorApiModule_ProvideTornetorApiServiceFactory(module, torneTorRestClientProvider);
  }
}
