/*
 * Builds the object graph for one conference-line-list view. initialize wires an Application
 * bridge into a presenter provider that creates its presenter only once, and inject hands the view
 * to a members injector backed by that provider. The Builder must receive both a module and a
 * TorneTorUserComponent before build constructs the component and runs initialize. The Application
 * is not read until the presenter is first requested, so a null from the user component surfaces
 * at injection time rather than at build time.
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
 * Connects a ConferenceLineListView to its presenter. The Application comes from the
 * TorneTorUserComponent set on the Builder.
 */
public final class DaggerConferenceLineListScreen_Component implements ConferenceLineListScreen.Component {
  /**
   * Wrapped in ScopedProvider, so the first get() builds the presenter and each later get() on
   * this component returns that same instance.
   */
  private Provider<ConferenceLineListScreen.Presenter> providePresenterProvider;

  private MembersInjector<ConferenceLineListView> conferenceLineListViewMembersInjector;

  private Provider<Application> applicationProvider;

  private DaggerConferenceLineListScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Assigned before the presenter factory is created, because that factory is given this field's
    // current value and would receive null if this step came later.
    this.applicationProvider =
        new Factory<Application>() {
          @Override
          public Application get() {
            Application provided = builder.torneTorUserComponent.application();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    this.providePresenterProvider =
        ScopedProvider.create(
            ConferenceLineListScreen$ConferenceLineListModule_ProvidePresenterFactory.create(
                builder.conferenceLineListModule, applicationProvider));

    // MembersInjectors.noOp() fills the supertype slot, so nothing is injected for the view's
    // supertypes and only the presenter provider feeds the view.
    this.conferenceLineListViewMembersInjector =
        ConferenceLineListView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(ConferenceLineListView view) {
    conferenceLineListViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private ConferenceLineListScreen.ConferenceLineListModule conferenceLineListModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * The module is checked before the user component, so a Builder with neither set fails with
     * "conferenceLineListModule must be set".
     */
    public ConferenceLineListScreen.Component build() {
      if (conferenceLineListModule == null) {
        throw new IllegalStateException("conferenceLineListModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerConferenceLineListScreen_Component(this);
    }

    public Builder conferenceLineListModule(
        ConferenceLineListScreen.ConferenceLineListModule conferenceLineListModule) {
      if (conferenceLineListModule == null) {
        throw new NullPointerException("conferenceLineListModule");
      }
      this.conferenceLineListModule = conferenceLineListModule;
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
