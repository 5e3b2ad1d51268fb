/*
 * Produces a GroupListView component whose presenter has one input besides its module: the
 * Application, fetched from the TorneTorUserComponent through an uncached bridge. build checks
 * that the Builder has both parts, and the constructor runs initialize. inject then routes each
 * view through a members injector that draws from a presenter provider which builds its presenter
 * at most once.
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
 * Connects a GroupListView to its presenter, using only the Application from the
 * TorneTorUserComponent.
 */
public final class DaggerGroupListScreen_Component implements GroupListScreen.Component {
  /**
   * Holds the single presenter for this component, which is not built until the first injection
   * asks for it.
   */
  private Provider<GroupListScreen.Presenter> providePresenterProvider;

  private MembersInjector<GroupListView> groupListViewMembersInjector;

  private Provider<Application> applicationProvider;

  private DaggerGroupListScreen_Component(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // This is unscoped, so the TorneTorUserComponent is asked again on each get(). A null return
    // throws rather than reaching the presenter.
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

    // Needs applicationProvider already assigned, since create receives the field's current value.
    // The ScopedProvider wrapper then keeps one presenter per component.
    this.providePresenterProvider =
        ScopedProvider.create(
            GroupListScreen$GroupListModule_ProvidePresenterFactory.create(
                builder.groupListModule, applicationProvider));

    this.groupListViewMembersInjector =
        GroupListView_MembersInjector.create(
            MembersInjectors.noOp(), providePresenterProvider);
  }

  @Override
  public void inject(GroupListView view) {
    groupListViewMembersInjector.injectMembers(view);
  }

  public static final class Builder {
    private GroupListScreen.GroupListModule groupListModule;

    private TorneTorUserComponent torneTorUserComponent;

    private Builder() {}

    /**
     * Refuses to build when either input is missing, checking the module first. For example, a
     * Builder with only groupListModule set fails with "torneTorUserComponent must be set".
     */
    public GroupListScreen.Component build() {
      if (groupListModule == null) {
        throw new IllegalStateException("groupListModule must be set");
      }
      if (torneTorUserComponent == null) {
        throw new IllegalStateException("torneTorUserComponent must be set");
      }
      return new DaggerGroupListScreen_Component(this);
    }

    public Builder groupListModule(GroupListScreen.GroupListModule groupListModule) {
      if (groupListModule == null) {
        throw new NullPointerException("groupListModule");
      }
      this.groupListModule = groupListModule;
      return this;
    }

    /**
     * Rejects null at once with NullPointerException, so no component can be built whose bridges
     * would dereference a null user component.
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
