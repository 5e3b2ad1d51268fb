/*
 * Fills LoginView's injectable members: the base-class members first through the supertype
 * injector, then the presenter field from its provider.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginView_MembersInjector implements MembersInjector<LoginView> {
  private final MembersInjector<BaseView> supertypeInjector;
  private final Provider<LoginScreen.Presenter> presenterProvider;
  
  public LoginView_MembersInjector(
      MembersInjector<BaseView> supertypeInjector,
      Provider<LoginScreen.Presenter> presenterProvider) {  
    this.supertypeInjector = supertypeInjector;  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(LoginView instance) {    
    // A null target is rejected before anything is injected.
    if (instance == null) {
      throw new NullPointerException(
          "Cannot inject members into a null reference");
    } 
    supertypeInjector.injectMembers(instance);
    // The view gets whatever the provider yields at this moment, so its presenter's lifetime
    // follows that binding.
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<LoginView> create(
      MembersInjector<BaseView> supertypeInjector,
      Provider<LoginScreen.Presenter> presenterProvider) {  
      return new LoginView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
