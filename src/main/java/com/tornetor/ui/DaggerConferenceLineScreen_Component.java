/*
 * Assembles what a ConferenceLineView needs. A Builder collects a module and a
 * TorneTorUserComponent, build checks both, and the private constructor runs initialize to link
 * the providers. After that, inject is the only entry point, and it delegates to a members
 * injector that pulls the presenter through a caching provider. Each component instance therefore
 * holds at most one presenter, created on first injection.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.user.TorneTorUserComponent;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Connects a ConferenceLineView to its presenter. The Application comes from the
 * TorneTorUserComponent set on the Builder.
 */
public final class DaggerConferenceLineScreen_Component implements ConferenceLineScreen.Component {
  private Provider<ConferenceLineScreen.Presenter> providePresenterProvider;

  private MembersInjector<ConferenceLineView> conferenceLineViewMembersInjector;

  /**
   * Unscoped: nothing is cached, so each get() calls application() on the user component again.
   */
  private Provider<Application> applicationProvider;

  private DaggerConferenceLineScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            // Reads the Builder's field at call time. The Builder therefore stays reachable from
            // this component, and a later torneTorUserComponent(...) call on that same Builder
            // changes what is returned here.
            Application provided = builder.torneTorUserComponent.application();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The factory receives the module and the Application provider. ScopedProvider then keeps the
    // first presenter it yields, so every presenter request through this component gets that one
    // instance.
    this.providePresenterProvider =
        ScopedProvider.create(
            ConferenceLineScreen$ConferenceLineModule_ProvidePresenterFactory.create(
                builder.conferenceLineModule, applicationProvider));

    this.conferenceLineViewMembersInjector =
        ConferenceLineView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ConferenceLineView view) {
    conferenceLineViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private ConferenceLineScreen.ConferenceLineModule conferenceLineModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * Validation happens here rather than in the setters, so the setters can be called in any
     * order. Calling build twice yields two components with separate presenters.
     */
    public ConferenceLineScreen.Component build() {
      if (conferenceLineModule == null) {
        throw new IllegalStateException("conferenceLineModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerConferenceLineScreen_Component(this);
    }

    public Builder conferenceLineModule(
        ConferenceLineScreen.ConferenceLineModule conferenceLineModule) {
      if (conferenceLineModule == null) {
        throw new NullPointerException("conferenceLineModule");
      }
      this.conferenceLineModule = conferenceLineModule;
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
