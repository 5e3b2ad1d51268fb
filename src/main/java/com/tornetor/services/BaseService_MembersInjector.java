/*
 * Fills a BaseService's five injected fields from the providers given at construction. create is a
 * static factory that does the same as the constructor. Each injectMembers call takes one value
 * from each provider, so whether two services share an object depends on each provider's scope.
 */
package com.tornetor.services;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseService_MembersInjector implements MembersInjector<BaseService> {
  private final Provider<Application> applicationProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSession> userSessionProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<AppInfo> appInfoProvider;

  public BaseService_MembersInjector(
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider,
      Provider<Logger> loggerProvider,
      Provider<AppInfo> appInfoProvider) {
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
    this.loggerProvider = loggerProvider;
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public void injectMembers(BaseService instance) {
    // Null input fails fast with NullPointerException before any provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned directly, which is why BaseService leaves them package-visible. The
    // get calls run in the order the fields are declared.
    instance.application = applicationProvider.get();
    instance.torneTorApiService = torneTorApiServiceProvider.get();
    instance.userSession = userSessionProvider.get();
    instance.logger = loggerProvider.get();
    instance.appInfo = appInfoProvider.get();
  }

  public static MembersInjector<BaseService> create(
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider,
      Provider<Logger> loggerProvider,
      Provider<AppInfo> appInfoProvider) {
    return new BaseService_MembersInjector(
        applicationProvider, torneTorApiServiceProvider, userSessionProvider, loggerProvider, appInfoProvider);
  }
}
