/*
 * Produces UserSubscription through TorneTorUserModule.provideUserSubscription, calling the module
 * on every get call with values just read from both providers. If the module yields null, get
 * throws a NullPointerException.
 */
package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideUserSubscriptionFactory implements Factory<UserSubscription> {
  private final TorneTorUserModule module;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;

  public TorneTorUserModule_ProvideUserSubscriptionFactory(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<Logger> loggerProvider) {  
    this.module = module;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override public UserSubscription get() {    
    // The API service is passed first and the logger second, matching the module method's
    // parameters.
    UserSubscription result = module.provideUserSubscription(torneTorApiServiceProvider.get(), loggerProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<UserSubscription>.
   */
  public static Factory<UserSubscription> create(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<Logger> loggerProvider) {    
    return new TorneTorUserModule_ProvideUserSubscriptionFactory(module, torneTorApiServiceProvider, loggerProvider);
  }
}
