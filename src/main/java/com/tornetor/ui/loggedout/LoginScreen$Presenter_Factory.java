/*
 * Builds LoginScreen.Presenter directly through its @Inject constructor rather than through
 * LoginModule. get() resolves the three dependency providers, constructs the presenter, then runs
 * the members injector on the new instance, so the constructor arguments are in place before any
 * further injection happens. Each call creates a new presenter.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginScreen$Presenter_Factory implements Factory<LoginScreen.Presenter> {
  private final MembersInjector<LoginScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<UserSession> userSessionProvider;

  public LoginScreen$Presenter_Factory(
      MembersInjector<LoginScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }

  @Override
  public LoginScreen.Presenter get() {
    LoginScreen.Presenter instance =
        new LoginScreen.Presenter(
            applicationProvider.get(),
            torneTorApiServiceProvider.get(),
            userSessionProvider.get());
    // Member injection needs a live instance, so it can only run after the constructor returns;
    // the presenter is handed out only once this step completes.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<LoginScreen.Presenter> create(
      MembersInjector<LoginScreen.Presenter> membersInjector,
      Provider<Application> applicationProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSession> userSessionProvider) {
    return new LoginScreen$Presenter_Factory(membersInjector, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
