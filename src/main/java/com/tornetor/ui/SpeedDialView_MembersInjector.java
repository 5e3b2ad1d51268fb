/*
 * Fills the @Inject fields of a SpeedDialView in two steps: it first runs the RelativeLayout
 * injector, then assigns presenter from the provider, with one get() per injected view.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SpeedDialView_MembersInjector implements MembersInjector<SpeedDialView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<SpeedDialScreen.Presenter> presenterProvider;

  public SpeedDialView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<SpeedDialScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(SpeedDialView instance) {
    // A null view is rejected with NullPointerException before either injector runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are handled first, and the SpeedDialView field is set after them.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  /**
   * Static factory with the same effect as calling the constructor.
   */
  public static MembersInjector<SpeedDialView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<SpeedDialScreen.Presenter> presenterProvider) {
    return new SpeedDialView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
