/*
 * Supplies a ContactView's dependencies. The presenter takes the module plus four providers: three
 * forward directly to the TorneTorUserComponent held by the Builder, and a Logger is made from the
 * Application bridge. When build calls the private constructor, initialize links these once, in
 * dependency order. inject then fills a view, creating the presenter only on the first request and
 * reusing it afterwards within this component.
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
 * Connects a ContactView to a presenter that needs Application, Logger, UserSettings and
 * TorneTorApiService from the TorneTorUserComponent.
 */
public final class DaggerContactScreen_Component implements ContactScreen.Component {
  private Provider<ContactScreen.Presenter> providePresenterProvider;

  private MembersInjector<ContactView> contactViewMembersInjector;

  /**
   * Shared by the Logger factory and the presenter factory, so both read the Application from one
   * place.
   */
  private Provider<Application> applicationProvider;

  private Provider<Logger> loggerProvider;

  private Provider<UserSettings> userSettingsProvider;

  private Provider<TorneTorApiService> torneTorApiServiceProvider;

  private DaggerContactScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each create(...) call receives the provider fields' current values. So
   * Application must come before Logger, every input before the presenter, and the presenter
   * before the injector.
   */
  private void initialize(final Builder builder) {

    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            // The Builder is captured, not the user component, so this reads
            // builder.torneTorUserComponent on every call. build has already ensured that field is
            // non-null.
            Application provided = builder.torneTorUserComponent.application();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.loggerProvider = Logger_Factory.create(applicationProvider);

    this.userSettingsProvider =
        new Factory<UserSettings>() {
          @Override
          public UserSettings get() {
            // Nothing is cached, so each get() asks the user component afresh, and a null result
            // raises NullPointerException before the presenter sees it.
            UserSettings provided = builder.torneTorUserComponent.userSettings();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.torneTorApiServiceProvider =
        new Factory<TorneTorApiService>() {
          @Override
          public TorneTorApiService get() {
            TorneTorApiService provided = builder.torneTorUserComponent.torneTorApiService();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // ScopedProvider wraps the factory, so the presenter is made on the first get() and the same
    // object is returned on every later one.
    this.providePresenterProvider =
        ScopedProvider.create(
            ContactScreen$ContactModule_ProvidePresenterFactory.create(
                builder.contactModule,
                applicationProvider,
                loggerProvider,
                userSettingsProvider,
                torneTorApiServiceProvider));

    // noOp() fills the supertype slot, so nothing is injected for ContactView's supertypes; the
    // view is fed only from the cached presenter provider.
    this.contactViewMembersInjector =
        ContactView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ContactView view) {
    contactViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private ContactScreen.ContactModule contactModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * A missing contactModule or torneTorUserComponent throws IllegalStateException here. A null
     * passed to a setter throws NullPointerException there.
     */
    public ContactScreen.Component build() {
      if (contactModule == null) {
        throw new IllegalStateException("contactModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerContactScreen_Component(this);
    }

    public Builder contactModule(ContactScreen.ContactModule contactModule) {
      if (contactModule == null) {
        throw new NullPointerException("contactModule");
      }
      this.contactModule = contactModule;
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
