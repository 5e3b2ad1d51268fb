/*
 * Produces a UserProfile through TorneTorUserModule.provideUserProfile, reading three providers on
 * every get call. Because the profile constructor reads saved preferences, each new instance
 * starts from the last stored profile. If the module returns null, get throws a
 * NullPointerException at once.
 */
package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideUserProfileFactory implements Factory<UserProfile> {
  private final TorneTorUserModule module;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSession> userSessionProvider;

  public TorneTorUserModule_ProvideUserProfileFactory(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {  
    this.module = module;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override public UserProfile get() {    
    // The arguments are passed in the order API service, logger, then session, which is the module
    // method's parameter order.
    UserProfile result = module.provideUserProfile(torneTorApiServiceProvider.get(), loggerProvider.get(), userSessionProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as Factory<UserProfile>.
   */
  public static Factory<UserProfile> create(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {    
    return new TorneTorUserModule_ProvideUserProfileFactory(module, torneTorApiServiceProvider, loggerProvider, userSessionProvider);
  }
}
