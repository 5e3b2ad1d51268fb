/*
 * Fills ConferenceLineView's presenter field after any LinearLayout supertype injection. Each call
 * asks the provider again, so every view receives whatever presenter the provider returns at that
 * moment.
 */
package com.tornetor.ui;

import android.widget.LinearLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConferenceLineView_MembersInjector
    implements MembersInjector<ConferenceLineView> {
  private final MembersInjector<LinearLayout> supertypeInjector;

  private final Provider<ConferenceLineScreen.Presenter> presenterProvider;

  public ConferenceLineView_MembersInjector(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<ConferenceLineScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ConferenceLineView instance) {
    // A null view is rejected before the supertype injector is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected first, then this view's own presenter field.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ConferenceLineView> create(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<ConferenceLineScreen.Presenter> presenterProvider) {
    return new ConferenceLineView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
