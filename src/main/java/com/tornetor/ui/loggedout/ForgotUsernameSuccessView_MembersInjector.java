/*
 * Fills a ForgotUsernameSuccessView: it rejects a null view, runs the BaseView injector for the
 * inherited members, then sets the view's presenter field from the provider.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForgotUsernameSuccessView_MembersInjector implements MembersInjector<ForgotUsernameSuccessView> {
  private final MembersInjector<BaseView> supertypeInjector;
  private final Provider<ForgotUsernameSuccessScreen.Presenter> presenterProvider;
  
  public ForgotUsernameSuccessView_MembersInjector(MembersInjector<BaseView> supertypeInjector, Provider<ForgotUsernameSuccessScreen.Presenter> presenterProvider) {    
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }
  
  @Override
  public void injectMembers(ForgotUsernameSuccessView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The inherited members are injected first, before the subclass field is set on the same
    // instance.
    supertypeInjector.injectMembers(instance);
    // A provider is asked on every injection, so whether views share a presenter depends on that
    // provider.
    instance.presenter = presenterProvider.get();
  }
  
  public static MembersInjector<ForgotUsernameSuccessView> create(MembersInjector<BaseView> supertypeInjector, Provider<ForgotUsernameSuccessScreen.Presenter> presenterProvider) {    
    return new ForgotUsernameSuccessView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
