/*
 * Fills the injected fields of a KeypadView: it first runs the RelativeLayout supertype injector,
 * then sets presenter from its provider. A new presenter is requested from the provider on every
 * injectMembers call.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KeypadView_MembersInjector implements MembersInjector<KeypadView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<KeypadScreen.Presenter> presenterProvider;

  public KeypadView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector, Provider<KeypadScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(KeypadView instance) {
    // Fails before touching either injector when given no instance.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are filled before the view's own presenter field.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<KeypadView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<KeypadScreen.Presenter> presenterProvider) {
    return new KeypadView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
