/*
 * Fills the presenter field of an InboxView. A null target is rejected with an exception.
 * Otherwise the injector for the RelativeLayout supertype runs first, and then the presenter field
 * is set from its provider, which requires the field to be accessible from this package. The
 * static create method wraps the constructor.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InboxView_MembersInjector implements MembersInjector<InboxView>{
  private final MembersInjector<RelativeLayout> supertypeInjector;

  private final Provider<InboxScreen.Presenter> presenterProvider;

  public InboxView_MembersInjector(MembersInjector<RelativeLayout> supertypeInjector, Provider<InboxScreen.Presenter> presenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(InboxView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<InboxView> create(MembersInjector<RelativeLayout> supertypeInjector, Provider<InboxScreen.Presenter> presenterProvider) {  
    return new InboxView_MembersInjector(supertypeInjector, presenterProvider);
  }
}
