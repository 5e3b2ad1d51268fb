/*
 * Defines the navigation screen where a logged-out user asks for a forgotten username, together
 * with its dependency graph and presenter. createComponent builds a per-screen component from the
 * application component and a new module, and that component injects the view so it gets its
 * presenter. The presenter checks the email and phone fields and prefers a valid email. It sends
 * one API request for the chosen contact method and, on success, moves to the success screen with
 * the contact that was used. Validation and request errors are shown through the base presenter's
 * showError.
 */
package com.tornetor.ui.loggedout;

import android.util.Patterns;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.pojos.ForgotUsernameCell;
import com.tornetor.net.pojos.ForgotUsernameEmail;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.PhoneNumberUtils;

import dagger.Provides;

import flow.Flow;
import flow.path.Path;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_forgot_username)
public class ForgotUsernameScreen extends Path implements ScreenComponentFactory<ApplicationComponent> {
    @Override
    public Object createComponent(ApplicationComponent parentComponent) {
        // A new module object is created for each component, so no module state is shared between
        // screen instances.
        return DaggerForgotUsernameScreen_Component.builder()
                .applicationComponent(parentComponent)
                .forgotUsernameModule(new ForgotUsernameModule())
                .build();
    }

    @dagger.Component(
            dependencies = ApplicationComponent.class,
            modules = {ForgotUsernameModule.class}
    )
    public interface Component {
        // The view calls this to have its presenter field filled.
        void inject(ForgotUsernameView view);
    }

    @dagger.Module
    public class ForgotUsernameModule {
        public static final String TAG = "ForgotUsernameModule";

        /**
         * Builds the presenter from the application, the API service and the user session that the
         * parent application component supplies.
         */
        @Provides
        Presenter providePresenter(Application application,
                                   TorneTorApiService torneTorApiService,
                                   UserSession userSession) {
            return new Presenter(application, torneTorApiService, userSession);
        }
    }

    public static class Presenter extends BasePresenter<ForgotUsernameView> {
        /**
         * Codes for the chosen contact method; in onClickSendUsername the value 0 means that no
         * method has been accepted yet.
         */
        static final int EMAIL = 1;
        static final int PHONE = 2;

        @Inject
        public Presenter(Application application,
                         TorneTorApiService torneTorApiService,
                         UserSession userSession) {
            this.application = application;
            this.torneTorApiService = torneTorApiService;
            this.userSession = userSession;
        }

        public void onClickCancel() {
            // When a session is logged in, the session update event fires before the user leaves
            // the screen; the set call then replaces the navigation with the initial screen.
            if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
                Events.trigger("UserSession.UPDATE", null);
            }
            Flow.get(getView()).set(new InitialScreen());
        }

        public void onClickSendUsername(String email, String phone) {
            // Both arguments must be non-null because isEmpty is called on them; when both are
            // blank, no request is sent.
            if (email.isEmpty() && phone.isEmpty()) {
                showError(application.getString(R.string.forgot_username_no_contact_method_error));
                return;
            }

            // contactMethod stays 0 until a field passes validation, and errorMessage holds the
            // most recent validation failure.
            int contactMethod = 0;
            String contactInfo = "";
            String errorMessage = "";
            if (!email.isEmpty()) {
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    contactMethod = EMAIL;
                    contactInfo = email;
                } else {
                    errorMessage = application.getString(R.string.forgot_username_invalid_email_error);
                }
            }
            // The phone is checked only if the email was not accepted. For example, an invalid
            // email with a valid phone picks PHONE and drops the email error. If both are invalid,
            // the phone error overwrites the email error.
            if (contactMethod == 0 && !phone.isEmpty()) {
                if (PhoneNumberUtils.isValidPhoneNumber(phone)) {
                    contactMethod = PHONE;
                    contactInfo = phone;
                } else {
                    errorMessage = application.getString(R.string.forgot_username_invalid_phone_error);
                }
            }
            // Reached when neither field validated; errorMessage is the email or the phone error,
            // whichever was set last.
            if (contactMethod == 0) {
                showError(errorMessage);
                return;
            }

            // Copied into a final local so the anonymous callback can read it.
            final String finalContactInfo = contactInfo;
            Callback callback = new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // The success screen receives the exact string that passed validation.
                    goToScreen(new ForgotUsernameSuccessScreen(finalContactInfo));
                }

                @Override
                public void failure(RetrofitError error) {
                    // ApiResponse turns the Retrofit error into a reason string for display.
                    showError(new ApiResponse(error).getReason());
                }
            };
            // Exactly one request is sent; when both fields are valid, the email is used.
            switch (contactMethod) {
                case EMAIL:
                    torneTorApiService.forgotUsernameEmail(new ForgotUsernameEmail(email), callback);
                    break;

                case PHONE:
                    torneTorApiService.forgotUsernameCell(new ForgotUsernameCell(phone), callback);
            }
        }
    }
}
