/*
 * Fills the @Inject fields of a ThreadView in two steps: the RelativeLayout injector runs first,
 * then presenter is taken from its provider, once per injected view.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ThreadView_MembersInjector implements MembersInjector<ThreadView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<ThreadScreen.Presenter> presenterProvider;

  public ThreadView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ThreadScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ThreadView instance) {
    // A null view fails fast with NullPointerException, and nothing is injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked at injection time, not when the injector is built.
    instance.presenter = presenterProvider.get();
  }

  /**
   * Static factory with the same effect as calling the constructor.
   */
  public static MembersInjector<ThreadView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ThreadScreen.Presenter> presenterProvider) {
    return new ThreadView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
