/*
 * Produces an EnterpriseUserSettings through TorneTorUserModule.provideEnterpriseUserSettings,
 * using five providers, one more than any other factory here, because it also needs the
 * UserSession. Each get call reads every provider and calls the module again; the factory itself
 * keeps no built instance. If the module method returns null, get throws a NullPointerException
 * straight away rather than handing the null on.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TorneTorUserModule_ProvideEnterpriseUserSettingsFactory implements Factory<EnterpriseUserSettings> {
  private final TorneTorUserModule module;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<Logger> loggerProvider;
  /**
   * This provider supplies the session that the module passes on to the EnterpriseUserSettings
   * constructor.
   */
  private final Provider<UserSession> userSessionProvider;

  public TorneTorUserModule_ProvideEnterpriseUserSettingsFactory(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<UserSettings> userSettingsProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {  
    this.module = module;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.applicationProvider = applicationProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override public EnterpriseUserSettings get() {    
    // The providers are read in the module's parameter order: API service, application, settings,
    // logger, then session. A provider that fails to produce its value makes the whole get call
    // fail before the module is reached.
    EnterpriseUserSettings result = module.provideEnterpriseUserSettings(torneTorApiServiceProvider.get(), applicationProvider.get(), userSettingsProvider.get(), loggerProvider.get(), userSessionProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * This static creator builds the same factory and returns it typed as
   * Factory<EnterpriseUserSettings>.
   */
  public static Factory<EnterpriseUserSettings> create(TorneTorUserModule module,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Application> applicationProvider, Provider<UserSettings> userSettingsProvider,
      Provider<Logger> loggerProvider, Provider<UserSession> userSessionProvider) {    
    return new TorneTorUserModule_ProvideEnterpriseUserSettingsFactory(module, torneTorApiServiceProvider, applicationProvider, userSettingsProvider, loggerProvider, userSessionProvider);
  }
}
