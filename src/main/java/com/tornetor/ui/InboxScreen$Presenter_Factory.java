/*
 * Builds InboxScreen.Presenter objects directly through the presenter's injectable constructor.
 * Seven providers supply the constructor arguments. After construction, the stored members
 * injector runs on the new object so that any injectable fields or methods are filled as well.
 * Each get() call creates a separate presenter, and the factory keeps no presenter of its own. The
 * static create method forwards its arguments to the constructor unchanged.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.AppInfo;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class InboxScreen$Presenter_Factory implements Factory<InboxScreen.Presenter>{
  private final MembersInjector<InboxScreen.Presenter> membersInjector;

  private final Provider<Application> applicationProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<AppInfo> appInfoProvider;

  private final Provider<UserProfile> userProfileProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<UserSubscription> userSubscriptionProvider;

  private final Provider<DatabaseHelper> databaseHelperProvider;

  public InboxScreen$Presenter_Factory(MembersInjector<InboxScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<Logger> loggerProvider, Provider<AppInfo> appInfoProvider, Provider<UserProfile> userProfileProvider, Provider<UserSettings> userSettingsProvider, Provider<UserSubscription> userSubscriptionProvider, Provider<DatabaseHelper> databaseHelperProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.appInfoProvider = appInfoProvider;
    this.userProfileProvider = userProfileProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.userSubscriptionProvider = userSubscriptionProvider;
    this.databaseHelperProvider = databaseHelperProvider;
  }

  @Override
  public InboxScreen.Presenter get() {
    // Arguments follow the Presenter constructor's order, with app info ahead of profile and
    // settings. Unlike the module method, the database helper here comes from an injected provider
    // instead of a static lookup.
    InboxScreen.Presenter result = new InboxScreen.Presenter(applicationProvider.get(), loggerProvider.get(), appInfoProvider.get(), userProfileProvider.get(), userSettingsProvider.get(), userSubscriptionProvider.get(), databaseHelperProvider.get());
    // Member injection runs only after the constructor returns, so the constructor cannot rely on
    // injected members. The object is returned only once both steps are done.
    membersInjector.injectMembers(result);
    return result;
  }

  /**
   * Returns a new factory on each call and wraps the given injector and providers without checking
   * them.
   */
  public static Factory<InboxScreen.Presenter> create(MembersInjector<InboxScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<Logger> loggerProvider, Provider<AppInfo> appInfoProvider, Provider<UserProfile> userProfileProvider, Provider<UserSettings> userSettingsProvider, Provider<UserSubscription> userSubscriptionProvider, Provider<DatabaseHelper> databaseHelperProvider) {  
    return new InboxScreen$Presenter_Factory(membersInjector, applicationProvider, loggerProvider, appInfoProvider, userProfileProvider, userSettingsProvider, userSubscriptionProvider, databaseHelperProvider);
  }
}
