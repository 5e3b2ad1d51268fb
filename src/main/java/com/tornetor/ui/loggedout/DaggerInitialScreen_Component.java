/*
 * Assembles the landing screen's dependencies and injects them into InitialView. Its presenter
 * needs only the application and the API service from the parent, so just two pass-through
 * providers are built. They come before the scoped presenter provider and the view's members
 * injector, and Builder.build() checks both inputs before initialize() runs.
 */
package com.tornetor.ui.loggedout;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.net.tornetor.TorneTorApiService;
import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;
import javax.inject.Provider;

/**
 * Wires InitialScreen. The shared objects come from the parent ApplicationComponent, and
 * InitialModule builds the presenter from them.
 */
public final class DaggerInitialScreen_Component implements InitialScreen.Component {
  private Provider<Application> applicationProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  /**
   * The presenter is made by the first get(), which the first inject() causes, and is returned
   * unchanged afterwards.
   */
  private Provider<InitialScreen.Presenter> providePresenterProvider;
  private MembersInjector<InitialView> initialViewMembersInjector;

  /**
   * Only reachable from build(), after its checks on both builder fields.
   */
  private DaggerInitialScreen_Component(Builder builder) {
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
            // The parent is read through the builder on each get(), not captured at build time.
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

    // ScopedProvider keeps the first presenter, so every view injected through one component
    // instance shares it.
    this.providePresenterProvider =
        ScopedProvider.create(
            InitialScreen$InitialModule_ProvidePresenterFactory.create(
                builder.initialModule,
                applicationProvider,
                torneTorApiServiceProvider));

    // Needs providePresenterProvider to be assigned first, since create() takes the provider
    // object; the no-op injector covers the BaseView supertype.
    this.initialViewMembersInjector =
        InitialView_MembersInjector.create(MembersInjectors.<BaseView>noOp(), providePresenterProvider);
  }

  @Override
  public void inject(InitialView initialView) {
    // Every view passed here gets the same presenter from this component instance.
    initialViewMembersInjector.injectMembers(initialView);
  }

  /**
   * A null to either setter throws NullPointerException at once. If a setter is never called,
   * build() throws IllegalStateException, checking the module first.
   */
  public static final class Builder {
    private InitialScreen.InitialModule initialModule;
    private ApplicationComponent applicationComponent;

    private Builder() {}

    public InitialScreen.Component build() {
      if (initialModule == null) {
        throw new IllegalStateException("initialModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerInitialScreen_Component(this);
    }

    /**
     * Returns this builder for chaining; a second call keeps the last module.
     */
    public Builder initialModule(InitialScreen.InitialModule initialModule) {
      if (initialModule == null) {
        throw new NullPointerException("initialModule");
      }
      this.initialModule = initialModule;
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
