/*
 * Builds the forgot-username presenter by calling its @Inject constructor with values from three
 * providers. It then runs the members injector on the new instance before handing it out. create()
 * is a static shortcut for the constructor.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotUsernameScreen$Presenter_Factory implements Factory<ForgotUsernameScreen.Presenter> {
  /**
   * Sets any injectable fields and methods of the presenter after it is constructed; it runs on
   * every instance this factory returns.
   */
  private final MembersInjector<ForgotUsernameScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<UserSession> userSessionProvider;
  
  public ForgotUsernameScreen$Presenter_Factory(MembersInjector<ForgotUsernameScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<UserSession> userSessionProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }
  
  @Override
  public ForgotUsernameScreen.Presenter get() {    
    // Every get() makes a new presenter and calls each provider anew, so no presenter instance is
    // reused by this factory.
    ForgotUsernameScreen.Presenter instance = new ForgotUsernameScreen.Presenter(applicationProvider.get(), torneTorApiServiceProvider.get(), userSessionProvider.get());
    // Injection needs an existing object, so it follows construction, and the instance is returned
    // only after injection has finished.
    membersInjector.injectMembers(instance);
    return instance;
  }
  
  public static Factory<ForgotUsernameScreen.Presenter> create(MembersInjector<ForgotUsernameScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<UserSession> userSessionProvider) {    
    return new ForgotUsernameScreen$Presenter_Factory(membersInjector, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
