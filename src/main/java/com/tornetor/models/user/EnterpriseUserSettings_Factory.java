/*
 * Builds an EnterpriseUserSettings from five providers, taking a fresh value from each on every
 * get(). Each call therefore creates a new instance that reads the stored JSON in its constructor,
 * and sharing one instance has to come from outside, such as a scoped provider.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EnterpriseUserSettings_Factory implements Factory<EnterpriseUserSettings> {
  /**
   * Each provider is kept as given and is only called inside get(), so creating this factory
   * resolves none of its dependencies.
   */
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<UserSession> userSessionProvider;

  public EnterpriseUserSettings_Factory(
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider) {
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.applicationProvider = applicationProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public EnterpriseUserSettings get() {
    // The argument order must match the constructor: api service, application, user settings,
    // logger, user session. The constructor is package-private, so this class must stay in
    // com.tornetor.models.user.
    return new EnterpriseUserSettings(
        torneTorApiServiceProvider.get(),
        applicationProvider.get(),
        userSettingsProvider.get(),
        loggerProvider.get(),
        userSessionProvider.get());
  }

  /**
   * Static helper that passes the providers to the constructor in the same order and returns the
   * result typed as Factory<EnterpriseUserSettings>.
   */
  public static Factory<EnterpriseUserSettings> create(
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider) {
    return new EnterpriseUserSettings_Factory(
        torneTorApiServiceProvider,
        applicationProvider,
        userSettingsProvider,
        loggerProvider,
        userSessionProvider);
  }
}
