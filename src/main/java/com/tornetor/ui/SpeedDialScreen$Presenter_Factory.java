/*
 * Builds SpeedDialScreen.Presenter objects for Dagger. Each get call draws the application,
 * logger, user settings and API service from their providers and passes them to the presenter's
 * constructor. It then runs the members injector on the new object before returning it, so
 * constructor dependencies exist before any member injection. The static create method is
 * equivalent to calling the constructor.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpeedDialScreen$Presenter_Factory implements Factory<SpeedDialScreen.Presenter> {
  /**
   * Applies the presenter's member-level injection once the object has been constructed.
   */
  private final MembersInjector<SpeedDialScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public SpeedDialScreen$Presenter_Factory(
      MembersInjector<SpeedDialScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }

  @Override
  public SpeedDialScreen.Presenter get() {
      // Builds a new presenter on every call. This factory caches nothing, and the providers are
      // asked in constructor parameter order.
      SpeedDialScreen.Presenter instance = new SpeedDialScreen.Presenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get());
    // Must follow construction because it works on the finished instance.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<SpeedDialScreen.Presenter> create(
      MembersInjector<SpeedDialScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {  
      return new SpeedDialScreen$Presenter_Factory(membersInjector, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider);
  }
}
