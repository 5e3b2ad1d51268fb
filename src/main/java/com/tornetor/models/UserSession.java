package com.tornetor.models;

import android.content.Context;
import android.content.Intent;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.models.user.Account;
import com.tornetor.models.user.DaggerTorneTorUserComponent;
import com.tornetor.models.user.Enterprise;
import com.tornetor.models.user.EnterpriseSubscription;
import com.tornetor.models.user.EnterpriseUserSettings;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.KazooApi;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.net.tornetor.TorneTorRequestInterceptor;
import com.tornetor.services.GcmIntentService;
import com.tornetor.telephony.TelephonyService;
import com.tornetor.telephony.TelephonyUtils;
import com.tornetor.util.AndroidUtils;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The logged-in user's session: its state, user id and the keys the API accepts, kept in the
 * permanent prefs so that a restart stays logged in. While logged in it holds the user component
 * whose user models are injected here. Every change of state fires "UserSession.UPDATE".
 */
public class UserSession {
    public static final String TAG = "UserSession";
    public static final String UPDATE = "UserSession.UPDATE";

    // The login reply's cookies that carry the CSRF token and the session key.
    private static final String CSRF_COOKIE = "csrftoken";
    private static final String SESSION_COOKIE = "sessionid";

    private static final String STATE = "state";
    private static final String USER_ID = "userId";
    private static final String CSRF_TOKEN = "csrfToken";
    private static final String AUTH_TOKEN = "authToken";

    public enum State {
        LOGGED_IN,
        LOGGED_OUT
    }

    @Inject Account account;
    @Inject Enterprise enterprise;
    @Inject EnterpriseUserSettings enterpriseUserSettings;
    @Inject UserProfile userProfile;
    @Inject UserSettings userSettings;
    @Inject UserSubscription userSubscription;
    @Inject EnterpriseSubscription enterpriseSubscription;

    private Application application;
    private TorneTorApiService torneTorApiService;
    private TorneTorRequestInterceptor torneTorRequestInterceptor;
    private Logger logger;

    private volatile State state = State.LOGGED_OUT;
    private volatile String userId;
    private volatile String csrfToken = "";
    private volatile String authToken = "";
    private volatile TorneTorUserComponent userComponent;

    /**
     * Runs while the application graph is built, before the application context is set, so it
     * reads nothing yet; load() restores the saved session.
     */
    public UserSession(Application application,
                       TorneTorApiService torneTorApiService,
                       TorneTorRequestInterceptor torneTorRequestInterceptor,
                       Logger logger) {
        this.application = application;
        this.torneTorApiService = torneTorApiService;
        this.torneTorRequestInterceptor = torneTorRequestInterceptor;
        this.logger = logger;

        // A new push registration id is handed to the API for the logged-in user.
        Events.on(this, GcmIntentService.REGISTERED, new Events.Receiver() {
            @Override
            public void onReceive(JSONObject data) {
                String registrationId = data.optString(GcmIntentService.REGISTRATION_ID);
                if (state == State.LOGGED_IN && !registrationId.isEmpty()) {
                    registerPushNotifications(registrationId);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    /**
     * Null while logged out.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        save();
    }

    /**
     * The session key the API gave at login.
     */
    public String getAuthToken() {
        return authToken;
    }

    public TorneTorUserComponent getUserComponent() {
        return userComponent;
    }

    /**
     * Restores the saved session. A logged-in one gets its keys and user component back without
     * asking the server.
     */
    public void load(Context context) {
        if (!State.LOGGED_IN.name().equals(AndroidUtils.getFromPermanentPrefs(context, TAG, STATE))) {
            return;
        }
        userId = AndroidUtils.getFromPermanentPrefs(context, TAG, USER_ID);
        csrfToken = AndroidUtils.getFromPermanentPrefs(context, TAG, CSRF_TOKEN);
        authToken = AndroidUtils.getFromPermanentPrefs(context, TAG, AUTH_TOKEN);
        torneTorRequestInterceptor.setAuth(csrfToken, authToken);
        buildUserComponent();
        state = State.LOGGED_IN;
        logger.setUserInfo(userId, userSettings.getEnterpriseId());
    }

    /**
     * Starts the session from a login reply: the body's settings name the user, the cookies carry
     * the keys. Then the settings are stored (the shell loads the other user models), telephony
     * and push registration start, and "UserSession.UPDATE" fires last.
     */
    public synchronized void initWithApiResponse(ApiResponse apiResponse) {
        JSONObject settings = apiResponse.getJson().optJSONObject("settings");
        HashMap<String, String> cookies = apiResponse.getCookies();

        userId = settings.optString("user");
        csrfToken = cookies.containsKey(CSRF_COOKIE) ? cookies.get(CSRF_COOKIE) : "";
        authToken = cookies.containsKey(SESSION_COOKIE) ? cookies.get(SESSION_COOKIE) : "";
        torneTorRequestInterceptor.setAuth(csrfToken, authToken);
        state = State.LOGGED_IN;
        save();

        buildUserComponent();
        userSettings.setJson(settings);
        logger.setUserInfo(userId, userSettings.getEnterpriseId());

        TelephonyUtils.initTelephony(application, torneTorApiService, userSettings);
        GcmIntentService.register(application);

        Events.trigger(UPDATE, null);
    }

    /**
     * Logged out at once, so a 401 on the way out does not log out again; the rest runs on a worker
     * and "UserSession.UPDATE" fires when it is done.
     */
    public void logout() {
        state = State.LOGGED_OUT;
        save();

        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    torneTorApiService.unregisterPushNotifications(
                            GcmIntentService.getRegistrationId(application));
                } catch (RetrofitError e) {
                    logger.logW(TAG, "Push unregistration failed. " + e.getMessage());
                }
                synchronized (UserSession.this) {
                    if (state == State.LOGGED_IN) {
                        return;
                    }
                    torneTorRequestInterceptor.setAuth("", "");
                    application.stopService(new Intent(application, TelephonyService.class));

                    account.delete();
                    enterprise.delete();
                    enterpriseUserSettings.delete();
                    userSettings.clear();
                    KazooApi.setKazooCredentials("");

                    userId = null;
                    csrfToken = "";
                    authToken = "";
                    save();
                    logger.setUserInfo(null, null);
                }

                Events.trigger(UPDATE, null);
            }
        }).start();
    }

    private void buildUserComponent() {
        userComponent = DaggerTorneTorUserComponent.builder()
                .applicationComponent(application.getComponent())
                .build();
        userComponent.inject(this);
    }

    private void registerPushNotifications(String registrationId) {
        torneTorApiService.registerPushNotifications(registrationId, new Callback<Response>() {
            @Override
            public void success(Response response, Response ignored) {
            }

            @Override
            public void failure(RetrofitError error) {
                logger.logW(TAG, "Push registration failed. " + error.getMessage());
            }
        });
    }

    private void save() {
        AndroidUtils.saveToPermanentPrefs(application, TAG, STATE, state.name());
        AndroidUtils.saveToPermanentPrefs(application, TAG, USER_ID, userId == null ? "" : userId);
        AndroidUtils.saveToPermanentPrefs(application, TAG, CSRF_TOKEN, csrfToken);
        AndroidUtils.saveToPermanentPrefs(application, TAG, AUTH_TOKEN, authToken);
    }
}
