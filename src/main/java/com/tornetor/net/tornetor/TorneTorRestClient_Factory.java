/*
 * Builds a TorneTorRestClient through its @Inject constructor, taking the logger, interceptor and
 * error handler from their providers in that order. Each get creates a new client with its own
 * OkHttpClient, RestAdapter and API proxy; nothing here caches it, and a constructor cannot return
 * null, so this class has no null check.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorRestClient_Factory implements Factory<TorneTorRestClient> {
  private final Provider<Logger> loggerProvider;

  private final Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider;

  private final Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider;

  public TorneTorRestClient_Factory(Provider<Logger> loggerProvider, Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider, Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider) {
    this.loggerProvider = loggerProvider;
    this.torneTorRequestInterceptorProvider = torneTorRequestInterceptorProvider;
    this.torneTorErrorHandlerProvider = torneTorErrorHandlerProvider;
  }

  @Override
  public TorneTorRestClient get() {
    return new TorneTorRestClient(loggerProvider.get(), torneTorRequestInterceptorProvider.get(), torneTorErrorHandlerProvider.get());
  }

  public static Factory<TorneTorRestClient> create(Provider<Logger> loggerProvider, Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider, Provider<TorneTorErrorHandler> torneTorErrorHandlerProvider) {
    return new TorneTorRestClient_Factory(loggerProvider, torneTorRequestInterceptorProvider, torneTorErrorHandlerProvider);
  }
}
