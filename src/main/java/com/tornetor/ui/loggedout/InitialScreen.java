/*
 * Defines the first logged-out screen, which offers log-in and sign-up, together with its
 * component, module and presenter. createComponent builds a component from the application
 * component, and that component injects the view with a presenter. Log-in switches navigation to
 * the login screen. Sign-up opens the site's sign-up page in another app and records the event in
 * onboarding.
 */
package com.tornetor.ui.loggedout;

import android.content.Intent;
import android.net.Uri;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.R;
import com.tornetor.Settings;
import com.tornetor.models.Onboarding;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;
import flow.path.Path;

import javax.inject.Inject;

import mortar.ViewPresenter;

@Layout(R.layout.screen_initial)
public class InitialScreen extends Path implements ScreenComponentFactory<ApplicationComponent> {
    @Override
    public Object createComponent(ApplicationComponent parentComponent) {
        // A new module is created for each component, so components share no module state.
        return DaggerInitialScreen_Component.builder()
                .applicationComponent(parentComponent)
                .initialModule(new InitialModule())
                .build();
    }

    @dagger.Component(
            dependencies = ApplicationComponent.class,
            modules = {InitialModule.class}
    )
    public interface Component {
        void inject(InitialView view);
    }

    @dagger.Module
    public class InitialModule {
        public static final String TAG = "InitialModule";

        @Provides
        Presenter providePresenter(Application application,
                                   TorneTorApiService torneTorApiService) {
            return new Presenter(application, torneTorApiService);
        }
    }

    /**
     * Unlike the other screen presenters here, this one extends Mortar's ViewPresenter directly
     * and keeps its own dependency fields.
     */
    public static class Presenter extends ViewPresenter<InitialView> {
        private TorneTorApiService torneTorApiService;
        private Application application;

        @Inject
        public Presenter(Application application,
                         TorneTorApiService torneTorApiService) {
            this.torneTorApiService = torneTorApiService;
            this.application = application;
        }

        public void onClickLogIn() {
            // set replaces the current navigation with the login screen.
            Flow.get(getView()).set(new LoginScreen());
        }

        public void onClickSignUp() {
            // Appends "/signup" to the configured Settings.HOST to form the page address.
            Uri uri = Uri.parse(Settings.HOST + "/signup");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity runs on the application context rather than an activity, which Android
            // requires this flag for.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when no installed app can open the URI; skipping the
            // call then avoids ActivityNotFoundException.
            if (intent.resolveActivity(application.getPackageManager()) != null) {
                application.startActivity(intent);
            }
            // Runs whether or not an activity was started.
            Onboarding.getInstance(application).signedUp();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any two InitialScreen objects compare equal, since the class has no fields to tell them
        // apart.
        return obj instanceof InitialScreen;
    }
}
