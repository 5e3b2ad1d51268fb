/*
 * Wires the thread screen. Like the keypad component, it requires both a ThreadModule and the
 * parent user component. It gives the module's presenter method the application and settings from
 * the parent plus a Logger made locally from the application provider. Parent accessors run only
 * inside provider get(), and the presenter is cached once per component for every ThreadView it
 * injects.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.Logger_Factory;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerThreadScreen_Component implements ThreadScreen.Component {
  /**
   * Parent-backed providers call the parent accessor on each get() and throw NullPointerException
   * if it returns null.
   */
  private Provider<Application> applicationProvider;
  private Provider<Logger> loggerProvider;
  private Provider<UserSettings> userSettingsProvider;
  private Provider<ThreadScreen.Presenter> providePresenterProvider;
  private MembersInjector<ThreadView> threadViewMembersInjector;

  private DaggerThreadScreen_Component(Builder builder) {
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

    // Assigned after applicationProvider because Logger_Factory takes that provider as its input.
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

    // The argument order here feeds the module method, and ScopedProvider makes later requests
    // reuse the first presenter built.
    this.providePresenterProvider =
        ScopedProvider.create(
            ThreadScreen$ThreadModule_ProvidePresenterFactory.create(
                builder.threadModule,
                applicationProvider,
                loggerProvider,
                userSettingsProvider));

    // Only ThreadView's own fields are set; the RelativeLayout superclass step does nothing.
    this.threadViewMembersInjector =
        ThreadView_MembersInjector.create(
            MembersInjectors.<android.widget.RelativeLayout>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ThreadView threadView) {
    threadViewMembersInjector.injectMembers(threadView);
  }

  /**
   * Both the module and the parent are mandatory. Setters reject null, and build() throws
   * IllegalStateException naming the missing part.
   */
  public static final class Builder {
    private ThreadScreen.ThreadModule threadModule;
    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    public ThreadScreen.Component build() {
      if (threadModule == null) {
        throw new IllegalStateException("threadModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerThreadScreen_Component(this);
    }

    public Builder threadModule(ThreadScreen.ThreadModule threadModule) {
      if (threadModule == null) {
        throw new NullPointerException("threadModule");
      }
      this.threadModule = threadModule;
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
