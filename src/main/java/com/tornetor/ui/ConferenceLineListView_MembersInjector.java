/*
 * Fills ConferenceLineListView's presenter field after running any injection for its LinearLayout
 * supertype. Each injection asks the provider again, so every view gets whatever presenter the
 * provider returns at that moment.
 */
package com.tornetor.ui;

import android.widget.LinearLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConferenceLineListView_MembersInjector
    implements MembersInjector<ConferenceLineListView> {
  private final MembersInjector<LinearLayout> supertypeInjector;

  private final Provider<ConferenceLineListScreen.Presenter> presenterProvider;

  public ConferenceLineListView_MembersInjector(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<ConferenceLineListScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ConferenceLineListView instance) {
    // A null view is rejected at once instead of failing inside the supertype injector.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected first, then this view's own field.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ConferenceLineListView> create(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<ConferenceLineListScreen.Presenter> presenterProvider) {
    return new ConferenceLineListView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
