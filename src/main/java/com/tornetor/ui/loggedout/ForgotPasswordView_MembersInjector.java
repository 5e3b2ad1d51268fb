/*
 * Injects ForgotPasswordView instances. It rejects null, runs the BaseView injector, then sets the
 * presenter field from its provider. create() builds the injector from those two parts.
 */
package com.tornetor.ui.loggedout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForgotPasswordView_MembersInjector
    implements MembersInjector<ForgotPasswordView> {
  private final MembersInjector<BaseView> supertypeInjector;

  private final Provider<ForgotPasswordScreen.Presenter> presenterProvider;

  public ForgotPasswordView_MembersInjector(
      MembersInjector<BaseView> supertypeInjector,
      Provider<ForgotPasswordScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ForgotPasswordView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // BaseView members are injected before the subclass field, and a presenter is fetched from the
    // provider on every call.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ForgotPasswordView> create(
      MembersInjector<BaseView> supertypeInjector,
      Provider<ForgotPasswordScreen.Presenter> presenterProvider) {
    return new ForgotPasswordView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
