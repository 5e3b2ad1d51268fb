package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ComposeView's presenter field once RelativeLayout's members are injected.
 */
public final class ComposeView_MembersInjector implements MembersInjector<ComposeView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<ComposeScreen.Presenter> presenterProvider;

  public ComposeView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ComposeScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ComposeView instance) {
    // A null instance is rejected before any injection starts.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ComposeView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ComposeScreen.Presenter> presenterProvider) {
    return new ComposeView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
