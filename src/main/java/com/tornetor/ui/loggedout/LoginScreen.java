/*
 * Defines the login screen as a Flow path whose Dagger component, built from the application
 * component plus LoginModule, injects a Presenter into LoginView. The Presenter either validates a
 * username and password and calls TorneTorApiService.login, or runs the Google path: check Play
 * Services, launch the account picker, fetch an OAuth2 token on a background GoogleLogInTask, and
 * log in with that token. Activity results come back through handleActivityResult. Both login
 * paths end in handleLoginSuccess, and every step turns the loading spinner on or off and reports
 * failures through showError.
 */
package com.tornetor.ui.loggedout;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.pojos.Credentials;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.HandlesActivityResults;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;
import flow.path.Path;
import flow.path.PathContainerView;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The component returned by createComponent is the one LoginView's constructor expects to find
 * through DaggerService and casts to LoginScreen.Component.
 */
@Layout(R.layout.screen_login)
public class LoginScreen extends Path implements ScreenComponentFactory<ApplicationComponent>
{
  @Override
  public Object createComponent(ApplicationComponent applicationComponent)
  {
    return DaggerLoginScreen_Component
      .builder()
      .applicationComponent(applicationComponent)
      .loginModule(new LoginModule())
      .build();
  }

  /**
   * Provides dependencies to Presenter
   */
  @dagger.Module
  public class LoginModule
  {
    public static final String TAG = "LoginModule";

    /**
     * No scope annotation is present, so every injection through this method builds a new
     * Presenter.
     */
    @Provides
    Presenter providePresenter(Application application, TorneTorApiService torneTorApiService, UserSession userSession)
    {
      return new Presenter(application, torneTorApiService, userSession);
    }
  }

  @dagger.Component(dependencies = ApplicationComponent.class,
             modules = LoginModule.class)
  public interface Component
  {
    void inject(LoginView view);
  }

  /**
   * Handles TorneTor password login and Google account login, and claims activity results for both
   * Google request codes.
   */
  public static class Presenter extends BasePresenter<LoginView> implements HandlesActivityResults
  {
    private static final String TAG = "LoginScreen.Presenter";

    // Google login request, arbitrary identification number.

    private static final int GOOGLE_REQUEST = 1001;
    private static final int GOOGLE_OAUTH_CODE = 1002;

    // Google authentication scope.

    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email " +
        "https://www.googleapis.com/auth/userinfo.profile";

    // TorneTor registration complete string

    private static final String REGISTRATION_COMPLETE = "completed";

    @Inject
    public Presenter( Application application, TorneTorApiService torneTorApiService, UserSession userSession )
    {
      this.application = application;
      this.torneTorApiService = torneTorApiService;
      this.userSession = userSession;
    }

    @Override
    protected void onExitScope()
    {
    }

    void onClickForgotUsername()
    {
      Flow.get(getView()).set(new ForgotUsernameScreen());
    }

    void onClickForgotPassword()
    {
      Flow.get(getView()).set(new ForgotPasswordScreen(""));
    }

    void onClickLogInWithGoogle()
    {
      final int playServicesAvailable = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(application);

      // Play Services must report SUCCESS before anything else happens; otherwise the error is
      // shown and the spinner is never turned on, so there is nothing to reset.
      if (playServicesAvailable != ConnectionResult.SUCCESS)
      {
        showError(application.getString(R.string.google_play_required));
        return;
      }

      // The spinner stays on until handleActivityResult, a login callback or the task's error path
      // turns it off.
      showLoading(true);
      String[] accountType = {"com.google"};

      // Assumes this view sits directly inside a PathContainerView whose context is the hosting
      // Activity; the picker must be started through that Activity so its result comes back with
      // GOOGLE_REQUEST.
      Activity activity = (Activity) ((PathContainerView) getView().getParent()).getContext();
      Intent googleChooserIntent = AccountPicker.newChooseAccountIntent(null, null,
          accountType, false, null, null, null, null);

      activity.startActivityForResult(googleChooserIntent, GOOGLE_REQUEST);
    }

    public void onClickLogInWithTorneTor(final String username, String password)
    {
      // Hide soft keyboard.

      InputMethodManager inputManager = (InputMethodManager) application
          .getSystemService(Context.INPUT_METHOD_SERVICE);

      // The keyboard is hidden before validation, so it also closes when an error is shown.
      inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

      // Check for username errors.

      if (username.isEmpty()) {
        // The username check comes first, so with both fields empty only the username error
        // appears.
        showError(application.getString(R.string.log_in_no_username_error));
        return;
      }

      // Check for password errors.

      if (password.isEmpty()) {
        showError(application.getString(R.string.log_in_no_password_error));
        return;
      }

      Credentials credentials = new Credentials(username, password);
      showLoading(true);
      // The request is asynchronous; the spinner stays on until success hands off to
      // handleLoginSuccess, or failure turns it off and shows the reason ApiResponse extracts from
      // the Retrofit error.
      torneTorApiService.login(credentials, new Callback<JsonObject>()
      {
        @Override public void success(JsonObject jsonObject, Response response)
        {
          handleLoginSuccess(jsonObject, response);
        }

        @Override
        public void failure(RetrofitError error)
        {
          showLoading(false);
          showError(new ApiResponse(error).getReason());
        }
      });
    }

