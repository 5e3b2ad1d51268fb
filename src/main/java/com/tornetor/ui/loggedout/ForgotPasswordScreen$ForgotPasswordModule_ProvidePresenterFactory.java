/*
 * Supplies ForgotPasswordScreen presenters to Dagger by delegating to a module instance. Each
 * get() call resolves the application, API service and user session from their providers, hands
 * them to ForgotPasswordModule.providePresenter and rejects a null result. create() wires one
 * module and three providers into a factory.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotPasswordScreen$ForgotPasswordModule_ProvidePresenterFactory implements Factory<ForgotPasswordScreen.Presenter> {
  private final ForgotPasswordScreen.ForgotPasswordModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSession> userSessionProvider;

  public ForgotPasswordScreen$ForgotPasswordModule_ProvidePresenterFactory(
      ForgotPasswordScreen.ForgotPasswordModule module, Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public ForgotPasswordScreen.Presenter get() {
    // Every call reads fresh values from the three providers, so whether instances are shared
    // depends on how those providers are bound. The module adds the username from its enclosing
    // screen.
    ForgotPasswordScreen.Presenter result =
        module.providePresenter(
            applicationProvider.get(), torneTorApiServiceProvider.get(), userSessionProvider.get());
    // A null from providePresenter becomes an immediate NullPointerException instead of being
    // handed to a consumer.
    if (result == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<ForgotPasswordScreen.Presenter> create(
      ForgotPasswordScreen.ForgotPasswordModule module, Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    return new ForgotPasswordScreen$ForgotPasswordModule_ProvidePresenterFactory(
        module, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
