/*
 * Supplies the module's REST client binding by taking a logger, an interceptor and an error
 * handler from their providers and passing them to provideTorneTorRestClient. Nothing is cached in
 * this class, so each get builds a new client with its own OkHttpClient and RestAdapter.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorApiModule_ProvideTorneTorRestClientFactory implements Factory<TorneTorRestClient> {
  private final TorneTorApiModule module;

  private final Provider<Logger> loggerProvider;

  private final Provider<TorneTorRequestInterceptor> interceptorProvider;

  private final Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider;

  public TorneTorApiModule_ProvideTorneTorRestClientFactory(TorneTorApiModule module, Provider<Logger> loggerProvider, Provider<TorneTorRequestInterceptor> interceptorProvider, Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.interceptorProvider = interceptorProvider;
    this.torneTorErrorHandlerProvider = torneTorErrorHandlerProvider;
  }

  @Override
  public TorneTorRestClient get() {
    // The providers are read in argument order; the interceptor returned here is the one whose
    // setAuth values this client's requests will carry, so it must be the same instance that login
    // code updates.
    TorneTorRestClient result = module.provideTorneTorRestClient(loggerProvider.get(), interceptorProvider.get(), torneTorErrorHandlerProvider.get());
    if (result == null) throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  public static Factory<TorneTorRestClient> create(TorneTorApiModule module, Provider<Logger> loggerProvider, Provider<TorneTorRequestInterceptor> interceptorProvider, Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider) {
    return new TorneTorApiModule_ProvideTorneTorRestClientFactory(module, loggerProvider, interceptorProvider, torneTorErrorHandlerProvider);
  }
}
