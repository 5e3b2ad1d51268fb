/*
 * Builds a ContactScreen.Presenter through its @Inject constructor rather than through the module,
 * and takes all six constructor arguments, including the contact id string, from providers. After
 * construction it runs a members injector on the new instance before returning it, so the object
 * handed out has had both constructor and field injection. Every get() creates a new presenter,
 * and nothing here shares or caches instances.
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

public final class ContactScreen$Presenter_Factory implements Factory<ContactScreen.Presenter> {
  private final MembersInjector<ContactScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<DatabaseHelper> databaseHelperProvider;
  private final Provider<String> contactIdProvider;

  public ContactScreen$Presenter_Factory(
      MembersInjector<ContactScreen.Presenter> membersInjector, 
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> contactIdProvider) {  
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.databaseHelperProvider = databaseHelperProvider;
    this.contactIdProvider = contactIdProvider;
  }

  @Override
  public ContactScreen.Presenter get() {  
    // The argument order must match the constructor: application, logger, settings, API service,
    // database helper, contact id. The id comes from a Provider<String>, so that binding decides
    // which contact the presenter shows.
    ContactScreen.Presenter instance = new ContactScreen.Presenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get(), databaseHelperProvider.get(), contactIdProvider.get());
    // Field injection runs only after the constructor has finished, so injected fields are not yet
    // set while the constructor runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ContactScreen.Presenter> create(
      MembersInjector<ContactScreen.Presenter> membersInjector, 
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> contactIdProvider) {  
    return new ContactScreen$Presenter_Factory(membersInjector, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider, databaseHelperProvider, contactIdProvider);
  }
}
