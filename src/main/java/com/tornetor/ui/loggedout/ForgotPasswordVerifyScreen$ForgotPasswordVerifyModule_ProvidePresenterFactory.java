/*
 * Supplies ForgotPasswordVerifyScreen presenters for the module binding. Each get() call resolves
 * the application, API service and user session from their providers and passes them to
 * ForgotPasswordVerifyModule.providePresenter, which adds the username captured from its enclosing
 * screen. A null result is refused. create() assembles a factory from one module and three
 * providers.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotPasswordVerifyScreen$ForgotPasswordVerifyModule_ProvidePresenterFactory
    implements Factory<ForgotPasswordVerifyScreen.Presenter> {
  /**
   * Module instance owned by one screen's component. Its providePresenter reads that screen's
   * username, so factories built from different modules yield presenters for different usernames.
   */
  private final ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSession> userSessionProvider;

  public ForgotPasswordVerifyScreen$ForgotPasswordVerifyModule_ProvidePresenterFactory(
      ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public ForgotPasswordVerifyScreen.Presenter get() {
    ForgotPasswordVerifyScreen.Presenter result =
        module.providePresenter(
            applicationProvider.get(), torneTorApiServiceProvider.get(), userSessionProvider.get());
    // Null is rejected here with a NullPointerException, so consumers never receive a missing
    // presenter.
    if (result == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<ForgotPasswordVerifyScreen.Presenter> create(
      ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule module,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    return new ForgotPasswordVerifyScreen$ForgotPasswordVerifyModule_ProvidePresenterFactory(
        module, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
