/*
 * Supplies a ContactScreen.Presenter by calling the held module's providePresenter with fresh
 * values from four providers on every get(). ContactModule is an inner class of ContactScreen, so
 * the presenter receives the contactId of the screen that created that module instance. The
 * factory does no caching of its own, and any single-instance behaviour has to come from a
 * provider wrapped around it.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContactScreen$ContactModule_ProvidePresenterFactory implements Factory<ContactScreen.Presenter> {
  private final ContactScreen.ContactModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public ContactScreen$ContactModule_ProvidePresenterFactory(
      ContactScreen.ContactModule module, 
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
  public ContactScreen.Presenter get() {  
    // Each dependency is fetched in argument order, and if any provider throws, no presenter is
    // built.
    final ContactScreen.Presenter provided = module.providePresenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), torneTorApiServiceProvider.get());
    // A null from the module is turned into an exception here, so callers of get() never receive
    // null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ContactScreen.Presenter> create(
      ContactScreen.ContactModule module, 
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {  
    return new ContactScreen$ContactModule_ProvidePresenterFactory(module, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider);
  }
}
