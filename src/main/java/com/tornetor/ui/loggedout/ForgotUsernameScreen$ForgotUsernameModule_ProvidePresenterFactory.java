/*
 * Supplies the forgot-username presenter by delegating to the module's provider method. Each get()
 * pulls an application, an API service and a user session from the three providers and passes them
 * to providePresenter. A null result is rejected, so a caller always gets a presenter or an
 * exception. create() is a static shortcut for the constructor.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotUsernameScreen$ForgotUsernameModule_ProvidePresenterFactory implements Factory<ForgotUsernameScreen.Presenter> {
  /**
   * Module whose providePresenter actually builds the presenter; the same module object serves
   * every get() call.
   */
  private final ForgotUsernameScreen.ForgotUsernameModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<TorneTorApiService> torneTorApiServiceProvider;
  private final Provider<UserSession> userSessionProvider;
  
  public ForgotUsernameScreen$ForgotUsernameModule_ProvidePresenterFactory(ForgotUsernameScreen.ForgotUsernameModule module, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<UserSession> userSessionProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    this.userSessionProvider = userSessionProvider;
  }
  
  @Override
  public ForgotUsernameScreen.Presenter get() {    
    // Each call asks all three providers again, so whether the dependencies are shared depends
    // only on how those providers are scoped.
    ForgotUsernameScreen.Presenter result = module.providePresenter(applicationProvider.get(), torneTorApiServiceProvider.get(), userSessionProvider.get());
    // A provider method without @Nullable must not return null, so a null here fails at once
    // instead of reaching the view later.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }
  
  public static Factory<ForgotUsernameScreen.Presenter> create(ForgotUsernameScreen.ForgotUsernameModule module, Provider<Application> applicationProvider, Provider<TorneTorApiService> torneTorApiServiceProvider, Provider<UserSession> userSessionProvider) {    
    return new ForgotUsernameScreen$ForgotUsernameModule_ProvidePresenterFactory(module, applicationProvider, torneTorApiServiceProvider, userSessionProvider);
  }
}
