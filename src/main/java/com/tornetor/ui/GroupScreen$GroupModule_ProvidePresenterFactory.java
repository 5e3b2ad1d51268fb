/*
 * Produces the group detail presenter by passing an Application and a UserProfile, each read from
 * its own provider, to GroupModule.providePresenter. A null result is turned into a
 * NullPointerException instead of being returned, and create is a static shortcut for the
 * constructor.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.user.UserProfile;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupScreen$GroupModule_ProvidePresenterFactory
        implements Factory<GroupScreen.Presenter> {
    private final Provider<Application> applicationProvider;
    /**
     * The module supplies the group id from the GroupScreen that created it, so every presenter
     * from this factory is bound to that one group.
     */
    private final GroupScreen.GroupModule module;
    private final Provider<UserProfile> userProfileProvider;

    public GroupScreen$GroupModule_ProvidePresenterFactory(GroupScreen.GroupModule module,
                                                           Provider<Application> applicationProvider,
                                                           Provider<UserProfile> userProfileProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
        this.userProfileProvider = userProfileProvider;
    }

    @Override
    public GroupScreen.Presenter get() {
        // Both providers are read on each call, and the module creates a new Presenter every time.
        GroupScreen.Presenter presenter = this.module.providePresenter(this.applicationProvider.get(), this.userProfileProvider.get());
        if (presenter != null) {
            return presenter;
        } else {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
    }

    public static Factory<GroupScreen.Presenter> create(GroupScreen.GroupModule module,
                                                        Provider<Application> applicationProvider,
                                                        Provider<UserProfile> userProfileProvider) {
        return new GroupScreen$GroupModule_ProvidePresenterFactory(module, applicationProvider, userProfileProvider);
    }
}
