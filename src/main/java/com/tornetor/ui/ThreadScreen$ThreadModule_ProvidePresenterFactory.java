/*
 * Supplies a ThreadScreen.Presenter for Dagger by calling ThreadModule.providePresenter with the
 * application, logger and settings taken from their providers. The module itself supplies the
 * database helper and the thread id. get() rejects a null result, so a caller gets either a
 * presenter or an exception.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThreadScreen$ThreadModule_ProvidePresenterFactory implements Factory<ThreadScreen.Presenter> {
  private final ThreadScreen.ThreadModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<UserSettings> userSettingsProvider;

  public ThreadScreen$ThreadModule_ProvidePresenterFactory(
      ThreadScreen.ThreadModule module,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
  }

  @Override
  public ThreadScreen.Presenter get() {
    ThreadScreen.Presenter provided = module.providePresenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get());
    // The module method is not marked @Nullable, so a null here breaks that contract and is thrown
    // as a NullPointerException instead of being passed on.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ThreadScreen.Presenter> create(
      ThreadScreen.ThreadModule module,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider) {
    return new ThreadScreen$ThreadModule_ProvidePresenterFactory(module, applicationProvider, loggerProvider, userSettingsProvider);
  }
}
