/*
 * Builds the success-screen presenter through its @Inject constructor and then runs the members
 * injector on it. Unlike the module path, the contact string comes from an injected String
 * provider, not from a screen instance.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotUsernameSuccessScreen$Presenter_Factory implements Factory<ForgotUsernameSuccessScreen.Presenter> {
  private final MembersInjector<ForgotUsernameSuccessScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<UserSession> userSessionProvider;
  /**
   * Source of the constructor's third argument, the contact string shown in the success message.
   */
  private final Provider<String> contactInfoProvider;
  
  public ForgotUsernameSuccessScreen$Presenter_Factory(MembersInjector<ForgotUsernameSuccessScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<UserSession> userSessionProvider, Provider<String> contactInfoProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.userSessionProvider = userSessionProvider;
    this.contactInfoProvider = contactInfoProvider;
  }
  
  @Override
  public ForgotUsernameSuccessScreen.Presenter get() {    
    // Each get() creates a new presenter, and each provider is queried again on every call.
    ForgotUsernameSuccessScreen.Presenter instance = new ForgotUsernameSuccessScreen.Presenter(applicationProvider.get(), userSessionProvider.get(), contactInfoProvider.get());
    // Injection runs after construction and before return, so callers never get a presenter whose
    // injectable members are unset.
    membersInjector.injectMembers(instance);
    return instance;
  }
  
  public static Factory<ForgotUsernameSuccessScreen.Presenter> create(MembersInjector<ForgotUsernameSuccessScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<UserSession> userSessionProvider, Provider<String> contactInfoProvider) {    
    return new ForgotUsernameSuccessScreen$Presenter_Factory(membersInjector, applicationProvider, userSessionProvider, contactInfoProvider);
  }
}
