/*
 * Builds the object graph of the forgot-password screen. A caller sets the module and the parent
 * ApplicationComponent on the Builder, then build() checks that both are present and constructs
 * the component. The constructor runs initialize once. That chains parent-backed providers into
 * the module's presenter factory and wraps it so one presenter is kept per component instance.
 * inject() then hands that presenter to each ForgotPasswordView passed in.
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
 * Wires ForgotPasswordScreen. The shared objects come from the parent ApplicationComponent, and
 * ForgotPasswordModule builds the presenter from them.
 */
public final class DaggerForgotPasswordScreen_Component implements ForgotPasswordScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<UserSession> userSessionProvider;
  private Provider<ForgotPasswordScreen.Presenter> providePresenterProvider;
  private MembersInjector<ForgotPasswordView> forgotPasswordViewMembersInjector;

  /**
   * Reached only from Builder.build, after both builder fields were checked to be non-null, so
   * initialize reads them without checks of its own.
   */
  private DaggerForgotPasswordScreen_Component(Builder builder) {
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
            // The builder is captured by this anonymous class, so the builder and the parent
            // component it holds stay referenced as long as this provider is.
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
            ForgotPasswordScreen$ForgotPasswordModule_ProvidePresenterFactory.create(
                builder.forgotPasswordModule,
                applicationProvider,
                torneTorApiServiceProvider,
                userSessionProvider));

    // BaseView declares no injected members, hence the no-op parent injector; only the view's own
    // presenter field is set, and it comes from the scoped provider.
    this.forgotPasswordViewMembersInjector =
        ForgotPasswordView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ForgotPasswordView forgotPasswordView) {
    forgotPasswordViewMembersInjector.injectMembers(forgotPasswordView);
  }

  public static final class Builder {
    private ForgotPasswordScreen.ForgotPasswordModule forgotPasswordModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    /**
     * Fails with IllegalStateException when either part was never set. For example,
     * builder().applicationComponent(parent).build() stops at the module check before any provider
     * exists.
     */
    public ForgotPasswordScreen.Component build() {
      if (forgotPasswordModule == null) {
        throw new IllegalStateException("forgotPasswordModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerForgotPasswordScreen_Component(this);
    }

    /**
     * A null argument fails here with NullPointerException rather than later in build. A second
     * call replaces the earlier module.
     */
    public Builder forgotPasswordModule(ForgotPasswordScreen.ForgotPasswordModule forgotPasswordModule) {
      if (forgotPasswordModule == null) {
        throw new NullPointerException("forgotPasswordModule");
      }
      this.forgotPasswordModule = forgotPasswordModule;
      return this;
    }

    /**
     * Same rules as the module setter: null is rejected at once, and the last value set is the one
     * build() uses.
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
