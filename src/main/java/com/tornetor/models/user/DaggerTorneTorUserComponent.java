/*
 * Implements TorneTorUserComponent by turning a Builder's ApplicationComponent and
 * TorneTorUserModule into providers and members injectors, all set up once in initialize(). The
 * providers are created in dependency order, since each create() call takes the current value of
 * the provider fields it is given. The accessor methods just call get() on these providers, and
 * each inject method hands its target to the matching members injector, which fills the target's
 * fields from the same providers.
 */
package com.tornetor.models.user;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Logger;
import com.tornetor.fragments.BaseFragment;
import com.tornetor.fragments.BaseFragment_MembersInjector;
import com.tornetor.models.AppInfo;
import com.tornetor.models.SipDevices;
import com.tornetor.models.UserSession;
import com.tornetor.models.UserSession_MembersInjector;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.telephony.TelephonyService;
import com.tornetor.telephony.TelephonyService_MembersInjector;
import com.tornetor.ui.BaseFlowActivity;
import com.tornetor.ui.BaseFlowActivity_MembersInjector;
import com.tornetor.ui.NavActivity;
import com.tornetor.ui.NavActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Wires the user-level objects. Those built through TorneTorUserModule are wrapped in
 * ScopedProvider, so each is created once per component and shared. Services that come from
 * ApplicationComponent are looked up again on every call.
 */
public final class DaggerTorneTorUserComponent implements TorneTorUserComponent {
  /**
   * Each field named provide* holds a ScopedProvider set in initialize(); the other Provider
   * fields delegate to ApplicationComponent on every get().
   */
  private Provider<Account> provideAccountProvider;

  private Provider<Enterprise> provideEnterpriseProvider;

  private Provider<EnterpriseUserSettings>
      provideEnterpriseUserSettingsProvider;

  private Provider<UserProfile> provideUserProfileProvider;

  private Provider<UserSettings> provideUserSettingsProvider;

  private Provider<UserSubscription> provideUserSubscriptionProvider;

  private Provider<EnterpriseSubscription>
      provideEnterpriseSubscriptionProvider;

  private Provider<Application> applicationProvider;

  private Provider<TorneTorApiService> torneTorApiServiceProvider;

  private Provider<Logger> loggerProvider;

  private Provider<AppInfo> appInfoProvider;

  private Provider<SipDevices> provideSipDevicesProvider;

  private Provider<UserSession> userSessionProvider;

  /**
   * The members injectors are built last in initialize() because they take the provider fields as
   * arguments.
   */
  private MembersInjector<BaseFlowActivity> baseFlowActivityMembersInjector;

  private MembersInjector<NavActivity> navActivityMembersInjector;

  private MembersInjector<TelephonyService> telephonyServiceMembersInjector;

  private MembersInjector<UserSession> userSessionMembersInjector;

  private MembersInjector<BaseFragment> baseFragmentMembersInjector;

