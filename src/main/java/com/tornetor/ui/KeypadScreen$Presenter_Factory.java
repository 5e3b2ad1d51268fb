/*
 * Builds a KeypadScreen.Presenter by calling its @Inject constructor directly with seven provided
 * values, then runs the members injector on the new object. Unlike the module-based factory, this
 * path takes SipDevices from a provider instead of SipDevices.getInstance(), and it takes the
 * preset number from a Provider<String> instead of from a screen. Construction has to come first,
 * since member injection needs an existing instance.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.SipDevices;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeypadScreen$Presenter_Factory implements Factory<KeypadScreen.Presenter> {
  /**
   * Applied to each new presenter after its constructor returns.
   */
  private final MembersInjector<KeypadScreen.Presenter> membersInjector;

  private final Provider<Application> appProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<SipDevices> sipDevicesProvider;

  private final Provider<UserProfile> userProfileProvider;

  private final Provider<TorneTorApiService> apiServiceProvider;

  private final Provider<UserSubscription> userSubscriptionProvider;

  /**
   * Supplies the last constructor argument, which the presenter shows as its starting number and,
   * if valid, dials on first load.
   */
  private final Provider<String> presetNumberProvider;

  public KeypadScreen$Presenter_Factory(
      MembersInjector<KeypadScreen.Presenter> membersInjector,
      Provider<Application> appProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<SipDevices> sipDevicesProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<TorneTorApiService> apiServiceProvider,
      Provider<UserSubscription> userSubscriptionProvider,
      Provider<String> presetNumberProvider) {
    this.membersInjector = membersInjector;
    this.appProvider = appProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.sipDevicesProvider = sipDevicesProvider;
    this.userProfileProvider = userProfileProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.userSubscriptionProvider = userSubscriptionProvider;
    this.presetNumberProvider = presetNumberProvider;
  }

  @Override
  public KeypadScreen.Presenter get() {
    // Arguments follow the constructor order: app, settings, SIP devices, profile, API service,
    // subscription, preset number.
    KeypadScreen.Presenter instance =
        new KeypadScreen.Presenter(appProvider.get(), userSettingsProvider.get(), sipDevicesProvider.get(), userProfileProvider.get(), apiServiceProvider.get(), userSubscriptionProvider.get(), presetNumberProvider.get());
    // Anything the injector sets is not yet available while the constructor runs, including during
    // the background SIP refresh that the constructor starts.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static shortcut to the constructor, taking the injector and the seven providers in constructor
   * order.
   */
  public static Factory<KeypadScreen.Presenter> create(
      MembersInjector<KeypadScreen.Presenter> membersInjector,
      Provider<Application> appProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<SipDevices> sipDevicesProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<TorneTorApiService> apiServiceProvider,
      Provider<UserSubscription> userSubscriptionProvider,
      Provider<String> presetNumberProvider) {
    return new KeypadScreen$Presenter_Factory(
        membersInjector,
        appProvider,
        userSettingsProvider,
        sipDevicesProvider,
        userProfileProvider,
        apiServiceProvider,
        userSubscriptionProvider,
        presetNumberProvider);
  }
}
