/*
 * Fills a BaseFragment's injectable fields from a fixed set of providers, after first running the
 * injector for the Fragment supertype. The constructor, or the static create factory that forwards
 * to it, stores one provider per field. injectMembers then calls get() on every provider once for
 * each injection and assigns the result straight into the instance's package-visible fields.
 * Whether a get() returns a shared or a new object is decided by the provider, not by this class.
 */
package com.tornetor.fragments;

import androidx.fragment.app.Fragment;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Logger> loggerProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<UserSession> userSessionProvider;
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<UserProfile> userProfileProvider;
  private final Provider<UserSettings> userSettingsProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  public BaseFragment_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<Logger> loggerProvider, Provider<Application> applicationProvider,
      Provider<UserSession> userSessionProvider, Provider<AppInfo> appInfoProvider,
      Provider<UserProfile> userProfileProvider, Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.supertypeInjector = supertypeInjector;
    this.loggerProvider = loggerProvider;
    this.applicationProvider = applicationProvider;
    this.userSessionProvider = userSessionProvider;
    this.appInfoProvider = appInfoProvider;
    this.userProfileProvider = userProfileProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // A null instance fails at once, before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs first, so any members Fragment itself declares are set before the
    // BaseFragment fields below. The field assignments that follow do not read one another, so
    // their order carries no dependency.
    supertypeInjector.injectMembers(instance);
    instance.logger = loggerProvider.get();
    instance.application = applicationProvider.get();
    instance.userSession = userSessionProvider.get();
    instance.appInfo = appInfoProvider.get();
    instance.userProfile = userProfileProvider.get();
    instance.userSettings = userSettingsProvider.get();
    instance.torneTorApiService = torneTorApiServiceProvider.get();
  }

  /**
   * Static factory that only forwards to the constructor. It takes the same eight arguments in the
   * same order.
   */
  public static MembersInjector<BaseFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<Logger> loggerProvider,
      Provider<Application> applicationProvider,
      Provider<UserSession> userSessionProvider,
      Provider<AppInfo> appInfoProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider) {
    return new BaseFragment_MembersInjector(supertypeInjector, loggerProvider, applicationProvider, userSessionProvider, appInfoProvider, userProfileProvider, userSettingsProvider, torneTorApiServiceProvider);
  }
}
