/*
 * Sets BaseFlowActivity's four @Inject fields from the providers given to its constructor or to
 * create, after the AppCompatActivity injector has run on the same instance. The fields are
 * package-private, which lets this class in the same package assign them directly.
 */
package com.tornetor.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.UserSession;
import com.tornetor.net.tornetor.TorneTorApiService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFlowActivity_MembersInjector implements MembersInjector<BaseFlowActivity> {
    private final MembersInjector<AppCompatActivity> supertypeInjector;

    private final Provider<Application> applicationProvider;

    private final Provider<Logger> loggerProvider;

    private final Provider<UserSession> userSessionProvider;

    private final Provider<TorneTorApiService> torneTorApiServiceProvider;

    public BaseFlowActivity_MembersInjector(
            MembersInjector<AppCompatActivity> supertypeInjector,
            Provider<Application> applicationProvider,
            Provider<Logger> loggerProvider,
            Provider<UserSession> userSessionProvider,
            Provider<TorneTorApiService> torneTorApiServiceProvider) {
        this.supertypeInjector = supertypeInjector;
        this.applicationProvider = applicationProvider;
        this.loggerProvider = loggerProvider;
        this.userSessionProvider = userSessionProvider;
        this.torneTorApiServiceProvider = torneTorApiServiceProvider;
    }

    @Override
    public void injectMembers(BaseFlowActivity instance) {
        // A null instance is rejected before any provider is touched.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Supertype injection runs first, so superclass members are set before this class's own.
        supertypeInjector.injectMembers(instance);
        // Each get() is called on every injection; whether it returns a shared or a new object
        // depends on the provider passed in.
        instance.application = applicationProvider.get();
        instance.logger = loggerProvider.get();
        instance.userSession = userSessionProvider.get();
        instance.torneTorApiService = torneTorApiServiceProvider.get();
    }

    /**
     * Static factory taking the same arguments as the constructor.
     */
    public static MembersInjector<BaseFlowActivity> create(
            MembersInjector<AppCompatActivity> supertypeInjector,
            Provider<Application> applicationProvider,
            Provider<Logger> loggerProvider,
            Provider<UserSession> userSessionProvider,
            Provider<TorneTorApiService> torneTorApiServiceProvider) {
        return new BaseFlowActivity_MembersInjector(
                supertypeInjector,
                applicationProvider,
                loggerProvider,
                userSessionProvider,
                torneTorApiServiceProvider);
    }
}
