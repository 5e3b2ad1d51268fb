/*
 * Supplies InboxScreen.Presenter instances by delegating to the inbox module's providePresenter
 * method. The constructor stores the module and six providers, and each get() call asks every
 * provider for a value and passes those values on in the order the module method expects. The
 * module's result is checked for null before it is returned, so callers of this factory never
 * receive a null presenter. The static create method is a shorthand for the constructor with the
 * same arguments.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InboxScreen$InboxModule_ProvidePresenterFactory implements Factory<InboxScreen.Presenter>{
  private final InboxScreen.InboxModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<AppInfo> appInfoProvider;

  private final Provider<UserProfile> userProfileProvider;

  private final Provider<UserSubscription> userSubscriptionProvider;

  public InboxScreen$InboxModule_ProvidePresenterFactory(InboxScreen.InboxModule module, Provider<Application> applicationProvider, Provider<Logger> loggerProvider, Provider<UserSettings> userSettingsProvider, Provider<AppInfo> appInfoProvider, Provider<UserProfile> userProfileProvider, Provider<UserSubscription> userSubscriptionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.loggerProvider = loggerProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.appInfoProvider = appInfoProvider;
    this.userProfileProvider = userProfileProvider;
    this.userSubscriptionProvider = userSubscriptionProvider;
  }

  @Override
  public InboxScreen.Presenter get() {
    // Arguments follow providePresenter's parameter order: application, logger, settings, app
    // info, profile, subscription. The Presenter constructor takes app info before profile and
    // settings, so this call must match the module method, not the constructor.
    InboxScreen.Presenter result = module.providePresenter(applicationProvider.get(), loggerProvider.get(), userSettingsProvider.get(), appInfoProvider.get(), userProfileProvider.get(), userSubscriptionProvider.get());
    // A null from the module becomes an immediate NullPointerException here, instead of reaching
    // the view later as a null presenter field.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  /**
   * Returns a new factory on every call, and nothing is shared between the factories it makes.
   */
  public static Factory<InboxScreen.Presenter> create(InboxScreen.InboxModule module, Provider<Application> applicationProvider, Provider<Logger> loggerProvider, Provider<UserSettings> userSettingsProvider, Provider<AppInfo> appInfoProvider, Provider<UserProfile> userProfileProvider, Provider<UserSubscription> userSubscriptionProvider) {  
    return new InboxScreen$InboxModule_ProvidePresenterFactory(module, applicationProvider, loggerProvider, userSettingsProvider, appInfoProvider, userProfileProvider, userSubscriptionProvider);
  }
}
