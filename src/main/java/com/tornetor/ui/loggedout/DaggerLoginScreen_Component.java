/*
 * Assembles the login screen's dependencies and injects them into LoginView. Builder takes the
 * screen module and the parent component, and build() checks both. initialize() creates
 * pass-through providers for the application, API service and user session, feeds them to the
 * module's presenter factory, caches the result and hands that provider to the view's members
 * injector. inject() then sets the view's presenter.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;
import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;
import javax.inject.Provider;

/**
 * Wires LoginScreen. The shared objects come from the parent ApplicationComponent, and
 * LoginModule builds the presenter from them.
 */
public final class DaggerLoginScreen_Component implements LoginScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<UserSession> userSessionProvider;
  /**
   * Holds nothing until the first get(), which the first inject() triggers; the presenter factory
   * runs only then.
   */
  private Provider<LoginScreen.Presenter> providePresenterProvider;
  private MembersInjector<LoginView> loginViewMembersInjector;

  /**
   * build() is the only caller, so both builder fields are known to be set here.
   */
  private DaggerLoginScreen_Component(Builder builder) {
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
            Application provided = builder.applicationComponent.application();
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
            // Each get() asks the parent the builder holds at that moment; nothing is cached at
            // this level.
            TorneTorApiService provided = builder.applicationComponent.torneTorApiService();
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
            LoginScreen$LoginModule_ProvidePresenterFactory.create(
                builder.loginModule,
                applicationProvider,
                torneTorApiServiceProvider,
                userSessionProvider));

    // The order of assignments in this method is required because every create() call takes
    // provider objects. So the providers are set before the factory that uses them, and the
    // presenter provider before this injector. The no-op injector is passed for the BaseView
    // supertype.
    this.loginViewMembersInjector =
        LoginView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(LoginView loginView) {
    // Fills the presenter field; each view injected through this instance receives the same
    // presenter.
    loginViewMembersInjector.injectMembers(loginView);
  }

  /**
   * The setters may be called in any order, and each refuses null at once. build() refuses a
   * missing value with IllegalStateException, checking the module first.
   */
  public static final class Builder {
    private LoginScreen.LoginModule loginModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    public LoginScreen.Component build() {
      if (loginModule == null) {
        throw new IllegalStateException("loginModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerLoginScreen_Component(this);
    }

    public Builder loginModule(LoginScreen.LoginModule loginModule) {
      if (loginModule == null) {
        throw new NullPointerException("loginModule");
      }
      this.loginModule = loginModule;
      return this;
    }

    /**
     * Returns this builder for chaining; a second call replaces the parent that the providers
     * read.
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
