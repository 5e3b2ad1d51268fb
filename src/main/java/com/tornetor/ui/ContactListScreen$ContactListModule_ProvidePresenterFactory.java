/*
 * Supplies ContactListScreen.Presenter instances by asking ContactListModule to build one from an
 * Application, Logger, UserSettings and TorneTorApiService read from their providers. The
 * constructor and the static create method only store the module and the providers, and nothing is
 * resolved until get runs. Each get call reads every provider again and asks the module for a new
 * presenter, so this class keeps no instance of its own.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactListScreen$ContactListModule_ProvidePresenterFactory
  implements Factory<ContactListScreen.Presenter> {
  private final ContactListScreen.ContactListModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public ContactListScreen$ContactListModule_ProvidePresenterFactory(
      ContactListScreen.ContactListModule module,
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
  public ContactListScreen.Presenter get() {
    // Providers are read in the order of the module method's parameters. The module chooses the
    // DatabaseHelper itself, so none is passed from here.
    ContactListScreen.Presenter provided = module.providePresenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get());
    // A null from the module fails right here instead of reaching whoever asked for the presenter.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ContactListScreen.Presenter> create(
      ContactListScreen.ContactListModule module,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    return new ContactListScreen$ContactListModule_ProvidePresenterFactory(module, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider);
  }
}
