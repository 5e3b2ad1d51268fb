/*
 * Fills a GroupListView's fields. After rejecting a null instance, it runs the RelativeLayout
 * supertype injector and then sets the presenter field from its provider. create is a static
 * shortcut for the constructor.
 */
package com.tornetor.ui;

import android.widget.RelativeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GroupListView_MembersInjector implements MembersInjector<GroupListView> {
    private final Provider<GroupListScreen.Presenter> presenterProvider;
    private final MembersInjector<RelativeLayout> supertypeInjector;

    public GroupListView_MembersInjector(MembersInjector<RelativeLayout> supertypeInjector,
                                         Provider<GroupListScreen.Presenter> presenterProvider) {
        this.supertypeInjector = supertypeInjector;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(GroupListView instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype fields are filled first and the subclass field last. The presenter field is
        // package-visible, which lets this class assign it directly.
        this.supertypeInjector.injectMembers(instance);
        instance.presenter = this.presenterProvider.get();
    }

    public static MembersInjector<GroupListView> create(MembersInjector<RelativeLayout> supertypeInjector,
                                                        Provider<GroupListScreen.Presenter> presenterProvider) {
        return new GroupListView_MembersInjector(supertypeInjector, presenterProvider);
    }
}
