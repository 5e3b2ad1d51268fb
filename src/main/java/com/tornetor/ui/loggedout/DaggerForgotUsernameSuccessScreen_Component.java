/*
 * Assembles the forgot-username success screen's dependencies and injects them into its view. It
 * takes no API service: the presenter factory receives only the application and user session
 * providers from the parent. Builder checks both inputs, initialize() wires the providers in
 * order, and inject() sets the view's presenter.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.models.UserSession;
import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;
import javax.inject.Provider;

/**
 * Wires ForgotUsernameSuccessScreen. The shared objects come from the parent ApplicationComponent, and
 * ForgotUsernameSuccessModule builds the presenter from them.
 */
public final class DaggerForgotUsernameSuccessScreen_Component implements ForgotUsernameSuccessScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<UserSession> userSessionProvider;
  /**
   * Empty until the first inject() asks it; the presenter factory then runs with the application
   * and session providers.
   */
  private Provider<ForgotUsernameSuccessScreen.Presenter> providePresenterProvider;
  private MembersInjector<ForgotUsernameSuccessView> forgotUsernameSuccessViewMembersInjector;

  /**
   * Only build() calls this, after its checks, so initialize() reads the builder fields without
   * guards.
   */
  private DaggerForgotUsernameSuccessScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Each provider asks the parent component on every get(); a null from it fails at once.
    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            // The parent is asked at each get() through the builder kept by this factory, not once
            // at build time.
            Application provided = builder.applicationComponent.application();
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.userSessionProvider =
        new Factory<UserSession>() {
          @Override
          public UserSession get() {
            UserSession provided = builder.applicationComponent.userSession();
            if (provided == null) {
              throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // ScopedProvider keeps the first presenter, so every view injected through one component
    // instance shares it.
    this.providePresenterProvider =
        ScopedProvider.create(
            ForgotUsernameSuccessScreen$ForgotUsernameSuccessModule_ProvidePresenterFactory.create(
                builder.forgotUsernameSuccessModule,
                applicationProvider,
                userSessionProvider));

    // Built last because it takes providePresenterProvider itself; placed earlier, it would
    // receive null. The BaseView supertype gets the no-op injector, so the presenter is the only
    // field set.
    this.forgotUsernameSuccessViewMembersInjector =
        ForgotUsernameSuccessView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ForgotUsernameSuccessView forgotUsernameSuccessView) {
    // Repeated calls, for the same view or another, hand over the one presenter this instance
    // holds.
    forgotUsernameSuccessViewMembersInjector.injectMembers(forgotUsernameSuccessView);
  }

  /**
   * Either setter may come first. A null is refused at once with NullPointerException, and a
   * missing value is refused later with IllegalStateException from build().
   */
  public static final class Builder {
    private ForgotUsernameSuccessScreen.ForgotUsernameSuccessModule forgotUsernameSuccessModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    public ForgotUsernameSuccessScreen.Component build() {
      if (forgotUsernameSuccessModule == null) {
        throw new IllegalStateException("forgotUsernameSuccessModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerForgotUsernameSuccessScreen_Component(this);
    }

    public Builder forgotUsernameSuccessModule(ForgotUsernameSuccessScreen.ForgotUsernameSuccessModule forgotUsernameSuccessModule) {
      if (forgotUsernameSuccessModule == null) {
        throw new NullPointerException("forgotUsernameSuccessModule");
      }
      this.forgotUsernameSuccessModule = forgotUsernameSuccessModule;
      return this;
    }

    /**
     * Returns this builder for chaining; a second call replaces the earlier parent.
     */
    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      if (applicationComponent == null) {
        throw new NullPointerException("applicationComponent");
      }
      this.applicationComponent = applicationComponent;
      return this;
    }
  }
}
