/*
 * Constructs ForgotPasswordVerifyScreen presenters through their @Inject constructor. Each get()
 * call draws an application, API service, user session and username string from four providers,
 * builds a new presenter, then applies the members injector to it. create() bundles the members
 * injector and those four providers into a factory.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotPasswordVerifyScreen$Presenter_Factory
    implements Factory<ForgotPasswordVerifyScreen.Presenter> {
  /**
   * Run on each new presenter after construction to fill any injectable members in the presenter's
   * type hierarchy.
   */
  private final MembersInjector<ForgotPasswordVerifyScreen.Presenter> presenterMembersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSession> userSessionProvider;

  /**
   * Supplies the username passed to the constructor as a String binding. The module path instead
   * takes the username from the screen instance.
   */
  private final Provider<String> usernameProvider;

  public ForgotPasswordVerifyScreen$Presenter_Factory(
      MembersInjector<ForgotPasswordVerifyScreen.Presenter> presenterMembersInjector,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider,
      Provider<String> usernameProvider) {
    this.presenterMembersInjector = presenterMembersInjector;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
    this.usernameProvider = usernameProvider;
  }

  @Override
  public ForgotPasswordVerifyScreen.Presenter get() {
    // Every get() builds a new presenter, reading each provider once in constructor-argument
    // order.
    ForgotPasswordVerifyScreen.Presenter presenter =
        new ForgotPasswordVerifyScreen.Presenter(
            applicationProvider.get(),
            torneTorApiServiceProvider.get(),
            userSessionProvider.get(),
            usernameProvider.get());
    // Injection comes after construction because it operates on the finished object.
    presenterMembersInjector.injectMembers(presenter);
    return presenter;
  }

  public static Factory<ForgotPasswordVerifyScreen.Presenter> create(
      MembersInjector<ForgotPasswordVerifyScreen.Presenter> presenterMembersInjector,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider,
      Provider<String> usernameProvider) {
    return new ForgotPasswordVerifyScreen$Presenter_Factory(
        presenterMembersInjector,
        applicationProvider,
        torneTorApiServiceProvider,
        userSessionProvider,
        usernameProvider);
  }
}
