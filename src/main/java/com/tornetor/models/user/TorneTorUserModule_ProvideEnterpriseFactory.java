/*
 * Produces an Enterprise through TorneTorUserModule.provideEnterprise, reading each of four stored
 * providers on every get call. Any reuse of one Enterprise per user depends on a scoping wrapper
 * around this factory, because get itself calls the module again each time. A null result from the
 * module stops at once with a NullPointerException.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideEnterpriseFactory implements Factory<Enterprise> {
  private final TorneTorUserModule module;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;

  public TorneTorUserModule_ProvideEnterpriseFactory(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<Logger> loggerProvider) {  
    this.module = module;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override public Enterprise get() {    
    // Here the application comes before the logger, which is the reverse of the Account binding's
    // order, so the two argument lists are not interchangeable.
    Enterprise result = module.provideEnterprise(userSettingsProvider.get(), torneTorApiServiceProvider.get(), applicationProvider.get(), loggerProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<Enterprise>.
   */
  public static Factory<Enterprise> create(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<Logger> loggerProvider) {    
    return new TorneTorUserModule_ProvideEnterpriseFactory(module, userSettingsProvider, torneTorApiServiceProvider, applicationProvider, loggerProvider);
  }
}
