/*
 * Fills the @Inject fields of an existing Application object. The superclass injector runs first,
 * then each of the five fields gets its provider's value. The component supplies a no-op
 * superclass injector and scoped providers, so the fields receive the graph-wide instances.
 */
package com.tornetor;

import androidx.multidex.MultiDexApplication;

import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Application_MembersInjector implements MembersInjector<Application> {
  private final MembersInjector<MultiDexApplication> supertypeInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<UserSession> userSessionProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<AppInfo> appInfoProvider;

  public Application_MembersInjector(
      MembersInjector<MultiDexApplication> supertypeInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<AppInfo> appInfoProvider) {
    this.supertypeInjector = supertypeInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSessionProvider = userSessionProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public void injectMembers(Application instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // When Application.onCreate is the caller, this assigns the object to its own application
    // field, because the module was built with that same instance.
    instance.application = applicationProvider.get();
    instance.logger = loggerProvider.get();
    // Field order decides which providers run first. Getting the UserSession can create the API
    // service chain, and the next line then receives that cached service.
    instance.userSession = userSessionProvider.get();
    instance.torneTorApiService = torneTorApiServiceProvider.get();
    instance.appInfo = appInfoProvider.get();
  }

  /**
   * Only stores its arguments, so nothing is resolved until injectMembers runs.
   */
  public static MembersInjector<Application> create(
      MembersInjector<MultiDexApplication> supertypeInjector,
      Provider<Application> applicationProvider,
      Provider<Logger> loggerProvider,
      Provider<UserSession> userSessionProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<AppInfo> appInfoProvider) {
    return new Application_MembersInjector(supertypeInjector, applicationProvider, loggerProvider, userSessionProvider, torneTorApiServiceProvider, appInfoProvider);
  }
}
