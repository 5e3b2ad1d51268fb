/*
 * Builds the initial-screen presenter with its @Inject constructor, using an application and an
 * API service from providers. It then injects the new instance's members before returning it.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class InitialScreen$Presenter_Factory implements Factory<InitialScreen.Presenter> {
  /**
   * Runs on every instance this factory produces, after construction.
   */
  private final MembersInjector<InitialScreen.Presenter> membersInjector;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  
  public InitialScreen$Presenter_Factory(MembersInjector<InitialScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider) {
    this.membersInjector = membersInjector;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
  }
  
  @Override
  public InitialScreen.Presenter get() {    
    InitialScreen.Presenter instance = new InitialScreen.Presenter(applicationProvider.get(), torneTorApiServiceProvider.get());
    // Injection must follow construction, and the presenter is returned only after it finishes.
    membersInjector.injectMembers(instance);
    return instance;
  }
  
  public static Factory<InitialScreen.Presenter> create(MembersInjector<InitialScreen.Presenter> membersInjector, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider) {    
    return new InitialScreen$Presenter_Factory(membersInjector, applicationProvider, torneTorApiServiceProvider);
  }
}
