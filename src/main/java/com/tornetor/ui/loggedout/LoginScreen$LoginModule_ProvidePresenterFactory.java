/*
 * Supplies LoginScreen.Presenter instances to the injection graph by routing each request through
 * LoginModule.providePresenter. The constructor or create stores the module and three providers,
 * and every get() pulls an Application, a TorneTorApiService and a UserSession from those
 * providers and hands them to the module, so any reuse of those objects depends on the providers
 * passed in.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginScreen$LoginModule_ProvidePresenterFactory implements Factory<LoginScreen.Presenter> {
  private final LoginScreen.LoginModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<UserSession> userSessionProvider;

  public LoginScreen$LoginModule_ProvidePresenterFactory(LoginScreen.LoginModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public LoginScreen.Presenter get() {
    LoginScreen.Presenter result = module.providePresenter(
        applicationProvider.get(), torneTorApiServiceProvider.get(), userSessionProvider.get());
    // A @Provides method not marked @Nullable must yield an object, so a null here fails at once
    // instead of letting a null presenter reach LoginView.
    if (result == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<LoginScreen.Presenter> create(LoginScreen.LoginModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    return new LoginScreen$LoginModule_ProvidePresenterFactory(module, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
