/*
 * Supplies ConferenceLineListScreen presenters through the module's providePresenter, passing the
 * Application from its provider. Nothing is cached, so each get() call yields a fresh presenter,
 * because providePresenter constructs a new one every time.
 */
package com.tornetor.ui;

import com.tornetor.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConferenceLineListScreen$ConferenceLineListModule_ProvidePresenterFactory
    implements Factory<ConferenceLineListScreen.Presenter> {
  private final ConferenceLineListScreen.ConferenceLineListModule module;

  private final Provider<Application> applicationProvider;

  public ConferenceLineListScreen$ConferenceLineListModule_ProvidePresenterFactory(
      ConferenceLineListScreen.ConferenceLineListModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ConferenceLineListScreen.Presenter get() {
    ConferenceLineListScreen.Presenter provided = module.providePresenter(applicationProvider.get());
    // A null from the module becomes an immediate NullPointerException here, so anything holding
    // this factory never receives a null presenter.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Only pairs the module with the provider; neither argument is checked until get() first runs.
   */
  public static Factory<ConferenceLineListScreen.Presenter> create(
      ConferenceLineListScreen.ConferenceLineListModule module, Provider<Application> applicationProvider) {
    return new ConferenceLineListScreen$ConferenceLineListModule_ProvidePresenterFactory(
        module, applicationProvider);
  }
}
