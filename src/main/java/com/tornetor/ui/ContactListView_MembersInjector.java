/*
 * Injects a ContactListView by running the injector for its RelativeLayout supertype and then
 * assigning the presenter field from presenterProvider, so each call stores whatever presenter
 * that provider returns at that moment.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactListView_MembersInjector implements MembersInjector<ContactListView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<ContactListScreen.Presenter> presenterProvider;

  public ContactListView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ContactListScreen.Presenter> presenterProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ContactListView instance) {
    // A null view fails at once with NullPointerException instead of being skipped.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before the subclass field, so the presenter is assigned last.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ContactListView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ContactListScreen.Presenter> presenterProvider) {  
    return new ContactListView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
