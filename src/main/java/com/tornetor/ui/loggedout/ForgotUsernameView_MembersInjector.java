/*
 * Fills a ForgotUsernameView: it rejects a null view, lets the BaseView injector set the inherited
 * members, then assigns the presenter from the provider.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForgotUsernameView_MembersInjector implements MembersInjector<ForgotUsernameView> {
  private final MembersInjector<BaseView> supertypeInjector;
  private final Provider<ForgotUsernameScreen.Presenter> presenterProvider;
  
  public ForgotUsernameView_MembersInjector(MembersInjector<BaseView> supertypeInjector, Provider<ForgotUsernameScreen.Presenter> presenterProvider) {    
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }
  
  @Override
  public void injectMembers(ForgotUsernameView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype's members are set before this class's own field.
    supertypeInjector.injectMembers(instance);
    // A provider call is made on every injection, so reuse of a presenter depends on how the
    // provider is scoped.
    instance.presenter = presenterProvider.get();
  }
  
  public static MembersInjector<ForgotUsernameView> create(MembersInjector<BaseView> supertypeInjector, Provider<ForgotUsernameScreen.Presenter> presenterProvider) {    
    return new ForgotUsernameView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