  private DaggerTorneTorUserComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {  
    // The anonymous factory reads builder.applicationComponent on every get(), so the builder
    // stays referenced by this component, and a null result becomes a NullPointerException at once
    // instead of being passed on.
    this.torneTorApiServiceProvider = new Factory<TorneTorApiService>() {
      @Override
      public TorneTorApiService get() {    
        TorneTorApiService provided = builder.applicationComponent.torneTorApiService();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.loggerProvider = new Factory<Logger>() {
      @Override
      public Logger get() {    
        Logger provided = builder.applicationComponent.logger();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // UserSettings is built first among the scoped objects because the account, enterprise,
    // enterprise user settings and enterprise subscription factories all take
    // provideUserSettingsProvider; it needs only the api service and logger assigned above.
    this.provideUserSettingsProvider = ScopedProvider.create(TorneTorUserModule_ProvideUserSettingsFactory.create(builder.torneTorUserModule, this.torneTorApiServiceProvider, this.loggerProvider));
    this.applicationProvider = new Factory<Application>() {
      @Override
      public Application get() {    
        Application provided = builder.applicationComponent.application();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Passing providers rather than values means nothing is built here; the Account is created
    // through the module on the first get(), and ScopedProvider returns that same instance
    // afterwards.
    this.provideAccountProvider = ScopedProvider.create(TorneTorUserModule_ProvideAccountFactory.create(builder.torneTorUserModule, this.provideUserSettingsProvider, this.torneTorApiServiceProvider, this.loggerProvider, this.applicationProvider));
    this.provideEnterpriseProvider = ScopedProvider.create(TorneTorUserModule_ProvideEnterpriseFactory.create(builder.torneTorUserModule, this.provideUserSettingsProvider, this.torneTorApiServiceProvider, this.applicationProvider, this.loggerProvider));
    // userSessionProvider must be assigned before the next two lines, which pass it to the
    // enterprise user settings and user profile factories.
    this.userSessionProvider = new Factory<UserSession>() {
      @Override
      public UserSession get() {    
        UserSession provided = builder.applicationComponent.userSession();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.provideEnterpriseUserSettingsProvider = ScopedProvider.create(TorneTorUserModule_ProvideEnterpriseUserSettingsFactory.create(builder.torneTorUserModule, this.torneTorApiServiceProvider, this.applicationProvider, this.provideUserSettingsProvider, this.loggerProvider, this.userSessionProvider));
    this.provideUserProfileProvider = ScopedProvider.create(TorneTorUserModule_ProvideUserProfileFactory.create(builder.torneTorUserModule, this.torneTorApiServiceProvider, this.loggerProvider, this.userSessionProvider));
    this.provideUserSubscriptionProvider = ScopedProvider.create(TorneTorUserModule_ProvideUserSubscriptionFactory.create(builder.torneTorUserModule, this.torneTorApiServiceProvider, this.loggerProvider));
    this.provideEnterpriseSubscriptionProvider = ScopedProvider.create(TorneTorUserModule_ProvideEnterpriseSubscriptionFactory.create(builder.torneTorUserModule, this.provideUserSettingsProvider, this.torneTorApiServiceProvider, this.loggerProvider));
    this.appInfoProvider = new Factory<AppInfo>() {
      @Override
      public AppInfo get() {    
        AppInfo provided = builder.applicationComponent.appInfo();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // SipDevices takes nothing but the module.
    this.provideSipDevicesProvider = ScopedProvider.create(TorneTorUserModule_ProvideSipDevicesFactory.create(builder.torneTorUserModule));
    // MembersInjectors.noOp() stands in for the supertype step, so a BaseFlowActivity gets only
    // the four fields listed here.
    this.baseFlowActivityMembersInjector = BaseFlowActivity_MembersInjector.create(MembersInjectors.noOp(), this.applicationProvider, this.loggerProvider, this.userSessionProvider, this.torneTorApiServiceProvider);
    // NavActivity's injector takes baseFlowActivityMembersInjector as its supertype step, so a
    // NavActivity gets BaseFlowActivity's fields as well; this is why the line must follow the one
    // above.
    this.navActivityMembersInjector = NavActivity_MembersInjector.create(this.baseFlowActivityMembersInjector, this.provideUserSettingsProvider, this.provideUserProfileProvider, this.provideEnterpriseProvider, this.provideSipDevicesProvider, this.provideAccountProvider);
    this.telephonyServiceMembersInjector = TelephonyService_MembersInjector.create(MembersInjectors.noOp(), this.provideUserProfileProvider, this.provideUserSettingsProvider, this.torneTorApiServiceProvider, this.loggerProvider, this.appInfoProvider, this.applicationProvider);
    // UserSession's injector receives the user-level scoped providers, while
    // EnterpriseUserSettings and UserProfile are given the UserSession from ApplicationComponent;
    // since both sides are providers, nothing is resolved until get() or injectMembers() runs.
    this.userSessionMembersInjector = UserSession_MembersInjector.create(this.provideAccountProvider, this.provideEnterpriseProvider, this.provideEnterpriseUserSettingsProvider, this.provideUserProfileProvider, this.provideUserSettingsProvider, this.provideUserSubscriptionProvider, this.provideEnterpriseSubscriptionProvider);
    this.baseFragmentMembersInjector = BaseFragment_MembersInjector.create(MembersInjectors.noOp(), this.loggerProvider, this.applicationProvider, this.userSessionProvider, this.appInfoProvider, this.provideUserProfileProvider, this.provideUserSettingsProvider, this.torneTorApiServiceProvider);
  }

  /**
   * For a scoped accessor, the first call builds the object and later calls return it again;
   * accessors backed by ApplicationComponent ask it anew each time.
   */
  @Override
  public Account account() {  
    return provideAccountProvider.get();
  }

  @Override
  public Enterprise enterprise() {  
    return provideEnterpriseProvider.get();
  }

  @Override
  public EnterpriseUserSettings enterpriseUserSettings() {  
    return provideEnterpriseUserSettingsProvider.get();
  }

  @Override
  public UserProfile userProfile() {  
    return provideUserProfileProvider.get();
  }

  @Override
  public UserSettings userSettings() {  
    return provideUserSettingsProvider.get();
  }

  @Override
  public UserSubscription userSubscription() {  
    return provideUserSubscriptionProvider.get();
  }

  @Override
  public EnterpriseSubscription enterpriseSubscription() {  
    return provideEnterpriseSubscriptionProvider.get();
  }

  @Override
  public Application application() {  
    return applicationProvider.get();
  }

  @Override
  public TorneTorApiService torneTorApiService() {  
    return torneTorApiServiceProvider.get();
  }

  @Override
  public AppInfo appInfo() {  
    return appInfoProvider.get();
  }

  @Override
  public SipDevices sipDevices() {  
    return provideSipDevicesProvider.get();
  }

  /**
   * The overload is chosen by static type, so a NavActivity passed as a BaseFlowActivity gets only
   * the BaseFlowActivity fields.
   */
  @Override
  public void inject(BaseFlowActivity baseFlowActivity) {  
    baseFlowActivityMembersInjector.injectMembers(baseFlowActivity);
  }

  @Override
  public void inject(NavActivity navActivity) {  
    navActivityMembersInjector.injectMembers(navActivity);
  }

  @Override
  public void inject(TelephonyService telephonyService) {  
    telephonyServiceMembersInjector.injectMembers(telephonyService);
  }

  @Override
  public void inject(UserSession userSession) {  
    userSessionMembersInjector.injectMembers(userSession);
  }

  @Override
  public void inject(BaseFragment baseFragment) {  
    baseFragmentMembersInjector.injectMembers(baseFragment);
  }

  public static final class Builder {
    /**
     * Stays null until set; build() then substitutes a new module.
     */
    private TorneTorUserModule torneTorUserModule;
  
    private ApplicationComponent applicationComponent;
  
    private Builder() {  
    }
  
    /**
     * The module falls back to a new TorneTorUserModule when none was set. applicationComponent has
     * no default and must be supplied.
     */
    public TorneTorUserComponent build() {  
      if (torneTorUserModule == null) {
        this.torneTorUserModule = new TorneTorUserModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException("applicationComponent must be set");
      }
      return new DaggerTorneTorUserComponent(this);
    }
  
    /**
     * Null is rejected here, so the only way to get the default module from build() is to leave
     * this setter uncalled.
     */
    public Builder torneTorUserModule(TorneTorUserModule torneTorUserModule) {  
      if (torneTorUserModule == null) {
        throw new NullPointerException("torneTorUserModule");
      }
      this.torneTorUserModule = torneTorUserModule;
      return this;
    }
  
    /**
     * Later calls replace the stored component, and since the factories made in initialize() read
     * builder.applicationComponent on each get(), calling this on a builder after build() changes
     * what that component returns.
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
