/*
 * Builds the group list presenter by calling its injectable constructor with an Application and a
 * DatabaseHelper, each taken from its own provider, and then passes the new object to a members
 * injector before returning it. Both steps run in that order on every get call, so each call
 * yields a separate, fully injected Presenter. create only wraps the constructor.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.data.DatabaseHelper;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupListScreen$Presenter_Factory implements Factory<GroupListScreen.Presenter> {
    private final Provider<Application> applicationProvider;
    private final Provider<DatabaseHelper> databaseHelperProvider;
    private final MembersInjector<GroupListScreen.Presenter> membersInjector;

    public GroupListScreen$Presenter_Factory(MembersInjector<GroupListScreen.Presenter> membersInjector,
                                             Provider<Application> applicationProvider,
                                             Provider<DatabaseHelper> databaseHelperProvider) {
        this.membersInjector = membersInjector;
        this.applicationProvider = applicationProvider;
        this.databaseHelperProvider = databaseHelperProvider;
    }

    @Override
    public GroupListScreen.Presenter get() {
        GroupListScreen.Presenter presenter = new GroupListScreen.Presenter(this.applicationProvider.get(),
                this.databaseHelperProvider.get());
        // Members injection has to follow construction because it sets fields on an object that
        // already exists. The caller never receives the Presenter before this step has run.
        this.membersInjector.injectMembers(presenter);
        return presenter;
    }

    public static Factory<GroupListScreen.Presenter> create(MembersInjector<GroupListScreen.Presenter> membersInjector,
                                                            Provider<Application> applicationProvider,
                                                            Provider<DatabaseHelper> databaseHelperProvider) {
        return new GroupListScreen$Presenter_Factory(membersInjector, applicationProvider, databaseHelperProvider);
    }
}
