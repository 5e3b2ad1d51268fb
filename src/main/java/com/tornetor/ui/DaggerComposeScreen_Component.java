/*
 * Assembles the compose screen's object graph on top of a TorneTorUserComponent and injects
 * ComposeView instances. The Builder requires both a ComposeModule and the user component,
 * rejecting nulls when they are set and missing values at build time. initialize wires the
 * providers in dependency order. Application, user settings and API service are read from the user
 * component on each get(), Logger is built from the application provider, and the presenter
 * provider combines them through the module. The presenter provider is wrapped in ScopedProvider,
 * so all views injected by one component instance share one presenter.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.Logger_Factory;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Per-screen compose component layered over TorneTorUserComponent.
 */
public final class DaggerComposeScreen_Component implements ComposeScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<Logger> loggerProvider;
  private Provider<UserSettings> userSettingsProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<ComposeScreen.Presenter> providePresenterProvider;
  private MembersInjector<ComposeView> composeViewMembersInjector;

  private DaggerComposeScreen_Component(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    this.applicationProvider = new Factory<Application>() {
      @Override
      public Application get() {
        // Read on every get() rather than captured once, so the user component is asked again each
        // time a dependent object is built; a null result throws instead of being passed on.
        Application provided = builder.torneTorUserComponent.application();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Logger comes from its own factory fed by the application provider, not from the user
    // component.
    this.loggerProvider = Logger_Factory.create(applicationProvider);
    this.userSettingsProvider = new Factory<UserSettings>() {
      @Override
      public UserSettings get() {
        UserSettings provided = builder.torneTorUserComponent.userSettings();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.torneTorApiServiceProvider = new Factory<TorneTorApiService>() {
      @Override
      public TorneTorApiService get() {
        TorneTorApiService provided = builder.torneTorUserComponent.torneTorApiService();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // ScopedProvider caches the first presenter it creates, so later gets and later injections
    // from this component return that same instance.
    this.providePresenterProvider = ScopedProvider.create(ComposeScreen$ComposeModule_ProvidePresenterFactory.create(builder.composeModule, applicationProvider, loggerProvider, userSettingsProvider, torneTorApiServiceProvider));
    // RelativeLayout-level members need nothing, hence the no-op supertype injector.
    this.composeViewMembersInjector = ComposeView_MembersInjector.create(MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ComposeView view) {  
    composeViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private ComposeScreen.ComposeModule composeModule;
    private TorneTorUserComponent torneTorUserComponent;
  
    private Builder() {  
    }
  
    public ComposeScreen.Component build() {  
      // Both checks run before construction, so a builder missing either dependency fails before
      // any provider is wired.
      if (composeModule == null) {
        throw new IllegalStateException("composeModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerComposeScreen_Component(this);
    }
  
    public Builder composeModule(ComposeScreen.ComposeModule composeModule) {  
      if (composeModule == null) {
        throw new NullPointerException("composeModule");
      }
      this.composeModule = composeModule;
      return this;
    }
  
    public Builder torneTorUserComponent(TorneTorUserComponent torneTorUserComponent) {  
      if (torneTorUserComponent == null) {
        throw new NullPointerException("torneTorUserComponent");
      }
      this.torneTorUserComponent = torneTorUserComponent;
      return this;
    }
  }
}