    /**
     * Runs the blocking GoogleAuthUtil.getToken off the main thread, then starts the token login;
     * the email is the account name taken from the picker's or the auth-resolution screen's
     * result.
     */
    public class GoogleLogInTask extends AsyncTask<Void, Void, Void>
    {
      private Activity activity;
      private String email;

      public GoogleLogInTask(Activity activity, String email)
      {
        this.activity = activity;
        this.email = email;
      }

      @Override
      protected Void doInBackground(Void... strings)
      {
        try
        {
          // Get the OAuth2 authentication token.

          final String token = GoogleAuthUtil.getToken(activity, email, SCOPE);
          attemptGoogleLogin(token);
        }
        catch (UserRecoverableAuthException e)
        {
          // Let the user resolve the problem; the result comes back with GOOGLE_OAUTH_CODE.
          activity.startActivityForResult(e.getIntent(), GOOGLE_OAUTH_CODE);
        }
        catch (Exception err)
        {
          Logger.getInstance().logE(TAG, err.toString());
          // showLoading and showError touch views, so they are posted to the UI thread instead of
          // being called from this background thread.
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              showLoading(false);
              showError(err.getMessage());
            }
          });
        }

        return null;
      }

      void attemptGoogleLogin( String token )
      {
        // Looks up the API service through the static application context rather than the
        // presenter's injected one, then logs in with credentials built from the token alone.
        ApplicationComponent applicationComponent = ((Application) Application.getContext()).
            getComponent();
        final TorneTorApiService torneTorApiService = applicationComponent.torneTorApiService();
        final Credentials credentials = new Credentials(token);

        torneTorApiService.login(credentials, new Callback<JsonObject>()
        {
          @Override public void success(JsonObject jsonObject, Response response)
          {
            handleLoginSuccess(jsonObject, response);
          }

          @Override
          public void failure(RetrofitError error)
          {
            showLoading(false);
            showError(new ApiResponse(error).getReason());
          }
        });
      }
    }

    void onClickHelp()
    {
      // The dialog takes the container's context so it can be themed with AlertDialogStyle; the
      // application context is used only for strings and for starting the mail chooser.
      Context context = ((PathContainerView) getView().getParent()).getContext();
      AlertDialog.Builder builder = new AlertDialog.Builder(
          context,
          R.style.AlertDialogStyle);

      builder.setTitle(application.getString(R.string.generic_help)).
          setMessage(application.getString(R.string.login_help)).
          setPositiveButton(application.getString(R.string.dialog_email_support), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
              mailIntent.setType("text/html");
              mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Support");

              String[] emailAddress = { application.getResources().getString(R.string.description_email) };
              mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);

              Intent intent = Intent.createChooser(mailIntent, "Send Email");
              // Starting an activity from the application context rather than an Activity requires
              // FLAG_ACTIVITY_NEW_TASK.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              application.startActivity(intent);
            }
          }).
          setNegativeButton(application.getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).show();
    }

    //----- HandlesActivityResults methods ---------------------------------------------------

    @Override
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
    {
      // Resolved up front for both Google cases; like onClickLogInWithGoogle, this assumes the
      // view's parent is a PathContainerView with an Activity context.
      Activity activity = (Activity) ((PathContainerView) getView().getParent()).getContext();
      String email;

      // If the user backs out of the login, wipe the spinner.

      if (resultCode == Activity.RESULT_CANCELED)
      {
        // Applies to every request code, so a cancelled picker and a cancelled auth-resolution
        // screen both clear the spinner even though their cases below do nothing else.
        showLoading(false);
      }

      switch (requestCode)
      {
        // Example: code 1001 with RESULT_OK reads the chosen account name and starts
        // GoogleLogInTask; with RESULT_CANCELED the spinner was already cleared and nothing more
        // runs.
        case GOOGLE_REQUEST:

          // Get a reference to the selected email so we can get a Google OAuth2 token.

          if (resultCode == Activity.RESULT_OK)
          {
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            new GoogleLogInTask(activity, email).execute();
          }

          // Both Google codes return true whatever the result code, so callers treat them as
          // handled.
          return true;

        // Code 1002 follows a UserRecoverableAuthException; on RESULT_OK the task runs again to
        // fetch the token.
        case GOOGLE_OAUTH_CODE:

          // Complete the Google OAuth2 flow and log in the user.

          if (resultCode == Activity.RESULT_OK)
          {
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            new GoogleLogInTask(activity, email).execute();
          }

          return true;

        default:

          // If we didn't recognize the callback code then hide the loading symbol.

          showLoading(false);
          return false;

      }
    }

    /**
     * Expects the body to carry a settings object with a string registration_status. Only the
     * exact value completed initialises the session; any other status shows finish_signup and
     * leaves UserSession untouched.
     */
    private void handleLoginSuccess(JsonObject jsonObject, Response response)
    {
      showLoading(false);
      JsonElement registrationStatus = jsonObject.getAsJsonObject("settings").get("registration_status");

      if (!registrationStatus.getAsString().equals(REGISTRATION_COMPLETE))
      {
        showError(application.getString(R.string.finish_signup));
      }
      else
      {
        userSession.initWithApiResponse(new ApiResponse(response, jsonObject.toString()));
      }
    }
  }
}
