/*
 * Produces an Account by delegating to TorneTorUserModule.provideAccount, reading one value from
 * each of four providers on every get call. The module and the providers are fixed at
 * construction, and this class does no caching of its own. If the module method returns null, get
 * throws a NullPointerException at once instead of passing the null on to whatever requested the
 * Account.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideAccountFactory implements Factory<Account> {
  private final TorneTorUserModule module;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<Application> applicationProvider;

  public TorneTorUserModule_ProvideAccountFactory(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<Application> applicationProvider) {  
    this.module = module;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override public Account get() {    
    // The arguments follow the module method's parameter order: settings, API service, logger,
    // then application.
    Account result = module.provideAccount(userSettingsProvider.get(), torneTorApiServiceProvider.get(), loggerProvider.get(), applicationProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<Account>.
   */
  public static Factory<Account> create(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<Application> applicationProvider) {    
    return new TorneTorUserModule_ProvideAccountFactory(module, userSettingsProvider, torneTorApiServiceProvider, loggerProvider, applicationProvider);
  }
}
