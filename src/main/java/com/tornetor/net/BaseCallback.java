/*
 * Retrofit callback base that leaves success to subclasses; on failure it dismisses the activity's
 * dialog, then reports the error wrapped in an ApiResponse.
 */
package com.tornetor.net;

import com.google.gson.JsonObject;
import com.tornetor.activities.BaseActivity;
import com.tornetor.models.user.UserSettings;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class BaseCallback implements Callback<JsonObject> {

    BaseActivity mActivity;
    UserSettings userSettings;

    public BaseCallback(final BaseActivity activity, final UserSettings userSettings) {
        mActivity = activity;
        this.userSettings = userSettings;
    }

    @Override
    public void failure(RetrofitError error) {
        mActivity.clearDialog();
        mActivity.onApiError(new ApiResponse(error), true, userSettings);
    }

}
