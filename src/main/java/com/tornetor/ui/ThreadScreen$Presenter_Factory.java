/*
 * Builds a ThreadScreen.Presenter for Dagger. Each get() takes a fresh value from every provider,
 * passes the five values to the presenter's constructor, and runs the members injector on the new
 * object before returning it. The static create method only wraps the six collaborators, so a
 * caller keeps one factory and calls get() once for each presenter it needs.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.user.UserSettings;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThreadScreen$Presenter_Factory implements Factory<ThreadScreen.Presenter> {
  private final MembersInjector<ThreadScreen.Presenter> membersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  private final Provider<String> threadIdProvider;

  public ThreadScreen$Presenter_Factory(
      MembersInjector<ThreadScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> threadIdProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.databaseHelperProvider = databaseHelperProvider;
    this.threadIdProvider = threadIdProvider;
  }

  @Override
  public ThreadScreen.Presenter get() {
    // Each call creates a new presenter, and the arguments follow the constructor's order. Whether
    // two presenters share an argument depends only on what the matching provider returns.
    ThreadScreen.Presenter instance = new ThreadScreen.Presenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), databaseHelperProvider.get(), threadIdProvider.get());
    // Member injection runs after construction, so injected fields are still unset while the
    // constructor body runs.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<ThreadScreen.Presenter> create(
      MembersInjector<ThreadScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<DatabaseHelper> databaseHelperProvider,
      Provider<String> threadIdProvider) {
    return new ThreadScreen$Presenter_Factory(membersInjector, applicationProvider, loggerProvider, userSettingsProvider, databaseHelperProvider, threadIdProvider);
  }
}
