/*
 * Builds the keypad screen's object graph. The builder collects a KeypadModule and the parent user
 * component, and build() refuses to run without both. The constructor's initialize step turns each
 * parent accessor into a provider that rejects null, and passes those providers to the module's
 * presenter method. The presenter is wrapped so that one instance is kept for the life of this
 * component, and inject() hands that instance to a KeypadView. Parent accessors are called inside
 * each provider's get(), not while initialize runs.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Wires the keypad screen. Five shared objects come from the parent TorneTorUserComponent, and
 * KeypadModule builds the presenter from them.
 */
public final class DaggerKeypadScreen_Component implements KeypadScreen.Component {
  /**
   * Each of these five providers calls the same-named accessor on the parent component on every
   * get(), and nothing is stored in between.
   */
  private Provider<Application> applicationProvider;
  private Provider<UserSettings> userSettingsProvider;
  private Provider<UserProfile> userProfileProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<UserSubscription> userSubscriptionProvider;
  /**
   * Wrapped in ScopedProvider, so the first get() builds the presenter and every later call on
   * this component returns that same instance.
   */
  private Provider<KeypadScreen.Presenter> providePresenterProvider;
  /**
   * Sets a KeypadView's injected fields. The RelativeLayout superclass injector is a no-op, so
   * only KeypadView's own members receive values.
   */
  private MembersInjector<KeypadView> keypadViewMembersInjector;

  private DaggerKeypadScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields are assigned in dependency order: parent-backed providers first, then the presenter
   * provider that takes them, then the view injector that takes the presenter provider. Moving a
   * later assignment above an earlier one would hand a null provider to a factory.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            // The anonymous class captures the builder, so it reads the parent component held by
            // the builder at call time. build() has already checked that this parent is non-null.
            Application provided = builder.torneTorUserComponent.application();
            // The parent accessor is treated as non-null. A null therefore fails here on the first
            // request rather than being passed into the presenter.
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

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

    this.userProfileProvider =
        new Factory<UserProfile>() {
          @Override
          public UserProfile get() {
            UserProfile provided = builder.torneTorUserComponent.userProfile();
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

    this.userSubscriptionProvider =
        new Factory<UserSubscription>() {
          @Override
          public UserSubscription get() {
            UserSubscription provided = builder.torneTorUserComponent.userSubscription();
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The module given to build() turns these five providers into a presenter. Both it and the
    // providers are fixed once initialize finishes.
    this.providePresenterProvider =
        ScopedProvider.create(
            KeypadScreen$KeypadModule_ProvidePresenterFactory.create(
                builder.keypadModule,
                applicationProvider,
                userSettingsProvider,
                userProfileProvider,
                torneTorApiServiceProvider,
                userSubscriptionProvider));

    this.keypadViewMembersInjector =
        KeypadView_MembersInjector.create(
            MembersInjectors.<android.widget.RelativeLayout>noOp(), providePresenterProvider);
  }

  /**
   * Every KeypadView injected through one component receives the same scoped presenter, because
   * they share providePresenterProvider.
   */
  @Override
  public void inject(KeypadView keypadView) {
    keypadViewMembersInjector.injectMembers(keypadView);
  }

  /**
   * Each setter rejects null at once. build() throws IllegalStateException for any part never set,
   * so a constructed component always has a module and a parent.
   */
  public static final class Builder {
    private KeypadScreen.KeypadModule keypadModule;
    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    public KeypadScreen.Component build() {
      if (keypadModule == null) {
        throw new IllegalStateException("keypadModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerKeypadScreen_Component(this);
    }

    /**
     * Returns the same builder so that calls can be chained before build().
     */
    public Builder keypadModule(KeypadScreen.KeypadModule keypadModule) {
      if (keypadModule == null) {
        throw new NullPointerException("keypadModule");
      }
      this.keypadModule = keypadModule;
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
