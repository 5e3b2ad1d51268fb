/*
 * Injects ForgotPasswordVerifyView instances. After a null check it runs the BaseView injector,
 * then assigns the presenter field from its provider. create() builds the injector from those two
 * parts.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForgotPasswordVerifyView_MembersInjector
    implements MembersInjector<ForgotPasswordVerifyView> {
  private final MembersInjector<BaseView> supertypeInjector;

  private final Provider<ForgotPasswordVerifyScreen.Presenter> presenterProvider;

  public ForgotPasswordVerifyView_MembersInjector(
      MembersInjector<BaseView> supertypeInjector,
      Provider<ForgotPasswordVerifyScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ForgotPasswordVerifyView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs first, so BaseView members are set before the subclass field. Each
    // call takes a presenter from the provider.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ForgotPasswordVerifyView> create(
      MembersInjector<BaseView> supertypeInjector,
      Provider<ForgotPasswordVerifyScreen.Presenter> presenterProvider) {
    return new ForgotPasswordVerifyView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
