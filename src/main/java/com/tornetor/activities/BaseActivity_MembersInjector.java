/*
 * Fills BaseActivity's six @Inject fields from Dagger providers. injectMembers first runs the
 * FragmentActivity injector, then asks each provider for a value and assigns it straight to the
 * package-private field, which works because this class is in the same package. create only wraps
 * the providers in a new injector. Values are fetched on each injectMembers call, not at
 * construction.
 */
package com.tornetor.activities;

import androidx.fragment.app.FragmentActivity;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final MembersInjector<FragmentActivity> supertypeInjector;

  private final Provider<Logger> loggerProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<BaseActivity> baseActivityProvider;

  private final Provider<UserSession> userSessionProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<AppInfo> appInfoProvider;

  public BaseActivity_MembersInjector(
      MembersInjector<FragmentActivity> supertypeInjector,
      Provider<Logger> loggerProvider,
      Provider<Application> applicationProvider,
      Provider<BaseActivity> baseActivityProvider,
      Provider<UserSession> userSessionProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<AppInfo> appInfoProvider) {
    this.supertypeInjector = supertypeInjector;
    this.loggerProvider = loggerProvider;
    this.applicationProvider = applicationProvider;
    this.baseActivityProvider = baseActivityProvider;
    this.userSessionProvider = userSessionProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // A null instance fails with a NullPointerException before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Runs the FragmentActivity injector before this class's own fields are set.
    supertypeInjector.injectMembers(instance);
    instance.logger = loggerProvider.get();
    instance.application = applicationProvider.get();
    // When the injector is built in BaseActivity.onCreate, this sets the field to the activity
    // being injected, because BaseActivityModule holds that same activity.
    instance.baseActivity = baseActivityProvider.get();
    instance.userSession = userSessionProvider.get();
    instance.torneTorApiService = torneTorApiServiceProvider.get();
    instance.appInfo = appInfoProvider.get();
  }

  /**
   * Static entry that only stores the given providers; nothing is fetched until injectMembers
   * runs.
   */
  public static MembersInjector<BaseActivity> create(
      MembersInjector<FragmentActivity> supertypeInjector,
      Provider<Logger> loggerProvider,
      Provider<Application> applicationProvider,
      Provider<BaseActivity> baseActivityProvider,
      Provider<UserSession> userSessionProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<AppInfo> appInfoProvider) {
    return new BaseActivity_MembersInjector(
        supertypeInjector,
        loggerProvider,
        applicationProvider,
        baseActivityProvider,
        userSessionProvider,
        torneTorApiServiceProvider,
        appInfoProvider);
  }
}
