package com.tornetor.models.user;

import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a fresh UserProfile on every get(). Each new instance rereads the cached profile JSON
 * from user preferences in its constructor.
 */
public final class UserProfile_Factory implements Factory<UserProfile> {
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSession> userSessionProvider;

  public UserProfile_Factory(Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {  
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
  }

  /**
   * Providers are resolved at call time in constructor order: API service, logger, session.
   */
  @Override public UserProfile get() {    
    return new UserProfile(
        torneTorApiServiceProvider.get(), loggerProvider.get(), userSessionProvider.get());
  }

  public static Factory<UserProfile> create(Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {    
    return new UserProfile_Factory(torneTorApiServiceProvider, loggerProvider, userSessionProvider);
  }
}
