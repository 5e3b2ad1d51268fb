/*
 * Copies values into the seven injected user-model fields of a UserSession, asking one provider
 * per field. Each injectMembers call asks every provider anew and overwrites every field, so
 * injecting the same session again, as UserSession does with each user component it builds,
 * replaces all seven references at once. The injector holds no state besides its providers, which
 * it is given at construction and never replaces.
 */
package com.tornetor.models;

import com.tornetor.models.user.Account;
import com.tornetor.models.user.Enterprise;
import com.tornetor.models.user.EnterpriseSubscription;
import com.tornetor.models.user.EnterpriseUserSettings;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the seven user models of a UserSession from the user component's providers.
 */
public final class UserSession_MembersInjector implements MembersInjector<UserSession> {
  /**
   * One provider per injected field, in the order the fields are declared on UserSession; whether
   * a provider returns a shared or a fresh object is decided by whoever supplies it.
   */
  private final Provider<Account> accountProvider;
  private final Provider<Enterprise> enterpriseProvider;
  private final Provider<EnterpriseUserSettings> enterpriseUserSettingsProvider;
  private final Provider<UserProfile> userProfileProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<UserSubscription> userSubscriptionProvider;
  private final Provider<EnterpriseSubscription> enterpriseSubscriptionProvider;

  /**
   * Keeps the seven providers as given; none is called here, so no user model is created until
   * injectMembers runs.
   */
  public UserSession_MembersInjector(
      Provider<Account> accountProvider,
      Provider<Enterprise> enterpriseProvider,
      Provider<EnterpriseUserSettings> enterpriseUserSettingsProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<UserSubscription> userSubscriptionProvider,
      Provider<EnterpriseSubscription> enterpriseSubscriptionProvider) {
    this.accountProvider = accountProvider;
    this.enterpriseProvider = enterpriseProvider;
    this.enterpriseUserSettingsProvider = enterpriseUserSettingsProvider;
    this.userProfileProvider = userProfileProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.userSubscriptionProvider = userSubscriptionProvider;
    this.enterpriseSubscriptionProvider = enterpriseSubscriptionProvider;
  }

  /**
   * The fields are assigned in declaration order, calling each provider's get() exactly once per
   * call; if a provider throws, the fields before it are already replaced and the rest keep their
   * old values.
   */
  @Override
  public void injectMembers(UserSession instance) {
    // A null target fails at once, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.account = accountProvider.get();
    instance.enterprise = enterpriseProvider.get();
    instance.enterpriseUserSettings = enterpriseUserSettingsProvider.get();
    instance.userProfile = userProfileProvider.get();
    instance.userSettings = userSettingsProvider.get();
    instance.userSubscription = userSubscriptionProvider.get();
    instance.enterpriseSubscription = enterpriseSubscriptionProvider.get();
  }

  /**
   * Static entry point that only forwards its arguments to the constructor, in the same order.
   */
  public static MembersInjector<UserSession> create(
      Provider<Account> accountProvider,
      Provider<Enterprise> enterpriseProvider,
      Provider<EnterpriseUserSettings> enterpriseUserSettingsProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<UserSubscription> userSubscriptionProvider,
      Provider<EnterpriseSubscription> enterpriseSubscriptionProvider) {
    return new UserSession_MembersInjector(accountProvider, enterpriseProvider,
        enterpriseUserSettingsProvider, userProfileProvider, userSettingsProvider,
        userSubscriptionProvider, enterpriseSubscriptionProvider);
  }
}
