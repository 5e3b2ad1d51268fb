/*
 * Dagger members injector for GroupView: it first injects the members LinearLayout declares
 * through the supertype injector, then fills the package-private presenter field from its
 * provider. create is the static factory used to build it.
 */
package com.tornetor.ui;

import android.widget.LinearLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GroupView_MembersInjector implements MembersInjector<GroupView> {
  private final MembersInjector<LinearLayout> supertypeInjector;
  private final Provider<GroupScreen.Presenter> presenterProvider;

  public GroupView_MembersInjector(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<GroupScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(GroupView instance) {
    // A null target is rejected before any injection runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls get() once per injection; whether views share one presenter depends on the provider's
    // scope.
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<GroupView> create(
      MembersInjector<LinearLayout> supertypeInjector,
      Provider<GroupScreen.Presenter> presenterProvider) {
    return new GroupView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
