/*
 * Builds an Account by pulling one value from each of its four providers on every get(), so each
 * call yields a new Account, which reads its cached JSON in its constructor. Any sharing of one
 * instance has to come from wrapping this factory, for example in a scoped provider.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Account_Factory implements Factory<Account> {
  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<Application> applicationProvider;

  public Account_Factory(
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<Application> applicationProvider) {
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Account get() {
    // Arguments follow the Account constructor order: user settings, api service, logger,
    // application.
    return new Account(
        userSettingsProvider.get(),
        torneTorApiServiceProvider.get(),
        loggerProvider.get(),
        applicationProvider.get());
  }

  /**
   * Static equivalent of the constructor, returning the factory typed as Factory<Account>.
   */
  public static Factory<Account> create(
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<Application> applicationProvider) {
    return new Account_Factory(
        userSettingsProvider, torneTorApiServiceProvider, loggerProvider, applicationProvider);
  }
}
