/*
 * Builds a UserSession on demand. get resolves the Application, API service, request interceptor
 * and Logger from their providers, in that order, and passes them to
 * ApplicationModule.provideUserSession. A null result is refused with NullPointerException.
 */
package com.tornetor;

import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.net.tornetor.TorneTorRequestInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationModule_ProvideUserSessionFactory implements Factory<UserSession> {
  private final ApplicationModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider;
  private final Provider<Logger> loggerProvider;

  public ApplicationModule_ProvideUserSessionFactory(
      ApplicationModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider,
      Provider<Logger> loggerProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.torneTorRequestInterceptorProvider = torneTorRequestInterceptorProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public UserSession get() {
    // On first use, resolving these providers can build the whole API service chain. Because the
    // component's providers are scoped, the interceptor passed here is the same instance the REST
    // client factory receives.
    UserSession result = module.provideUserSession(applicationProvider.get(), torneTorApiServiceProvider.get(), torneTorRequestInterceptorProvider.get(), loggerProvider.get());
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * The component wraps the returned factory in ScopedProvider, so get runs at most once per
   * component.
   */
  public static Factory<UserSession> create(
      ApplicationModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<TorneTorRequestInterceptor> torneTorRequestInterceptorProvider,
      Provider<Logger> loggerProvider) {
    return new ApplicationModule_ProvideUserSessionFactory(module, applicationProvider, torneTorApiServiceProvider, torneTorRequestInterceptorProvider, loggerProvider);
  }
}
