/*
 * Builds a KeypadScreen.Presenter for the dependency graph by taking one value from each of five
 * providers and passing them to KeypadModule.providePresenter. Each get() call reads every
 * provider again and calls the module method again. The module instance is held because the module
 * method also supplies the enclosing screen's numberToDial to the presenter.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KeypadScreen$KeypadModule_ProvidePresenterFactory implements Factory<KeypadScreen.Presenter> {
  /**
   * Module whose providePresenter does the actual construction; it belongs to one KeypadScreen,
   * whose numberToDial it passes along.
   */
  private final KeypadScreen.KeypadModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<UserProfile> userProfileProvider;

  private final Provider<TorneTorApiService> torneTorApiServiceProvider;

  private final Provider<UserSubscription> userSubscriptionProvider;

  public KeypadScreen$KeypadModule_ProvidePresenterFactory(
      KeypadScreen.KeypadModule module,
      Provider<Application> applicationProvider,
      Provider<UserSettings> userSettingsProvider,
      Provider<UserProfile> userProfileProvider,
      Provider<TorneTorApiService> torneTorApiServiceProvider,
      Provider<UserSubscription> userSubscriptionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.userSettingsProvider = userSettingsProvider;
    this.userProfileProvider = userProfileProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSubscriptionProvider = userSubscriptionProvider;
  }

  @Override
  public KeypadScreen.Presenter get() {
    // Providers are read in the module method's parameter order: application, settings, profile,
    // API service, subscription.
    KeypadScreen.Presenter provided = module.providePresenter(applicationProvider.get(), userSettingsProvider.get(), userProfileProvider.get(), torneTorApiServiceProvider.get(), userSubscriptionProvider.get());
    // A null from the module becomes an immediate NullPointerException here instead of reaching
    // whatever receives the presenter.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Static shortcut to the constructor with the same six arguments in the same order.
   */
  public static Factory<KeypadScreen.Presenter> create(KeypadScreen.KeypadModule module, Provider<Application> applicationProvider, Provider<UserSettings> userSettingsProvider, Provider<UserProfile> userProfileProvider, Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<UserSubscription> userSubscriptionProvider) {
    return new KeypadScreen$KeypadModule_ProvidePresenterFactory(module, applicationProvider, userSettingsProvider, userProfileProvider, torneTorApiServiceProvider, userSubscriptionProvider);
  }
}
