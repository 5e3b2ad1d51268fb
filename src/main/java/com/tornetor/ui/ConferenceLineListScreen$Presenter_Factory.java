/*
 * Builds ConferenceLineListScreen presenters by calling the injectable constructor with an
 * Application and a DatabaseHelper, then running members injection on the result. Every get()
 * resolves both providers again and constructs a new presenter, so no instance is shared between
 * callers.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.data.DatabaseHelper;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConferenceLineListScreen$Presenter_Factory implements Factory<ConferenceLineListScreen.Presenter> {
  private final MembersInjector<ConferenceLineListScreen.Presenter> membersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  public ConferenceLineListScreen$Presenter_Factory(
      MembersInjector<ConferenceLineListScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<DatabaseHelper> databaseHelperProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.databaseHelperProvider = databaseHelperProvider;
  }

  @Override
  public ConferenceLineListScreen.Presenter get() {
    // Both providers are resolved on each call, in the same order as the constructor parameters.
    ConferenceLineListScreen.Presenter instance =
        new ConferenceLineListScreen.Presenter(applicationProvider.get(), databaseHelperProvider.get());
    // Field and method injection happens only after construction, so the constructor cannot rely
    // on anything this step fills in.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static creation helper that stores the three collaborators without checking them.
   */
  public static Factory<ConferenceLineListScreen.Presenter> create(
      MembersInjector<ConferenceLineListScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<DatabaseHelper> databaseHelperProvider) {
    return new ConferenceLineListScreen$Presenter_Factory(
        membersInjector, applicationProvider, databaseHelperProvider);
  }
}
