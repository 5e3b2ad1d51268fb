/*
 * Builds ConferenceLineScreen presenters from three providers: the Application, a DatabaseHelper
 * and a String used as the line id. It then runs members injection on each new instance. Every
 * get() resolves all three providers again. Because the presenter constructor queries the
 * database, each call also looks the line up again.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.data.DatabaseHelper;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConferenceLineScreen$Presenter_Factory implements Factory<ConferenceLineScreen.Presenter> {
  private final MembersInjector<ConferenceLineScreen.Presenter> membersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  /**
   * Supplies the line id string handed to the presenter constructor as its third argument.
   */
  private final Provider<String> confernceLineIdProvider;

  public ConferenceLineScreen$Presenter_Factory(
      MembersInjector<ConferenceLineScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> confernceLineIdProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.databaseHelperProvider = databaseHelperProvider;
    this.confernceLineIdProvider = confernceLineIdProvider;
  }

  @Override
  public ConferenceLineScreen.Presenter get() {
    // The presenter constructor runs its database lookup during this call, so a missing record
    // shows up later as a null line inside the presenter, not as an exception here.
    ConferenceLineScreen.Presenter instance =
        new ConferenceLineScreen.Presenter(
            applicationProvider.get(),
            databaseHelperProvider.get(),
            confernceLineIdProvider.get());
    // Field and method injection runs only after the constructor, including its lookup, has
    // completed.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static creation helper that stores the four collaborators unchecked.
   */
  public static Factory<ConferenceLineScreen.Presenter> create(
      MembersInjector<ConferenceLineScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> confernceLineIdProvider) {
    return new ConferenceLineScreen$Presenter_Factory(
        membersInjector, applicationProvider, databaseHelperProvider, confernceLineIdProvider);
  }
}
