/*
 * Builds the speed dial screen's graph from one parent user component. The application, settings
 * and API service are fetched from the parent on demand through null-rejecting providers. A Logger
 * is produced locally from the application provider, and all four go into the presenter factory.
 * The presenter is cached for the component's lifetime, and inject() places it into a
 * SpeedDialView.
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
 * Same wiring as the keypad component, except that a plain factory builds the presenter, not a
 * module. That is why the builder takes only the parent TorneTorUserComponent.
 */
public final class DaggerSpeedDialScreen_Component implements SpeedDialScreen.Component {
  /**
   * Like the keypad component, each parent-backed provider calls the parent's accessor on every
   * get() and keeps no value of its own.
   */
  private Provider<Application> applicationProvider;
  /**
   * Not taken from the parent: Logger_Factory produces it, fed by applicationProvider.
   */
  private Provider<Logger> loggerProvider;
  private Provider<UserSettings> userSettingsProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<SpeedDialScreen.Presenter> presenterProvider;
  private MembersInjector<SpeedDialView> speedDialViewMembersInjector;

  private DaggerSpeedDialScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            Application provided = builder.torneTorUserComponent.application();
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // Must come after applicationProvider is assigned, since Logger_Factory receives that provider
    // here. Assigned later, it would capture null.
    this.loggerProvider = Logger_Factory.create(applicationProvider);

    this.userSettingsProvider =
        new Factory<UserSettings>() {
          @Override
          public UserSettings get() {
            UserSettings provided = builder.torneTorUserComponent.userSettings();
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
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
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The presenter's own members injector is a no-op, so the values it gets come from the
    // factory's four providers. ScopedProvider keeps a single presenter per component.
    this.presenterProvider =
        ScopedProvider.create(
            SpeedDialScreen$Presenter_Factory.create(
                MembersInjectors.<SpeedDialScreen.Presenter>noOp(),
                applicationProvider,
                loggerProvider,
                userSettingsProvider,
                torneTorApiServiceProvider));

    this.speedDialViewMembersInjector =
        SpeedDialView_MembersInjector.create(
            MembersInjectors.<android.widget.RelativeLayout>noOp(), presenterProvider);
  }

  /**
   * Every SpeedDialView injected by this component shares the one cached presenter.
   */
  @Override
  public void inject(SpeedDialView speedDialView) {
    speedDialViewMembersInjector.injectMembers(speedDialView);
  }

  /**
   * Only the parent component is required. Its setter rejects null, and build() throws
   * IllegalStateException if it was never called.
   */
  public static final class Builder {
    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    public SpeedDialScreen.Component build() {
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerSpeedDialScreen_Component(this);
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
