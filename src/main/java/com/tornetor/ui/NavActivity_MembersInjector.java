/*
 * Fills in the injected fields of a NavActivity that already exists. It first runs the injector
 * for BaseFlowActivity, so inherited members are set, then takes one value from each of five
 * providers for userSettings, userProfile, enterprise, sipDevices and account. The supertype
 * injector and the providers are supplied once, through create or the constructor, and reused on
 * every injectMembers call.
 */
package com.tornetor.ui;

import com.tornetor.models.SipDevices;
import com.tornetor.models.user.Account;
import com.tornetor.models.user.Enterprise;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NavActivity_MembersInjector implements MembersInjector<NavActivity> {
  /**
   * Handles the members declared on BaseFlowActivity, so this class only assigns the fields
   * NavActivity adds.
   */
  private final MembersInjector<BaseFlowActivity> supertypeInjector;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<UserProfile> userProfileProvider;
  private final Provider<Enterprise> enterpriseProvider;
  private final Provider<SipDevices> sipDevicesProvider;
  private final Provider<Account> accountProvider;

  public NavActivity_MembersInjector(
      MembersInjector<BaseFlowActivity> supertypeInjector,
      Provider<UserSettings> userSettingsProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<Enterprise> enterpriseProvider,
      Provider<SipDevices> sipDevicesProvider,
      Provider<Account> accountProvider) {
    this.supertypeInjector = supertypeInjector;
    this.userSettingsProvider = userSettingsProvider;
    this.userProfileProvider = userProfileProvider;
    this.enterpriseProvider = enterpriseProvider;
    this.sipDevicesProvider = sipDevicesProvider;
    this.accountProvider = accountProvider;
  }

  @Override
  public void injectMembers(NavActivity instance) {
    // Fails with a descriptive message before the supertype injector or any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs first, so inherited fields are populated before the subclass fields
    // below.
    supertypeInjector.injectMembers(instance);
    // Each provider is asked in turn on every call. Whether a call returns a shared or a new
    // object depends on how that provider is bound.
    instance.userSettings = userSettingsProvider.get();
    instance.userProfile = userProfileProvider.get();
    instance.enterprise = enterpriseProvider.get();
    instance.sipDevices = sipDevicesProvider.get();
    instance.account = accountProvider.get();
  }

  public static MembersInjector<NavActivity> create(
      MembersInjector<BaseFlowActivity> supertypeInjector,
      Provider<UserSettings> userSettingsProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<Enterprise> enterpriseProvider,
      Provider<SipDevices> sipDevicesProvider,
      Provider<Account> accountProvider) {  
      return new NavActivity_MembersInjector(supertypeInjector, userSettingsProvider, userProfileProvider, enterpriseProvider, sipDevicesProvider, accountProvider);
  }
}
