/*
 * Creates UserSettings for Dagger injection. It holds providers for the API service and the
 * logger, and each get() call asks both providers and builds a new UserSettings, which loads the
 * stored settings at once. Whether callers share one instance depends on how this factory is
 * bound.
 */
package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserSettings_Factory implements Factory<UserSettings> {
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<Logger> loggerProvider;

  public UserSettings_Factory(
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public UserSettings get() {
    return new UserSettings(torneTorApiServiceProvider.get(), loggerProvider.get());
  }

  /**
   * Static entry point that wraps the two providers in a new factory.
   */
  public static Factory<UserSettings> create(
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {
    return new UserSettings_Factory(torneTorApiServiceProvider, loggerProvider);
  }
}
