/*
 * Implements ApplicationComponent by wiring factories into a fixed provider graph once, at
 * construction, and then serving every request from that graph. Each binding is wrapped in
 * ScopedProvider, so it is created at most once per component and shared by all consumers. For
 * example, the API service is built lazily on first request from the REST client, which in turn
 * pulls in the logger, request interceptor and error handler. The Builder checks its modules,
 * construction runs initialize, and the provision and inject methods only delegate to the stored
 * providers and members injectors.
 */
package com.tornetor;

import com.tornetor.data.DatabaseHelper;
import com.tornetor.data.DatabaseHelper_MembersInjector;
import com.tornetor.models.AppInfo;
import com.tornetor.models.BaseModel;
import com.tornetor.models.BaseModel_MembersInjector;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiModule;
import com.tornetor.net.tornetor.TorneTorApiModule_ProvideTorneTorErrorHandlerFactory;
import com.tornetor.net.tornetor.TorneTorApiModule_ProvideTorneTorRequestInterceptorFactory;
import com.tornetor.net.tornetor.TorneTorApiModule_ProvideTorneTorRestClientFactory;
import com.tornetor.net.tornetor.TorneTorApiModule_ProvideTornetorApiServiceFactory;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.net.tornetor.TorneTorErrorHandler;
import com.tornetor.net.tornetor.TorneTorRequestInterceptor;
import com.tornetor.net.tornetor.TorneTorRestClient;
import com.tornetor.services.BaseService;
import com.tornetor.services.BaseService_MembersInjector;
import com.tornetor.ui.BaseFlowActivity;
import com.tornetor.ui.BaseFlowActivity_MembersInjector;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<Application> provideApplicationProvider;
  private Provider<Logger> provideLoggerProvider;
  private Provider<TorneTorRequestInterceptor> provideTorneTorRequestInterceptorProvider;
  private Provider<TorneTorErrorHandler> provideTorneTorErrorHandlerProvider;
  private Provider<TorneTorRestClient> provideTorneTorRestClientProvider;
  private Provider<TorneTorApiService> provideTornetorApiServiceProvider;
  private Provider<UserSession> provideUserSessionProvider;
  private Provider<AppInfo> provideAppInfoProvider;
  private MembersInjector<Application> applicationMembersInjector;
  private MembersInjector<BaseService> baseServiceMembersInjector;
  private MembersInjector<DatabaseHelper> databaseHelperMembersInjector;
  private MembersInjector<BaseModel> baseModelMembersInjector;
  private MembersInjector<BaseFlowActivity> baseFlowActivityMembersInjector;
  private MembersInjector<LoggedOutFlowActivity> loggedOutFlowActivityMembersInjector;

  /**
   * Private, so instances come only through Builder.build, which has already checked the modules.
   */
  private DaggerApplicationComponent(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters here because each factory is handed its input providers by reference now. A
   * provider must be created before any line that passes it on, or that factory would hold a null
   * provider.
   */
  private void initialize(final Builder builder) {  
    // ScopedProvider caches the first instance its factory returns, so Application, Logger and the
    // rest are single instances within this component.
    this.provideApplicationProvider = ScopedProvider.create(ApplicationModule_ProvideApplicationFactory.create(builder.applicationModule));
    this.provideLoggerProvider = ScopedProvider.create(ApplicationModule_ProvideLoggerFactory.create(builder.applicationModule));
    this.provideTorneTorRequestInterceptorProvider = ScopedProvider.create(TorneTorApiModule_ProvideTorneTorRequestInterceptorFactory.create(builder.torneTorApiModule));
    this.provideTorneTorErrorHandlerProvider = ScopedProvider.create(TorneTorApiModule_ProvideTorneTorErrorHandlerFactory.create(builder.torneTorApiModule, provideApplicationProvider));
    // The REST client needs the logger, interceptor and error handler created on the three lines
    // above.
    this.provideTorneTorRestClientProvider = ScopedProvider.create(TorneTorApiModule_ProvideTorneTorRestClientFactory.create(builder.torneTorApiModule, provideLoggerProvider, provideTorneTorRequestInterceptorProvider, provideTorneTorErrorHandlerProvider));
    this.provideTornetorApiServiceProvider = ScopedProvider.create(TorneTorApiModule_ProvideTornetorApiServiceFactory.create(builder.torneTorApiModule, provideTorneTorRestClientProvider));
    // UserSession and AppInfo both take the same scoped API service and Application, so they share
    // one REST client.
    this.provideUserSessionProvider = ScopedProvider.create(ApplicationModule_ProvideUserSessionFactory.create(builder.applicationModule, provideApplicationProvider, provideTornetorApiServiceProvider, provideTorneTorRequestInterceptorProvider, provideLoggerProvider));
    this.provideAppInfoProvider = ScopedProvider.create(ApplicationModule_ProvideAppInfoFactory.create(builder.applicationModule, provideApplicationProvider, provideTornetorApiServiceProvider));
    // The no-op supertype injector means nothing is injected for the MultiDexApplication
    // superclass; only Application's own five fields are filled.
    this.applicationMembersInjector = Application_MembersInjector.create(MembersInjectors.noOp(), provideApplicationProvider, provideLoggerProvider, provideUserSessionProvider, provideTornetorApiServiceProvider, provideAppInfoProvider);
    // Unlike its neighbours, BaseService's injector takes no supertype injector.
    this.baseServiceMembersInjector = BaseService_MembersInjector.create(provideApplicationProvider, provideTornetorApiServiceProvider, provideUserSessionProvider, provideLoggerProvider, provideAppInfoProvider);
    this.databaseHelperMembersInjector = DatabaseHelper_MembersInjector.create(MembersInjectors.noOp(), provideLoggerProvider, provideUserSessionProvider);
    this.baseModelMembersInjector = BaseModel_MembersInjector.create(provideTornetorApiServiceProvider, provideLoggerProvider);
    this.baseFlowActivityMembersInjector = BaseFlowActivity_MembersInjector.create(MembersInjectors.noOp(), provideApplicationProvider, provideLoggerProvider, provideUserSessionProvider, provideTornetorApiServiceProvider);
    // LoggedOutFlowActivity reuses the BaseFlowActivity injector, so only the fields
    // BaseFlowActivity declares get filled: Application, Logger, UserSession and the API service.
    this.loggedOutFlowActivityMembersInjector = MembersInjectors.delegatingTo(baseFlowActivityMembersInjector);
  }

  /**
   * Each provision method returns the cached scoped instance; the first call to any of them may
   * construct it along with its dependencies.
   */
  @Override
  public Application application() {  
    return provideApplicationProvider.get();
  }

  @Override
  public Logger logger() {  
    return provideLoggerProvider.get();
  }

  @Override
  public TorneTorApiService torneTorApiService() {  
    return provideTornetorApiServiceProvider.get();
  }

  @Override
  public UserSession userSession() {  
    return provideUserSessionProvider.get();
  }

  @Override
  public TorneTorRequestInterceptor torneTorRequestInterceptor() {  
    return provideTorneTorRequestInterceptorProvider.get();
  }

  @Override
  public AppInfo appInfo() {  
    return provideAppInfoProvider.get();
  }

  /**
   * Inject methods fill the fields of objects created elsewhere; none of those objects is
   * constructed here.
   */
  @Override
  public void inject(Application application) {  
    applicationMembersInjector.injectMembers(application);
  }

  @Override
  public void inject(BaseService baseService) {  
    baseServiceMembersInjector.injectMembers(baseService);
  }

  @Override
  public void inject(DatabaseHelper baseDatabaseHelper) {  
    databaseHelperMembersInjector.injectMembers(baseDatabaseHelper);
  }

  @Override
  public void inject(BaseModel baseModel) {  
    baseModelMembersInjector.injectMembers(baseModel);
  }

  @Override
  public void inject(LoggedOutFlowActivity loggedOutFlowActivity) {  
    loggedOutFlowActivityMembersInjector.injectMembers(loggedOutFlowActivity);
  }

  /**
   * Collects the two modules before the component is made; a Builder comes only from the static
   * builder method.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;
    private TorneTorApiModule torneTorApiModule;
    
    private Builder() {  
    }
    
    /**
     * applicationModule is required because the Application instance cannot be made here.
     * torneTorApiModule falls back to a default instance.
     */
    public ApplicationComponent build() {  
      if (applicationModule == null) {
        throw new IllegalStateException("applicationModule must be set");
      }
      // Application.onCreate never sets this module, so this default instance is the one used
      // there.
      if (torneTorApiModule == null) {
        this.torneTorApiModule = new TorneTorApiModule();
      }
      return new DaggerApplicationComponent(this);
    }
    
    /**
     * Null is rejected at once instead of turning into the missing-module error later in build.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {  
      if (applicationModule == null) {
        throw new NullPointerException("applicationModule");
      }
      this.applicationModule = applicationModule;
      return this;
    }
    
    /**
     * Optional; when left unset, build() creates a new TorneTorApiModule.
     */
    public Builder torneTorApiModule(TorneTorApiModule torneTorApiModule) {  
      // Gets the same immediate null check; a module passed here replaces the default that build
      // would otherwise create.
      if (torneTorApiModule == null) {
        throw new NullPointerException("torneTorApiModule");
      }
      this.torneTorApiModule = torneTorApiModule;
      return this;
    }
  }
}
