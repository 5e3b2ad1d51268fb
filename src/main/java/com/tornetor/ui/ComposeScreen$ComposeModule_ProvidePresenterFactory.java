/*
 * Builds a compose Presenter for the Dagger component by calling the module's providePresenter
 * with the application, logger, user settings and API service taken from four providers. Each
 * get() asks every provider and the module again, and the module builds a new Presenter on every
 * call. A null result is turned into an exception here, so callers never receive null.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a Presenter through ComposeModule.providePresenter. The text and recipients come from the
 * module's enclosing screen, not from a provider.
 */
public final class ComposeScreen$ComposeModule_ProvidePresenterFactory implements Factory<ComposeScreen.Presenter> {
  /**
   * The module is bound to one ComposeScreen, so every Presenter this factory builds gets that
   * screen's text and recipients.
   */
  private final ComposeScreen.ComposeModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public ComposeScreen$ComposeModule_ProvidePresenterFactory(
      ComposeScreen.ComposeModule module,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }

  @Override
  public ComposeScreen.Presenter get() {
    // The providers are asked in parameter order on each call.
    ComposeScreen.Presenter provided = module.providePresenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get());
    // A null from the module is rejected here, so callers never receive null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static entry point that only forwards its arguments to the constructor.
   */
  public static Factory<ComposeScreen.Presenter> create(
      ComposeScreen.ComposeModule module,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    return new ComposeScreen$ComposeModule_ProvidePresenterFactory(module, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider);
  }
}
