/*
 * Fills an InitialView: it rejects a null view, runs the BaseView injector for the inherited
 * members first, then sets the view's presenter from the provider.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InitialView_MembersInjector implements MembersInjector<InitialView> {
  private final MembersInjector<BaseView> supertypeInjector;
  private final Provider<InitialScreen.Presenter> presenterProvider;
  
  public InitialView_MembersInjector(MembersInjector<BaseView> supertypeInjector, Provider<InitialScreen.Presenter> presenterProvider) {    
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }
  
  @Override
  public void injectMembers(InitialView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited members are filled before this class's field on the same instance.
    supertypeInjector.injectMembers(instance);
    // Each injection asks the provider again, so whether the presenter is shared depends on that
    // provider.
    instance.presenter = presenterProvider.get();
  }
  
  public static MembersInjector<InitialView> create(MembersInjector<BaseView> supertypeInjector, Provider<InitialScreen.Presenter> presenterProvider) {    
    return new InitialView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
