package com.tornetor.ui.loggedout;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.net.NetworkChangeReceiver;
import com.tornetor.ui.BaseFlowActivity;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.GsonParceler;
import com.tornetor.ui.helpers.HandlesActivityResults;
import com.tornetor.ui.helpers.HandlesBack;

import flow.Flow;
import flow.FlowDelegate;
import flow.History;
import flow.path.Path;
import flow.path.PathContainerView;

import mortar.MortarScope;
import mortar.bundler.BundleServiceRunner;

//------------------------------------------------------------------------------------------------
//  To launch this activity on the reset password screen, do this:
//
//  From the command line: $ adb shell am start -W -a LoggedOutFlowActivity.Resetpassword
//
//  with extra data:
//      -e ForgotPasswordScreen.Username xxxxxxx
//
//  From Android code:
//
//    Intent resetPasswordIntent = new Intent(this, LoggedOutFlowActivity.class);
//    resetPasswordIntent.setAction(LoggedOutFlowActivity.RESET_PASSWORD);
//    resetPasswordIntent.putExtra("ForgotPasswordScreen.Username", "xyz");
//    startActivity(resetPasswordIntent);
//
//------------------------------------------------------------------------------------------------

public class LoggedOutFlowActivity
  extends BaseFlowActivity
  implements Flow.Dispatcher
{
  /**
   * Intent action that opens this flow on ForgotPasswordScreen instead of InitialScreen;
   * getStartingPoint checks for it.
   */
  public static final String RESET_PASSWORD = "LoggedOutFlowActivity.Resetpassword";

  public static final String TAG = "LoggedOutFlowActivity";

  private FlowDelegate flowSupport;
  private PathContainerView container;
  private HandlesBack containerAsBackTarget;
  private MortarScope activityScope;

  /**
   * Called when the activity is first created.
   * @param savedInstanceState If the activity is being re-initialized after previously being shut down then
   *                           this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
   *                           <b>Note: Otherwise it is null.</b>
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Give Application a chance to initialize dependency injection.
    ((Application) getApplicationContext()).getComponent().inject(this);

    // Only fields marked @Expose are written when Flow parcels the history, so screen fields
    // without it are not restored from the saved state.
    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    GsonParceler parceler = new GsonParceler(gson);
    // This is non-null only when the activity is recreated after a configuration change, and it
    // carries Flow's in-memory history across to the new instance.
    FlowDelegate.NonConfigurationInstance nonConfig =
        (FlowDelegate.NonConfigurationInstance) getLastCustomNonConfigurationInstance();

    // The layout must be set before the lookup below. The view with id container must be both a
    // PathContainerView and a HandlesBack, or the casts throw ClassCastException.
    setContentView(R.layout.activity_logged_out);
    container = (PathContainerView) findViewById(R.id.container);
    containerAsBackTarget = (HandlesBack) container;

    Path startingPoint = getStartingPoint(getIntent());

    // The starting path is only a fallback history, used when neither the retained instance nor
    // the saved state holds one.
    flowSupport = FlowDelegate.onCreate(nonConfig, getIntent(), savedInstanceState, parceler,
                                        History.single(startingPoint), this);
  }

  @Override
  public void dispatch(Flow.Traversal traversal, final Flow.TraversalCallback callback)
  {
    // The callback is wrapped so the options menu is rebuilt for the new screen before Flow is
    // told the traversal finished.
    container.dispatch(traversal, new Flow.TraversalCallback()
    {
      @Override
      public void onTraversalCompleted()
      {
        invalidateOptionsMenu();
        callback.onTraversalCompleted();
      }
    });
  }

  /**
   * If the extra is missing, the handle is null and is passed to ForgotPasswordScreen as is.
   */
  private Path getStartingPoint(Intent intent)
  {
    if (RESET_PASSWORD.equals(intent.getAction()))
    {
      String handle = intent.getStringExtra("ForgotPasswordScreen.Username");
      return new ForgotPasswordScreen(handle);
    }
    return new InitialScreen();
  }

  /**
   * Returns a service from Flow if it has one; otherwise creates or retrieves the
   * activity scope, which carries the application Dagger component, and looks the
   * service up there before falling back to the default lookup.
   */
  @Override
  public Object getSystemService(String name)
  {
    // flowSupport is still null while setContentView inflates views in onCreate, so lookups made
    // then go straight to the activity scope.
    if (flowSupport != null)
    {
      Object result = flowSupport.getSystemService(name);
      if (result != null)
      {
        return result;
      }
    }

    // The scope is found by a fixed name on every call, so one built earlier is reused rather than
    // built twice.
    activityScope = MortarScope.findChild( getApplicationContext(), getScopeName());

    Application application = (Application) getApplicationContext();

    if (activityScope == null)
    {
      // Create an Activity-level scope

      ApplicationComponent appComponent = application.getComponent();

      // The application component is registered under DaggerService.SERVICE_NAME, so views
      // inflated with this context can look it up for injection.
      activityScope =
          MortarScope.buildChild(getApplicationContext())
                     .withService(BundleServiceRunner.SERVICE_NAME, new BundleServiceRunner())
                     .withService(DaggerService.SERVICE_NAME, appComponent)
                     .build(getScopeName());
    }

    if (activityScope != null && activityScope.hasService(name))
    {
      return activityScope.getService(name);
    }

    return super.getSystemService(name);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    flowSupport.onResume();
  }

  @Override
  protected void onPause()
  {
    // The Flow pause step runs before super.onPause, mirroring onResume, where it runs after
    // super.
    Events.off(this, NetworkChangeReceiver.UPDATE);
    flowSupport.onPause();
    super.onPause();
  }

  /**
   * Called when the back button is pressed.
   */
  @Override
  public void onBackPressed()
  {
    // Back goes to the current container first and then to Flow's history. Only when both decline
    // does the default back handling run.
    if (containerAsBackTarget.onBackPressed())
    {
      return;
    }

    if (flowSupport.onBackPressed())
    {
      return;
    }

    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flow's state is handed to the next instance across a configuration change and read back in
    // onCreate.
    return flowSupport.onRetainNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results go to the container only if it implements HandlesActivityResults; results it does
    // not claim fall through to the default handling.
    if (!(container instanceof HandlesActivityResults)
        || !((HandlesActivityResults) container).handleActivityResult(requestCode, resultCode, data))
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private String getScopeName()
  {
    // This name must stay the same across instances, because findChild and buildChild both key the
    // activity scope by it.
    return "LoggedOutFlowActivity";
  }
}
