/*
 * Assembles the forgot-username screen's dependencies and injects them into ForgotUsernameView.
 * The path runs from Builder through build(), which checks both inputs, into initialize(). There
 * the application, API service and user session providers feed the screen module's presenter
 * factory, whose result is cached and handed to the view's members injector. inject() then only
 * sets the view's presenter field.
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
 * Wires ForgotUsernameScreen. The shared objects come from the parent ApplicationComponent, and
 * ForgotUsernameModule builds the presenter from them.
 */
public final class DaggerForgotUsernameScreen_Component implements ForgotUsernameScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<UserSession> userSessionProvider;
  /**
   * Empty until the first get(), which the first inject() triggers; from then on the same
   * presenter is returned.
   */
  private Provider<ForgotUsernameScreen.Presenter> providePresenterProvider;
  private MembersInjector<ForgotUsernameView> forgotUsernameViewMembersInjector;

  /**
   * Private: build() is the only caller and has already rejected a missing module or parent.
   */
  private DaggerForgotUsernameScreen_Component(Builder builder) {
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
            // These factories do not call the parent while initialize() runs; the parent is
            // reached on each get() through the captured builder.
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
            ForgotUsernameScreen$ForgotUsernameModule_ProvidePresenterFactory.create(
                builder.forgotUsernameModule,
                applicationProvider,
                torneTorApiServiceProvider,
                userSessionProvider));

    // The presenter provider must be assigned before this line, and the three pass-through
    // providers before the presenter factory, since each create() takes the provider objects, not
    // values. The no-op injector is passed for the BaseView supertype, so only the presenter field
    // is set.
    this.forgotUsernameViewMembersInjector =
        ForgotUsernameView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ForgotUsernameView forgotUsernameView) {
    // Sets only the presenter field; every view passed to this instance gets the same presenter.
    forgotUsernameViewMembersInjector.injectMembers(forgotUsernameView);
  }

  /**
   * Holds the two inputs until build(); a null argument to either setter throws
   * NullPointerException at once, naming the missing input.
   */
  public static final class Builder {
    private ForgotUsernameScreen.ForgotUsernameModule forgotUsernameModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    /**
     * Checks the module first, so with both inputs missing the message names forgotUsernameModule.
     */
    public ForgotUsernameScreen.Component build() {
      if (forgotUsernameModule == null) {
        throw new IllegalStateException("forgotUsernameModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerForgotUsernameScreen_Component(this);
    }

    public Builder forgotUsernameModule(ForgotUsernameScreen.ForgotUsernameModule forgotUsernameModule) {
      if (forgotUsernameModule == null) {
        throw new NullPointerException("forgotUsernameModule");
      }
      this.forgotUsernameModule = forgotUsernameModule;
      return this;
    }

    /**
     * Calling it again replaces the parent, which the providers read through this builder on every
     * get().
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
