/*
 * Supplies the initial-screen presenter by calling the module's provider method with an
 * application and an API service taken from two providers. A null return is turned into a
 * NullPointerException.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InitialScreen$InitialModule_ProvidePresenterFactory implements Factory<InitialScreen.Presenter> {
  /**
   * Module whose providePresenter builds the presenter on each call.
   */
  private final InitialScreen.InitialModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  
  public InitialScreen$InitialModule_ProvidePresenterFactory(InitialScreen.InitialModule module, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }
  
  @Override
  public InitialScreen.Presenter get() {    
    // Both providers are queried on every get(), so each call builds a new presenter.
    InitialScreen.Presenter result = module.providePresenter(applicationProvider.get(), torneTorApiServiceProvider.get());
    if (result == null) {
      // A provider method without @Nullable must not return null, so a null result fails here.
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }
  
  public static Factory<InitialScreen.Presenter> create(InitialScreen.InitialModule module, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider) {    
    return new InitialScreen$InitialModule_ProvidePresenterFactory(module, applicationProvider, torneTorApiServiceProvider);
  }
}
