/*
 * Builds ForgotPasswordScreen presenters through the presenter's @Inject constructor instead of a
 * module method. Each get() call pulls an application, API service, user session and username
 * string from four providers, constructs a new presenter, then runs the members injector on it
 * before returning it. create() wraps the members injector and those four providers into one
 * factory.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotPasswordScreen$Presenter_Factory implements Factory<ForgotPasswordScreen.Presenter> {
  /**
   * Applied after construction to fill any injectable members in the presenter's type hierarchy.
   */
  private final MembersInjector<ForgotPasswordScreen.Presenter> presenterMembersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSession> userSessionProvider;

  /**
   * Source of the username constructor argument as a plain String binding. This differs from the
   * module path, which reads the username from the screen instance itself.
   */
  private final Provider<String> usernameProvider;

  public ForgotPasswordScreen$Presenter_Factory(
      MembersInjector<ForgotPasswordScreen.Presenter> presenterMembersInjector,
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
  public ForgotPasswordScreen.Presenter get() {
    ForgotPasswordScreen.Presenter presenter =
        new ForgotPasswordScreen.Presenter(
            applicationProvider.get(),
            torneTorApiServiceProvider.get(),
            userSessionProvider.get(),
            usernameProvider.get());
    // Member injection must follow construction because it works on the finished instance. The
    // presenter is returned only after both steps.
    presenterMembersInjector.injectMembers(presenter);
    return presenter;
  }

  public static Factory<ForgotPasswordScreen.Presenter> create(
      MembersInjector<ForgotPasswordScreen.Presenter> presenterMembersInjector,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider,
      Provider<String> usernameProvider) {
    return new ForgotPasswordScreen$Presenter_Factory(
        presenterMembersInjector,
        applicationProvider,
        torneTorApiServiceProvider,
        userSessionProvider,
        usernameProvider);
  }
}
