/*
 * Fills TelephonyService's @Inject fields from Dagger providers. injectMembers runs the Service
 * supertype injector first, then sets each field from its provider's get(), so whether instances
 * are shared depends on each provider's scope. A null target throws NullPointerException before
 * any field is touched. create is a static factory that passes its arguments straight to the
 * constructor.
 */
package com.tornetor.telephony;

import android.app.Service;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TelephonyService_MembersInjector implements MembersInjector<TelephonyService> {
  /**
   * Runs before the field assignments, so Service-level injection happens first.
   */
  private final MembersInjector<Service> supertypeInjector;
  private final Provider<UserProfile> userProfileProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<Logger> loggerProvider;
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<Application> applicationProvider;

  public TelephonyService_MembersInjector(
      MembersInjector<Service> supertypeInjector,
      Provider<UserProfile> userProfileProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<AppInfo> appInfoProvider,
      Provider<Application> applicationProvider) {
    this.supertypeInjector = supertypeInjector;
    this.userProfileProvider = userProfileProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.loggerProvider = loggerProvider;
    this.appInfoProvider = appInfoProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public void injectMembers(TelephonyService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The target fields are package-private, which is why this injector must sit in the same
    // package as TelephonyService.
    instance.userProfile = userProfileProvider.get();
    instance.userSettings = userSettingsProvider.get();
    instance.torneTorApiService = torneTorApiServiceProvider.get();
    instance.logger = loggerProvider.get();
    instance.appInfo = appInfoProvider.get();
    // application is set last, but since each field is only assigned, the order between them does
    // not matter to the injector.
    instance.application = applicationProvider.get();
  }

  public static MembersInjector<TelephonyService> create(
      MembersInjector<Service> supertypeInjector,
      Provider<UserProfile> userProfileProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<AppInfo> appInfoProvider,
      Provider<Application> applicationProvider) {
    return new TelephonyService_MembersInjector(
        supertypeInjector,
        userProfileProvider,
        userSettingsProvider,
        torneTorApiServiceProvider,
        loggerProvider,
        appInfoProvider,
        applicationProvider);
  }
}
