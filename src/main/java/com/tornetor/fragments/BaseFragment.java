/*
 * Base for the app's fragments. onCreate injects shared services through the logged-in user's
 * component, on/off/trigger wrap the Events bus with this fragment as owner, and runLoader starts
 * a JsonLoader under a fresh loader id. A JsonLoader runs its work in an AsyncTaskLoader and races
 * it against a timeout, and whichever finishes first delivers onComplete once.
 */
package com.tornetor.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.activities.BaseLoggedInActivity;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;

import java.util.concurrent.ScheduledFuture;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {
    @Inject Application application;
    @Inject TorneTorApiService torneTorApiService;
    @Inject UserSession userSession;
    @Inject UserProfile userProfile;
    @Inject UserSettings userSettings;
    @Inject Logger logger;
    @Inject AppInfo appInfo;
    BaseLoggedInActivity baseActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseLoggedInActivity, or this cast throws. The session comes from the
        // application component because its user component is what fills the @Inject fields.
        baseActivity = (BaseLoggedInActivity) getActivity();
        userSession = ((Application)baseActivity.getApplicationContext()).getComponent().userSession();
        userSession.getUserComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Receivers are registered under this fragment, so off removes the one this fragment set for
     * that event.
     */
    public void on(String event, Events.Receiver receiver) {
        Events.on(this, event, receiver);
    }
    public void off(String event) {
        Events.off(this, event);
    }
    public void trigger(String event, JSONObject data) {
        Events.trigger(event, data);
    }

    private int mLastLoaderId = 0;
    /**
     * Hands out 0, 1, 2 and so on; it is synchronized so concurrent callers never share an id.
     */
    private synchronized int updateCounter() {
        return mLastLoaderId++;
    }

    public Loader<JSONObject> runLoader(JsonLoader loader) {
        // Each call uses a new id, so restartLoader starts a separate loader instead of replacing
        // an earlier one.
        return getActivity()
                .getSupportLoaderManager()
                .restartLoader(updateCounter(), null, loader);
    }

    public abstract class JsonLoader implements LoaderManager.LoaderCallbacks<JSONObject> {
        private boolean mDone = false;
        private ScheduledFuture mTimer;

        public JsonLoader() {
            // Default timeout of 30000, passed unchanged to Events.runDelayed.
            this(30000);
        }

        public JsonLoader(int timeout) {
            // Uses getActivity(), so a loader must be constructed while the fragment is attached.
            // The timeout result is a JSON object whose "error" field is "TIMEOUT".
            mTimer = Events.runDelayed(getActivity(), new Runnable() {
                @Override
                public void run() {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("error", "TIMEOUT");
                    } catch (JSONException e) {}
                    complete(result);
                }
            }, timeout);
        }

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<JSONObject>(getActivity()) {
                // Cached so that onStartLoading can redeliver it without running the work again.
                private JSONObject mResult;

                @Override
                public JSONObject loadInBackground() {
                    // Runs on the loader's background thread.
                    mResult = run(getActivity());
                    return mResult;
                }

                @Override
                protected void onStartLoading() {
                    if (mResult != null) {
                        deliverResult(mResult);
                    } else {
                        forceLoad();
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, final JSONObject result) {
            complete(result);
        }

        private void complete(final JSONObject result) {
            // Both the load and the timeout end here: the pending timeout is cancelled and
            // onComplete is delivered at most once. It is synchronized because the timer runs on
            // another thread.
            synchronized (this) {
                if (mTimer != null) {
                    mTimer.cancel(false);
                    mTimer = null;
                }
                if (!mDone) {
                    Events.run(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            onComplete(getActivity(), result);
                        }
                    });
                    mDone = true;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

        }

        /**
         * run does the work on the background thread; onComplete receives either its result or the
         * timeout object.
         */
        public abstract JSONObject run(Context ctx);
        public abstract void onComplete(Context ctx, JSONObject result);
    }
}
