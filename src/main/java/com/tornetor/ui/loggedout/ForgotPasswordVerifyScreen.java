/*
 * Defines the second step of password recovery as a Flow path keyed by username. The screen builds
 * a Dagger component whose module passes the username into a Presenter, and
 * ForgotPasswordVerifyView, injected from that component, forwards its button clicks to it. Verify
 * checks for a six-character code and a password of at least eight characters, then sends both
 * with the username to the API. On success it shows a toast and initialises UserSession from the
 * response. Resend steps back in Flow history, and cancel either raises a session update event or
 * goes to InitialScreen.
 */
package com.tornetor.ui.loggedout;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.pojos.Password;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;
import flow.path.Path;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_forgot_password_verify)
public class ForgotPasswordVerifyScreen extends Path implements ScreenComponentFactory<ApplicationComponent> {

    private String username;

    public ForgotPasswordVerifyScreen(String username) {
        this.username = username;
    }

    @Override
    public Object createComponent(ApplicationComponent applicationComponent) {
        // The inner module instance captures this screen, which is how the presenter receives this
        // screen's username.
        return DaggerForgotPasswordVerifyScreen_Component.builder()
                .applicationComponent(applicationComponent)
                .forgotPasswordVerifyModule(new ForgotPasswordVerifyModule())
                .build();
    }


    @dagger.Module
    public class ForgotPasswordVerifyModule {

        public static final String TAG = "ForgotPasswordVerifyModule";

        @Provides
        ForgotPasswordVerifyScreen.Presenter providePresenter(Application application, TorneTorApiService torneTorApiService, UserSession userSession) {
            return new Presenter(application, torneTorApiService, userSession, username);
        }

    }

    @dagger.Component(
            dependencies = ApplicationComponent.class,
            modules = ForgotPasswordVerifyScreen.ForgotPasswordVerifyModule.class
    )
    public interface Component {
        void inject(ForgotPasswordVerifyView view);
    }

    public static class Presenter extends BasePresenter<ForgotPasswordVerifyView> {

        private String username;

        @Inject
        public Presenter(Application application, TorneTorApiService torneTorApiService, UserSession userSession, String username) {
            this.application = application;
            this.torneTorApiService = torneTorApiService;
            this.userSession = userSession;
            this.username = username;
        }

        public void onClickCancel() {
            // A logged-in user gets a session update event instead of navigation; anyone else is
            // sent to InitialScreen.
            if(userSession.getState().equals(UserSession.State.LOGGED_IN)) {
                Events.trigger("UserSession.UPDATE", null);
            } else {
                goToScreen(new InitialScreen());
            }
        }

        public void onClickResendCode() {
            // Returns to the previous entry in Flow history instead of requesting a code from
            // here.
            Flow.get(getView()).goBack();
        }

        /**
         * The order of checks decides which error appears. For example, code "12345" fails the
         * six-character check even with a valid password. Code "123456" with password "abcdefg"
         * (seven characters) gets the password error. Code "123456" with "abcdefgh" reaches the
         * API call.
         */
        public void onClickVerify(String verificationCode, String newPassword) {

            // validate the verification code
            if (verificationCode.isEmpty() || verificationCode.length() != 6) {
                showError(application.getString(R.string.forgot_password_verification_code_error));
            } else if (newPassword.isEmpty() || newPassword.length() < 8) {
                // validate the password
                showError(application.getString(R.string.forgot_password_verification_password_error));
            } else {
                showLoading(true);
                // The request carries the username from the screen, the new password and the code
                // together.
                torneTorApiService.verifyPassword(new Password(username, newPassword, verificationCode), new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        Toast.makeText(application, application.getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                        // The response body is re-serialised to a string and wrapped in
                        // ApiResponse so UserSession can initialise itself from it.
                        userSession.initWithApiResponse(new ApiResponse(response, jsonObject.toString()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showLoading(false);
                        showError(new ApiResponse(error).getReason());
                    }
                });

            }
        }
    }


    @Override
    public String toString() {
        // Class name followed by the username, for example the class name plus "ann" for a screen
        // built with "ann". A null username appends "null".
        return getClass().getName() + username;
    }

    @Override
    public boolean equals(Object that) {
        // Two screens are equal when both are of this type and carry the same username, because
        // their toString values then match.
        return that instanceof  ForgotPasswordVerifyScreen && that.toString().equals(toString());
    }
}
