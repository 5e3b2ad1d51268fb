/*
 * Supplies the success-screen presenter through the module's provider method. get() takes an
 * application and a user session from its providers, passes them to providePresenter and rejects a
 * null result. The contact string does not come from a provider here; the module reads it from its
 * screen.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotUsernameSuccessScreen$ForgotUsernameSuccessModule_ProvidePresenterFactory implements Factory<ForgotUsernameSuccessScreen.Presenter> {
  /**
   * Inner module of a success screen; the presenters it builds carry that screen's contact string.
   */
  private final ForgotUsernameSuccessScreen.ForgotUsernameSuccessModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<UserSession> userSessionProvider;
  
  public ForgotUsernameSuccessScreen$ForgotUsernameSuccessModule_ProvidePresenterFactory(ForgotUsernameSuccessScreen.ForgotUsernameSuccessModule module, Provider<Application> applicationProvider, Provider<UserSession> userSessionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.userSessionProvider = userSessionProvider;
  }
  
  @Override
  public ForgotUsernameSuccessScreen.Presenter get() {    
    ForgotUsernameSuccessScreen.Presenter result = module.providePresenter(applicationProvider.get(), userSessionProvider.get());
    // A provider method without @Nullable must not return null, so a null result fails here at
    // once.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }
  
  public static Factory<ForgotUsernameSuccessScreen.Presenter> create(ForgotUsernameSuccessScreen.ForgotUsernameSuccessModule module, Provider<Application> applicationProvider, Provider<UserSession> userSessionProvider) {    
    return new ForgotUsernameSuccessScreen$ForgotUsernameSuccessModule_ProvidePresenterFactory(module, applicationProvider, userSessionProvider);
  }
}
