/*
 * Describes how the networking objects are built for injection: the error handler from the
 * Application, a new request interceptor, the REST client from the logger, interceptor and error
 * handler, and the API service taken from that client. Each binding carries @ApplicationScope, so
 * a component with that scope keeps one instance of each.
 */
package com.tornetor.net.tornetor;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.scopes.ApplicationScope;

import dagger.Module;
import dagger.Provides;

@Module
public class TorneTorApiModule {
    @ApplicationScope
    @Provides
    TorneTorApiService provideTornetorApiService(TorneTorRestClient torneTorRestClient) {
        return torneTorRestClient.getTorneTorApiService();
    }

    @ApplicationScope
    @Provides
    TorneTorRestClient provideTorneTorRestClient(Logger logger, TorneTorRequestInterceptor torneTorRequestInterceptor,
            TorneTorErrorHandler torneTorErrorHandler) {
        return new TorneTorRestClient(logger, torneTorRequestInterceptor, torneTorErrorHandler);
    }

    @ApplicationScope
    @Provides
    TorneTorRequestInterceptor provideTorneTorRequestInterceptor() {
        return new TorneTorRequestInterceptor();
    }

    @ApplicationScope
    @Provides
    TorneTorErrorHandler provideTorneTorErrorHandler(Application application) {
        return new TorneTorErrorHandler(application);
    }    
    
}
