/*
 * Produces an EnterpriseSubscription through TorneTorUserModule.provideEnterpriseSubscription,
 * using three providers read afresh on every get call. The module and the providers are set once
 * in the constructor, and this class keeps no instance of its own. If the module method yields
 * null, get throws a NullPointerException instead of returning it.
 */
package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideEnterpriseSubscriptionFactory implements Factory<EnterpriseSubscription> {
  private final TorneTorUserModule module;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;

  public TorneTorUserModule_ProvideEnterpriseSubscriptionFactory(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {  
    this.module = module;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override public EnterpriseSubscription get() {    
    // The arguments are passed in the order settings, API service, then logger, matching the
    // module method's parameters.
    EnterpriseSubscription result = module.provideEnterpriseSubscription(userSettingsProvider.get(), torneTorApiServiceProvider.get(), loggerProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as
   * Factory<EnterpriseSubscription>.
   */
  public static Factory<EnterpriseSubscription> create(TorneTorUserModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider) {    
    return new TorneTorUserModule_ProvideEnterpriseSubscriptionFactory(module, userSettingsProvider, torneTorApiServiceProvider, loggerProvider);
  }
}
