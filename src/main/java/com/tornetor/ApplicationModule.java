/*
 * Supplies the app-level Dagger bindings, each marked @ApplicationScope so a component creates it
 * at most once. They are the Application handed to the constructor, a Logger around it, and a
 * UserSession and AppInfo whose collaborators Dagger resolves from the same graph.
 */
package com.tornetor;

import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiModule;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.net.tornetor.TorneTorRequestInterceptor;
import com.tornetor.scopes.ApplicationScope;

import dagger.Module;
import dagger.Provides;

/**
 * Includes TorneTorApiModule so the network bindings come from the same graph as these.
 */
@Module (includes = TorneTorApiModule.class)
public class ApplicationModule {

    // Set once by the constructor; every binding here that needs the Application ends up with this
    // same object.
    private Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    @Provides @ApplicationScope Application provideApplication() {
        return application;
    }

    @Provides @ApplicationScope Logger provideLogger() {
        return new Logger(application);
    }

    // Dagger passes in the scoped instances, so the UserSession shares its API service, request
    // interceptor and logger with every other consumer of the graph.
    @Provides @ApplicationScope UserSession provideUserSession(Application application,
                                                               TorneTorApiService torneTorApiService,
                                                               TorneTorRequestInterceptor torneTorRequestInterceptor,
                                                               Logger logger) {
        return new UserSession(application, torneTorApiService, torneTorRequestInterceptor, logger);
    }

    @Provides @ApplicationScope AppInfo provideAppInfo(Application application,
                                                               TorneTorApiService torneTorApiService) {
        return new AppInfo(application, torneTorApiService);
    }

}
