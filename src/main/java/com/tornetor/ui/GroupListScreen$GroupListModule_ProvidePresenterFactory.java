/*
 * Builds the group list presenter through the module's provider method. Each get call takes the
 * Application from its provider, hands it to GroupListModule.providePresenter and returns the
 * result. A null result is rejected with a NullPointerException instead of being passed on, and
 * create is a static shortcut for the constructor.
 */
package com.tornetor.ui;

import com.tornetor.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupListScreen$GroupListModule_ProvidePresenterFactory
        implements Factory<GroupListScreen.Presenter> {
    private final Provider<Application> applicationProvider;
    private final GroupListScreen.GroupListModule module;

    public GroupListScreen$GroupListModule_ProvidePresenterFactory(GroupListScreen.GroupListModule module,
                                                                   Provider<Application> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public GroupListScreen.Presenter get() {
        GroupListScreen.Presenter presenter = this.module.providePresenter(this.applicationProvider.get());
        // The module method creates a new Presenter on every call and nothing is cached here, so
        // each get returns a distinct object.
        if (presenter != null) {
            return presenter;
        }
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<GroupListScreen.Presenter> create(GroupListScreen.GroupListModule module,
                                                            Provider<Application> applicationProvider) {
        return new GroupListScreen$GroupListModule_ProvidePresenterFactory(module, applicationProvider);
    }
}
