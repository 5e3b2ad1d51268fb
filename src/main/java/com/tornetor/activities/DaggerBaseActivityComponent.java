/*
 * Builds the dependency graph that fills a BaseActivity's injected fields from a parent
 * ApplicationComponent and a BaseActivityModule. The Builder must receive both before build()
 * succeeds. The constructor then wires one provider per dependency into a single members injector
 * that inject() reuses. Five providers fetch their value from the parent component on every call.
 * The activity provider comes from the module and is cached for the life of this component.
 */
package com.tornetor.activities;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Logger;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerBaseActivityComponent implements BaseActivityComponent {
  /**
   * Each of these providers is assigned exactly once in initialize and is read by the members
   * injector built at its end.
   */
  private Provider<Logger> loggerProvider;
  private Provider<Application> applicationProvider;
  private Provider<BaseActivity> provideBaseActivityProvider;
  private Provider<UserSession> userSessionProvider;
  private Provider<TorneTorApiService> torneTorApiServiceProvider;
  private Provider<AppInfo> appInfoProvider;
  private MembersInjector<BaseActivity> baseActivityMembersInjector;

  private DaggerBaseActivityComponent(Builder builder) {  
    initialize(builder);
  }
  
  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    // Not cached: each get() reads the parent component through the captured builder at call time,
    // and it fails fast with a NullPointerException if that component returns null.
    this.loggerProvider = new Factory<Logger>() {
      @Override
      public Logger get() {
        Logger of = builder.applicationComponent.logger();
        if (of == null) throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        return of;
      }
    };
    this.applicationProvider = new Factory<Application>() {
      @Override
      public Application get() {
        Application of = builder.applicationComponent.application();
        if (of == null) throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        return of;
      }
    };
    // ScopedProvider caches the first value, so every inject() on this component receives the same
    // BaseActivity instance from the module.
    this.provideBaseActivityProvider = ScopedProvider.create(BaseActivityModule_ProvideBaseActivityFactory.create(builder.baseActivityModule));
    this.userSessionProvider = new Factory<UserSession>() {
      @Override
      public UserSession get() {
        UserSession of = builder.applicationComponent.userSession();
        if (of == null) throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        return of;
      }
    };
    this.torneTorApiServiceProvider = new Factory<TorneTorApiService>() {
      @Override
      public TorneTorApiService get() {
        TorneTorApiService of = builder.applicationComponent.torneTorApiService();
        if (of == null) throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        return of;
      }
    };
    this.appInfoProvider = new Factory<AppInfo>() {
      @Override
      public AppInfo get() {
        AppInfo of = builder.applicationComponent.appInfo();
        if (of == null) throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        return of;
      }
    };
    // The no-op supertype injector means no superclass fields are injected. The six providers must
    // be passed in this order to line up with the injector's parameters.
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(MembersInjectors.noOp(), loggerProvider, applicationProvider, provideBaseActivityProvider, userSessionProvider, torneTorApiServiceProvider, appInfoProvider);
  }
  
  @Override
  public void inject(BaseActivity activity) {  
    // Writes each injected field of the given activity from the providers wired in initialize.
    baseActivityMembersInjector.injectMembers(activity);
  }



  public static final class Builder {
    private BaseActivityModule baseActivityModule;
    private ApplicationComponent applicationComponent;

    private Builder() {  
    }

    /**
     * Both dependencies are required; calling build() before either setter throws
     * IllegalStateException and names the missing one.
     */
    public BaseActivityComponent build() {
      if (baseActivityModule == null) {
        throw new IllegalStateException("baseActivityModule must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerBaseActivityComponent(this);
    }
    

    public Builder baseActivityModule(BaseActivityModule baseActivityModule) {
      // Null is rejected when it is set, not later at build time, so a caller cannot clear a value
      // already set.
      if (baseActivityModule == null) {
        throw new NullPointerException("baseActivityModule");
      }
      this.baseActivityModule = baseActivityModule;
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
