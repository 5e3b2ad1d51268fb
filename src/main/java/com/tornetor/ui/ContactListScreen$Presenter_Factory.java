/*
 * Builds ContactListScreen.Presenter through its injectable constructor with the Application,
 * Logger, UserSettings, TorneTorApiService and DatabaseHelper read from five providers. It then
 * runs the members injector on the new object before returning it. Unlike the module-based
 * factory, the DatabaseHelper here comes from a provider and not from the module. Each get call
 * makes a new presenter, while create and the constructor only store the injector and the
 * providers.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactListScreen$Presenter_Factory implements Factory<ContactListScreen.Presenter> {
  private final MembersInjector<ContactListScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<DatabaseHelper> databaseHelperProvider;

  public ContactListScreen$Presenter_Factory(
      MembersInjector<ContactListScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<DatabaseHelper> databaseHelperProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.databaseHelperProvider = databaseHelperProvider;
  }

  @Override
  public ContactListScreen.Presenter get() {
    // Every provider is read once per call, so whether these values are shared between presenters
    // depends on the providers and not on this class.
    ContactListScreen.Presenter instance = new ContactListScreen.Presenter(
        applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get(), databaseHelperProvider.get());
    // Member injection runs only after construction has finished, so anything it sets cannot be
    // seen inside the Presenter constructor.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ContactListScreen.Presenter> create(
      MembersInjector<ContactListScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<DatabaseHelper> databaseHelperProvider) {
    return new ContactListScreen$Presenter_Factory(membersInjector, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider, databaseHelperProvider);
  }
}
