/*
 * Assembles what the forgot-password verify screen needs and injects it into the view. Builder
 * collects the screen module and the parent component, build() checks that both are present, and
 * the private constructor runs initialize(). initialize() chains three pass-through providers into
 * one scoped presenter provider, and that into the view's members injector. After that, inject()
 * is the only entry point, and it fills the view's presenter field.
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
 * Wires ForgotPasswordVerifyScreen. The shared objects come from the parent ApplicationComponent, and
 * ForgotPasswordVerifyModule builds the presenter from them.
 */
public final class DaggerForgotPasswordVerifyScreen_Component implements ForgotPasswordVerifyScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<UserSession> userSessionProvider;
  /**
   * The presenter is made on the first get(), which comes from the first inject(), not when the
   * component is built.
   */
  private Provider<ForgotPasswordVerifyScreen.Presenter> providePresenterProvider;
  private MembersInjector<ForgotPasswordVerifyView> forgotPasswordVerifyViewMembersInjector;

  /**
   * Reached only through Builder.build(), after both builder fields were checked, so initialize()
   * can read them without null checks of its own.
   */
  private DaggerForgotPasswordVerifyScreen_Component(Builder builder) {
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
            // Reads builder.applicationComponent at call time, not a copy taken in build(), so it
            // follows whatever parent the builder holds when get() runs.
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
            ForgotPasswordVerifyScreen$ForgotPasswordVerifyModule_ProvidePresenterFactory.create(
                builder.forgotPasswordVerifyModule,
                applicationProvider,
                torneTorApiServiceProvider,
                userSessionProvider));

    // Assignment order matters because each create() call receives the provider objects
    // themselves. The three pass-through providers come before the presenter factory, and the
    // presenter provider comes before this injector; moved lower, a field would still be null when
    // passed. The no-op injector covers the BaseView supertype.
    this.forgotPasswordVerifyViewMembersInjector =
        ForgotPasswordVerifyView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ForgotPasswordVerifyView forgotPasswordVerifyView) {
    // Calling this for a second view, or again for the same one, hands over the same presenter
    // object.
    forgotPasswordVerifyViewMembersInjector.injectMembers(forgotPasswordVerifyView);
  }

  /**
   * The setters may be called in either order; each rejects null at once, and a later call
   * replaces the earlier value.
   */
  public static final class Builder {
    private ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule forgotPasswordVerifyModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    /**
     * For example, builder().applicationComponent(parent).build() without a module throws
     * IllegalStateException before any provider exists.
     */
    public ForgotPasswordVerifyScreen.Component build() {
      if (forgotPasswordVerifyModule == null) {
        throw new IllegalStateException("forgotPasswordVerifyModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerForgotPasswordVerifyScreen_Component(this);
    }

    public Builder forgotPasswordVerifyModule(ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule forgotPasswordVerifyModule) {
      if (forgotPasswordVerifyModule == null) {
        throw new NullPointerException("forgotPasswordVerifyModule");
      }
      this.forgotPasswordVerifyModule = forgotPasswordVerifyModule;
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      if (applicationComponent == null) {
        throw new NullPointerException("applicationComponent");
      }
      this.applicationComponent = applicationComponent;
      return this;
    }
  }
}
