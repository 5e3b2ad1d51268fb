/*
 * Builds a TorneTorErrorHandler through its @Inject constructor with the Application from the
 * wrapped provider; each get creates a new handler, and nothing here caches it.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorErrorHandler_Factory implements Factory<TorneTorErrorHandler> {
  private final Provider<Application> applicationProvider;

  public TorneTorErrorHandler_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public TorneTorErrorHandler get() {
    return new TorneTorErrorHandler(applicationProvider.get());
  }

  public static Factory<TorneTorErrorHandler> create(Provider<Application> applicationProvider) {
    return new TorneTorErrorHandler_Factory(applicationProvider);
  }
}
