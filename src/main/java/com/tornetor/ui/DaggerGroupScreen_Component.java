/*
 * Builds the GroupView graph. Two uncached bridges forward application() and userProfile() to the
 * TorneTorUserComponent, reached through the Builder, and the presenter factory combines them with
 * the module. A ScopedProvider keeps the resulting presenter. inject passes the view to a members
 * injector fed from that provider, so every presenter request on one component instance returns
 * the same object.
 */
package com.tornetor.ui;

import com.tornetor.Application;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Connects a GroupView to a presenter that needs Application and UserProfile from the
 * TorneTorUserComponent.
 */
public final class DaggerGroupScreen_Component implements GroupScreen.Component {
  private Provider<GroupScreen.Presenter> providePresenterProvider;

  private MembersInjector<GroupView> groupViewMembersInjector;

  private Provider<Application> applicationProvider;

  /**
   * Left unscoped, unlike the presenter provider, so each get() calls the user component anew.
   */
  private Provider<UserProfile> userProfileProvider;

  private DaggerGroupScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Both bridges are created before the presenter factory, which is handed their current field
    // values and would get null otherwise.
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

    this.userProfileProvider =
        new Factory<UserProfile>() {
          @Override
          public UserProfile get() {
            // This reads builder.torneTorUserComponent at call time. A null UserProfile fails with
            // NullPointerException when the presenter is first created.
            UserProfile provided = builder.torneTorUserComponent.userProfile();
            if (provided == null) {
              throw new NullPointerException(
                  "Cannot return null from a non-@Nullable component method");
            }
            return provided;
          }
        };

    // The arguments are, in order, the module, Application and UserProfile. Only the first get()
    // runs the factory; later calls on this component return the stored presenter.
    this.providePresenterProvider =
        ScopedProvider.create(
            GroupScreen$GroupModule_ProvidePresenterFactory.create(
                builder.groupModule, applicationProvider, userProfileProvider));

    // noOp() means this component injects no supertype members of GroupView.
    this.groupViewMembersInjector =
        GroupView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(GroupView view) {
    groupViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private GroupScreen.GroupModule groupModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * Example: builder().groupModule(m).build() throws IllegalStateException with
     * "torneTorUserComponent must be set", while with both set it returns a new component.
     */
    public GroupScreen.Component build() {
      if (groupModule == null) {
        throw new IllegalStateException("groupModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerGroupScreen_Component(this);
    }

    public Builder groupModule(GroupScreen.GroupModule groupModule) {
      if (groupModule == null) {
        throw new NullPointerException("groupModule");
      }
      this.groupModule = groupModule;
      return this;
    }

    /**
     * A null argument throws NullPointerException named after the parameter and leaves the
     * previous value in place.
     */
    public Builder torneTorUserComponent(TorneTorUserComponent torneTorUserComponent) {
      if (torneTorUserComponent == null) {
        throw new NullPointerException("torneTorUserComponent");
      }
      this.torneTorUserComponent = torneTorUserComponent;
      return this;
    }
  }
}
