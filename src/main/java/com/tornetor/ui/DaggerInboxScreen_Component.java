/*
 * Assembles an InboxView's dependencies. initialize builds five bridges that forward to the
 * TorneTorUserComponent, reached through the Builder, and derives a Logger from the Application
 * bridge. It hands the module and every provider to the presenter factory, whose output a
 * ScopedProvider keeps, and inject routes a view through a members injector backed by that
 * provider. build must see both the module and the user component first, yet the user component's
 * methods are not called until the presenter is first requested.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.Logger_Factory;
import com.tornetor.models.AppInfo;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Connects an InboxView to a presenter that takes six inputs: Application, Logger, UserSettings,
 * AppInfo, UserProfile and UserSubscription. All except Logger come directly from the
 * TorneTorUserComponent.
 */
public final class DaggerInboxScreen_Component implements InboxScreen.Component {
  /**
   * The only scoped provider here. It builds the presenter on its first get() and returns that
   * object for the rest of this component's life.
   */
  private Provider<InboxScreen.Presenter> providePresenterProvider;

  private MembersInjector<InboxView> inboxViewMembersInjector;

  private Provider<Application> applicationProvider;

  /**
   * Unlike the other five input providers, this one is not a bridge: it comes from Logger_Factory
   * and uses applicationProvider as its input.
   */
  private Provider<Logger> loggerProvider;

  private Provider<UserSettings> userSettingsProvider;

  private Provider<AppInfo> appInfoProvider;

  private Provider<UserProfile> userProfileProvider;

  private Provider<UserSubscription> userSubscriptionProvider;

  private DaggerInboxScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields are assigned in dependency order: Application first, then Logger, which needs it, then
   * the remaining bridges, then the presenter, which needs all six, and last the injector, which
   * needs the presenter. Each create(...) receives field values as they stand, so moving any step
   * earlier would pass null.
   */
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

    // Any Logger made here takes its Application from the same bridge the presenter uses.
    this.loggerProvider = Logger_Factory.create(applicationProvider);

    this.userSettingsProvider =
        new Factory<UserSettings>() {
          @Override
          public UserSettings get() {
            UserSettings provided = builder.torneTorUserComponent.userSettings();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.appInfoProvider =
        new Factory<AppInfo>() {
          @Override
          public AppInfo get() {
            // Each bridge calls the TorneTorUserComponent on every get() and keeps no value. Any of
            // the five returning null throws NullPointerException on first inject.
            AppInfo provided = builder.torneTorUserComponent.appInfo();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.userProfileProvider =
        new Factory<UserProfile>() {
          @Override
          public UserProfile get() {
            UserProfile provided = builder.torneTorUserComponent.userProfile();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.userSubscriptionProvider =
        new Factory<UserSubscription>() {
          @Override
          public UserSubscription get() {
            UserSubscription provided = builder.torneTorUserComponent.userSubscription();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The arguments follow the factory's create order: module, Application, Logger, UserSettings,
    // AppInfo, UserProfile, UserSubscription. Any reordering must match that signature.
    this.providePresenterProvider =
        ScopedProvider.create(
            InboxScreen$InboxModule_ProvidePresenterFactory.create(
                builder.inboxModule,
                applicationProvider,
                loggerProvider,
                userSettingsProvider,
                appInfoProvider,
                userProfileProvider,
                userSubscriptionProvider));

    this.inboxViewMembersInjector =
        InboxView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(InboxView view) {
    inboxViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private InboxScreen.InboxModule inboxModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * Validates in a fixed order, module then user component, and throws IllegalStateException
     * naming the first one missing. Because the setters reject null with NullPointerException, a
     * field is null here only if its setter was never called.
     */
    public InboxScreen.Component build() {
      if (inboxModule == null) {
        throw new IllegalStateException("inboxModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerInboxScreen_Component(this);
    }

    public Builder inboxModule(InboxScreen.InboxModule inboxModule) {
      if (inboxModule == null) {
        throw new NullPointerException("inboxModule");
      }
      this.inboxModule = inboxModule;
      return this;
    }

    /**
     * Can be called more than once. The bridges read whatever value was set last, even after
     * build, because they hold this Builder.
     */
    public Builder torneTorUserComponent(TorneTorUserComponent torneTorUserComponent) {
      if (torneTorUserComponent == null) {
        throw new NullPointerException("torneTorUserComponent");
      }
      this.torneTorUserComponent = torneTorUserComponent;
      return this;
    }
  }
}
