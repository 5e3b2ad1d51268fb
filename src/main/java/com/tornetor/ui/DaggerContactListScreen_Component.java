/*
 * Wires a ContactListView to a presenter built from four inputs besides its module. initialize
 * creates three bridges that forward to the TorneTorUserComponent and derives a Logger from the
 * Application bridge. It then passes all four providers and the module to the presenter factory,
 * wrapped so that factory runs once. inject hands the view to a members injector backed by that
 * cached provider. build refuses to proceed unless the Builder holds both the module and the user
 * component.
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
 * Connects a ContactListView to a presenter that needs Application, Logger, UserSettings and
 * TorneTorApiService, all drawn from the TorneTorUserComponent.
 */
public final class DaggerContactListScreen_Component implements ContactListScreen.Component {
  private Provider<ContactListScreen.Presenter> providePresenterProvider;

  /**
   * Created last in initialize, because it needs providePresenterProvider to be non-null already.
   */
  private MembersInjector<ContactListView> contactListViewMembersInjector;

  private Provider<Application> applicationProvider;

  /**
   * Built by Logger_Factory from applicationProvider, so the Logger draws its Application from the
   * same bridge the presenter uses.
   */
  private Provider<Logger> loggerProvider;

  private Provider<UserSettings> userSettingsProvider;

  private Provider<TorneTorApiService> torneTorApiServiceProvider;

  private DaggerContactListScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            Application provided = builder.torneTorUserComponent.application();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // Must follow the Application bridge. Logger_Factory.create receives the field's value at this
    // moment, and that value would be null one step earlier.
    this.loggerProvider = Logger_Factory.create(applicationProvider);

    this.userSettingsProvider =
        new Factory<UserSettings>() {
          @Override
          public UserSettings get() {
            // Like the other bridges here, this calls into the current
            // builder.torneTorUserComponent each time. A null result throws when the presenter is
            // first built.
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
            // A user component that returns no api service makes presenter creation throw here
            // instead of passing null on.
            TorneTorApiService provided = builder.torneTorUserComponent.torneTorApiService();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The arguments follow the factory's create order: module, Application, Logger, UserSettings,
    // api service. ScopedProvider keeps the first presenter it builds for the rest of this
    // component's life.
    this.providePresenterProvider =
        ScopedProvider.create(
            ContactListScreen$ContactListModule_ProvidePresenterFactory.create(
                builder.contactListModule,
                applicationProvider,
                loggerProvider,
                userSettingsProvider,
                torneTorApiServiceProvider));

    this.contactListViewMembersInjector =
        ContactListView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ContactListView view) {
    contactListViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private ContactListScreen.ContactListModule contactListModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * Throws IllegalStateException on the first missing input, checking the module before the user
     * component. The setters have already rejected nulls with NullPointerException.
     */
    public ContactListScreen.Component build() {
      if (contactListModule == null) {
        throw new IllegalStateException("contactListModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerContactListScreen_Component(this);
    }

    public Builder contactListModule(ContactListScreen.ContactListModule contactListModule) {
      if (contactListModule == null) {
        throw new NullPointerException("contactListModule");
      }
      this.contactListModule = contactListModule;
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
