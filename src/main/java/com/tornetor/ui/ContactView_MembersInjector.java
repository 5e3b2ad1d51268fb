/*
 * Injects a ContactView by running the RelativeLayout supertype injector and then assigning
 * presenterProvider.get() to its presenter field. A null view throws NullPointerException, and
 * every call asks the provider again.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactView_MembersInjector implements MembersInjector<ContactView> {
  private final MembersInjector<RelativeLayout> supertypeInjector;
  private final Provider<ContactScreen.Presenter> presenterProvider;

  public ContactView_MembersInjector(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ContactScreen.Presenter> presenterProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ContactView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype is handled first, so the presenter field is written last.
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<ContactView> create(
      MembersInjector<RelativeLayout> supertypeInjector,
      Provider<ContactScreen.Presenter> presenterProvider) {  
    return new ContactView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
