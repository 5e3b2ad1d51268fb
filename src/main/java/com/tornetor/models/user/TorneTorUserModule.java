/*
 * Supplies the per-user model bindings, each marked UserScope, so a component creates at most one
 * instance of each type. Every method passes its parameters to the matching constructor, and the
 * framework resolves those parameters from other bindings. For example, the UserSettings built
 * here is the one fed into Account, Enterprise, EnterpriseUserSettings and EnterpriseSubscription.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.SipDevices;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.scopes.UserScope;

import dagger.Module;
import dagger.Provides;

@Module
public class TorneTorUserModule {
  @UserScope
  @Provides
  Account provideAccount(UserSettings userSettings, TorneTorApiService torneTorApiService, Logger logger, Application application) {
    return new Account(userSettings, torneTorApiService, logger, application);
  }

  @UserScope
  @Provides
  Enterprise provideEnterprise(UserSettings userSettings, TorneTorApiService torneTorApiService, Application application, Logger logger) {
    return new Enterprise(userSettings, torneTorApiService, application, logger);
  }

  /**
   * This binding and UserProfile also take a UserSession, which this module does not provide
   * itself.
   */
  @UserScope
  @Provides
  EnterpriseUserSettings provideEnterpriseUserSettings(TorneTorApiService torneTorApiService, Application application, UserSettings userSettings, Logger logger, UserSession userSession) {
    return new EnterpriseUserSettings(torneTorApiService, application, userSettings, logger, userSession);
  }

  @UserScope
  @Provides
  UserProfile provideUserProfile(TorneTorApiService torneTorApiService, Logger logger, UserSession userSession) {
    return new UserProfile(torneTorApiService, logger, userSession);
  }

  /**
   * UserSettings needs only the API service and the logger, so it can be resolved before the four
   * bindings that depend on it.
   */
  @UserScope
  @Provides
  UserSettings provideUserSettings(TorneTorApiService torneTorApiService, Logger logger) {
    return new UserSettings(torneTorApiService, logger);
  }

  @UserScope
  @Provides
  UserSubscription provideUserSubscription(TorneTorApiService torneTorApiService, Logger logger) {
    return new UserSubscription(torneTorApiService, logger);
  }

  /**
   * Returns the shared SipDevices instance rather than building a new one; UserScope here only
   * caches that reference for each component.
   */
  @UserScope
  @Provides
  SipDevices provideSipDevices() {
    return SipDevices.getInstance();
  }

  @UserScope
  @Provides
  EnterpriseSubscription provideEnterpriseSubscription(UserSettings userSettings, TorneTorApiService torneTorApiService, Logger logger) {
    return new EnterpriseSubscription(userSettings, torneTorApiService, logger);
  }
}
