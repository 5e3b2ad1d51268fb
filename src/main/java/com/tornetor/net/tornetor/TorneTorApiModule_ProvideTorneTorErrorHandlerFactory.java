/*
 * Supplies the module's error handler binding: each get reads the Application from the wrapped
 * provider and passes it to provideTorneTorErrorHandler, so whether instances are reused depends
 * on what wraps this class, not on the class itself.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorApiModule_ProvideTorneTorErrorHandlerFactory implements Factory<TorneTorErrorHandler> {
  private final TorneTorApiModule module;

  private final Provider<Application> applicationProvider;

  public TorneTorApiModule_ProvideTorneTorErrorHandlerFactory(TorneTorApiModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public TorneTorErrorHandler get() {
    TorneTorErrorHandler result = module.provideTorneTorErrorHandler(applicationProvider.get());
    // Rejects a null result at once, so a module method that returns null fails here with a
    // NullPointerException rather than later inside Retrofit.
    if (result == null) throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  public static Factory<TorneTorErrorHandler> create(TorneTorApiModule module, Provider<Application> applicationProvider) {
    return new TorneTorApiModule_ProvideTorneTorErrorHandlerFactory(module, applicationProvider);
  }
}
