/*
 * Builds the group detail presenter through its injectable constructor. It passes an Application,
 * a UserProfile, a DatabaseHelper and a group id string, each read from its own provider in that
 * argument order. The new Presenter then goes to the members injector before it is returned, so
 * every get call yields a separate, fully injected instance. create wraps the constructor.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.user.UserProfile;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupScreen$Presenter_Factory implements Factory<GroupScreen.Presenter> {
    private final Provider<Application> applicationProvider;
    private final Provider<DatabaseHelper> databaseHelperProvider;
    /**
     * The group id arrives as a plain String binding, and the Presenter constructor looks up the
     * group with it straight away.
     */
    private final Provider<String> groupIdProvider;
    private final MembersInjector<GroupScreen.Presenter> membersInjector;
    private final Provider<UserProfile> userProfileProvider;

    public GroupScreen$Presenter_Factory(MembersInjector<GroupScreen.Presenter> membersInjector,
                                         Provider<Application> applicationProvider,
                                         Provider<UserProfile> userProfileProvider,
                                         Provider<DatabaseHelper> databaseHelperProvider,
                                         Provider<String> groupIdProvider) {
        this.membersInjector = membersInjector;
        this.applicationProvider = applicationProvider;
        this.userProfileProvider = userProfileProvider;
        this.databaseHelperProvider = databaseHelperProvider;
        this.groupIdProvider = groupIdProvider;
    }

    @Override
    public GroupScreen.Presenter get() {
        // The constructor queries the database for the group at once, so the DatabaseHelper
        // provider must be usable whenever get is called. A missing group leaves the presenter's
        // group null rather than failing here.
        GroupScreen.Presenter presenter = new GroupScreen.Presenter(this.applicationProvider.get(),
                this.userProfileProvider.get(),
                this.databaseHelperProvider.get(),
                this.groupIdProvider.get());
        // Injection follows construction because it sets fields on an object that already exists.
        this.membersInjector.injectMembers(presenter);
        return presenter;
    }

    public static Factory<GroupScreen.Presenter> create(MembersInjector<GroupScreen.Presenter> membersInjector,
                                                        Provider<Application> applicationProvider,
                                                        Provider<UserProfile> userProfileProvider,
                                                        Provider<DatabaseHelper> databaseHelperProvider,
                                                        Provider<String> groupIdProvider) {
        return new GroupScreen$Presenter_Factory(membersInjector, applicationProvider, userProfileProvider, databaseHelperProvider, groupIdProvider);
    }
}
