/*
 * Defines the screen shown after a username reminder request succeeds. The screen keeps the
 * contact value given to it by the forgot-username presenter. Its inner module passes that value
 * into the presenter it builds. On load the presenter fills the message template with the contact,
 * and the log-in button leads to the login screen.
 */
package com.tornetor.ui.loggedout;

import android.os.Bundle;

import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.path.Path;

import javax.inject.Inject;

@Layout(R.layout.screen_forgot_username_success)
public class ForgotUsernameSuccessScreen extends Path implements ScreenComponentFactory<ApplicationComponent> {
    /**
     * Contact string from the previous screen; the module reads it each time a presenter is
     * created.
     */
    private String contactInfo;

    public ForgotUsernameSuccessScreen(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    @Override
    public Object createComponent(ApplicationComponent parentComponent) {
        return DaggerForgotUsernameSuccessScreen_Component.builder()
                .applicationComponent(parentComponent)
                .forgotUsernameSuccessModule(new ForgotUsernameSuccessModule())
                .build();
    }

    @dagger.Component(
            dependencies = ApplicationComponent.class,
            modules = {ForgotUsernameSuccessModule.class}
    )
    public interface Component {
        void inject(ForgotUsernameSuccessView view);
    }

    @dagger.Module
    public class ForgotUsernameSuccessModule {
        public static final String TAG = "ForgotUsernameSuccessModule";

        @Provides
        Presenter providePresenter(Application application, UserSession userSession) {
            // The module is an inner class, so it reads contactInfo from the screen instance that
            // created it.
            return new Presenter(application, userSession, contactInfo);
        }
    }

    public static class Presenter extends BasePresenter<ForgotUsernameSuccessView> {
        private String contactInfo;

        @Inject
        public Presenter(Application application,
                         UserSession userSession,
                         String contactInfo) {
            this.application = application;
            this.userSession = userSession;
            this.contactInfo = contactInfo;
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            // Every "{contactInfo}" placeholder in the resource string is replaced, so a template
            // containing the token twice shows the contact twice; String.replace throws on a null
            // contact.
            getView().setMessage(
                application.getString(R.string.forgot_username_success)
                    .replace("{contactInfo}", this.contactInfo));
        }

        public void onClickLogIn() {
            // Fires the same session update as the forgot-username cancel action before navigating
            // away.
            if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
                Events.trigger("UserSession.UPDATE", null);
            }
            goToScreen(new LoginScreen());
        }
    }
}
