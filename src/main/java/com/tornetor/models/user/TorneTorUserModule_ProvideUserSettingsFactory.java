/*
 * Produces UserSettings through TorneTorUserModule.provideUserSettings, calling the module again
 * with fresh provider values on every get call. If that method returns null, get throws a
 * NullPointerException.
 */
package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideUserSettingsFactory implements Factory<UserSettings> {
  private final TorneTorUserModule module;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;

  public TorneTorUserModule_ProvideUserSettingsFactory(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<Logger> loggerProvider) {  
    this.module = module;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override public UserSettings get() {    
    // The API service is passed first and the logger second, matching the module method's
    // parameters.
    UserSettings result = module.provideUserSettings(torneTorApiServiceProvider.get(), loggerProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<UserSettings>.
   */
  public static Factory<UserSettings> create(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<Logger> loggerProvider) {    
    return new TorneTorUserModule_ProvideUserSettingsFactory(module, torneTorApiServiceProvider, loggerProvider);
  }
}
