/*
 * Builds an Enterprise by calling its constructor directly, with one value taken from each of four
 * providers that are stored at construction. Every get call reads all four providers again and
 * returns a new Enterprise, so any sharing of a single instance has to come from whatever wraps
 * this factory.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Enterprise_Factory implements Factory<Enterprise> {
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;

  public Enterprise_Factory(Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<Logger> loggerProvider) {  
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
  }

  /**
   * The providers are read in the constructor's argument order: settings, API service,
   * application, then logger.
   */
  @Override public Enterprise get() {    
    return new Enterprise(
        userSettingsProvider.get(), torneTorApiServiceProvider.get(), applicationProvider.get(), loggerProvider.get());
  }

  /**
   * This static creator is equivalent to the constructor, but it returns the result typed as the
   * Factory interface.
   */
  public static Factory<Enterprise> create(Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<Logger> loggerProvider) {    
    return new Enterprise_Factory(
        userSettingsProvider, torneTorApiServiceProvider, applicationProvider, loggerProvider);
  }
}
