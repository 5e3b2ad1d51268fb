/*
 * Defines the first step of password recovery as a Flow path. The screen holds an initial username
 * and builds a per-screen Dagger component whose module passes that username into a Presenter, and
 * ForgotPasswordView, injected from that component, drives the presenter. On load the presenter
 * prefills the username field and shows the forgot-username link only to logged-out users. On send
 * it checks the input, asks the API for a reset code and, on success, moves to
 * ForgotPasswordVerifyScreen. Cancel either raises a session update event or returns to
 * InitialScreen, depending on login state.
 */
package com.tornetor.ui.loggedout;

import android.os.Bundle;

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

@Layout(R.layout.screen_forgot_password)
public class ForgotPasswordScreen extends Path implements ScreenComponentFactory<ApplicationComponent> {

    public final static String TAG = "ForgotPasswordScreen";
    public final static String USERNAME = "ForgotPasswordScreen.Username";

    private String username;

    public ForgotPasswordScreen(String username){
        this.username = username;
    }

    @Override
    public Object createComponent(ApplicationComponent applicationComponent) {
        // The module is created as an inner instance, so it captures this screen and its username.
        // The component relies on applicationComponent to resolve Application, the API service and
        // UserSession.
        return DaggerForgotPasswordScreen_Component.builder()
                .applicationComponent(applicationComponent)
                .forgotPasswordModule(new ForgotPasswordModule())
                .build();
    }

    @dagger.Module
    public class ForgotPasswordModule {

        public static final String TAG = "ForgotPasswordModule";

        @Provides
        ForgotPasswordScreen.Presenter providePresenter(Application application, TorneTorApiService torneTorApiService, UserSession userSession) {
            return new Presenter(application, torneTorApiService, userSession, username);
        }

    }

    @dagger.Component(
            dependencies = ApplicationComponent.class,
            modules = ForgotPasswordModule.class
    )
    public interface Component {
        /**
         * ForgotPasswordView calls this from its constructor, so the view's context must carry
         * this component.
         */
        void inject(ForgotPasswordView view);
    }

    public static class Presenter extends BasePresenter<ForgotPasswordView> {

        String username;

        @Inject
        public Presenter(Application application, TorneTorApiService torneTorApiService, UserSession userSession, String username) {
            this.application = application;
            this.torneTorApiService = torneTorApiService;
            this.userSession = userSession;
            this.username = username;
        }

        @Override
        public void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            ForgotPasswordView view = getView();
            view.setUsername(username);
            // True only in the LOGGED_OUT state; any other state hides the link.
            view.setForgotUsernameVisible(userSession.getState().equals(UserSession.State.LOGGED_OUT));
        }

        public void onClickCancel() {
            if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
                Events.trigger("UserSession.UPDATE", null);
            } else {
                Flow.get(getView()).set(new InitialScreen());
            }
        }

        public void onClickForgotUsername() {
            Flow.get(getView()).set(new ForgotUsernameScreen());
        }

        /**
         * The parameter shadows the username field, so the verify screen receives the text
         * currently typed rather than the value the screen started with. An empty string shows a
         * localized error and sends no request.
         */
        public void onClickSendResetCode(final String username) {

            if (username.isEmpty()) {
                showError(application.getString(R.string.forgot_password_no_username_error));
            } else {

                showLoading(true);
                // Loading stays shown until a callback runs; both callbacks clear it before
                // navigating or showing the error.
                torneTorApiService.resetPassword(new Password(username), new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        showLoading(false);
                        goToScreen(new ForgotPasswordVerifyScreen(username));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showLoading(false);
                        // ApiResponse extracts a reason from the Retrofit error, which is shown in
                        // the view's error field.
                        showError(new ApiResponse(error).getReason());
                    }
                });
            }
        }
    }

}
