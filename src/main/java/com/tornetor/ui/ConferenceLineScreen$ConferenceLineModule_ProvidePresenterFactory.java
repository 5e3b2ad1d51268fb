/*
 * Supplies ConferenceLineScreen presenters through the module's providePresenter with the
 * Application from its provider. A presenter is never cached, and a null result becomes a
 * NullPointerException.
 */
package com.tornetor.ui;

import com.tornetor.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConferenceLineScreen$ConferenceLineModule_ProvidePresenterFactory
    implements Factory<ConferenceLineScreen.Presenter> {
  private final ConferenceLineScreen.ConferenceLineModule module;

  private final Provider<Application> applicationProvider;

  public ConferenceLineScreen$ConferenceLineModule_ProvidePresenterFactory(
      ConferenceLineScreen.ConferenceLineModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ConferenceLineScreen.Presenter get() {
    // The module reads conferenceLineId from its enclosing screen, so the presenter shows the line
    // of the screen that created the module.
    ConferenceLineScreen.Presenter provided = module.providePresenter(applicationProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Only stores the module and provider; nothing is checked until get() runs.
   */
  public static Factory<ConferenceLineScreen.Presenter> create(
      ConferenceLineScreen.ConferenceLineModule module, Provider<Application> applicationProvider) {
    return new ConferenceLineScreen$ConferenceLineModule_ProvidePresenterFactory(
        module, applicationProvider);
  }
}
