/*
 * Acts as the base Mortar presenter for views hosted in a flow PathContainerView inside
 * NavActivity. Its helpers reach NavActivity through the view's parent and do nothing while no
 * view is attached. A persistent dialog set through showPersistentDialog is shown again in onLoad
 * if its flag says so, bound to the current NavActivity. callViaIntent places calls by starting
 * TelephonyService.
 */
package com.tornetor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;

import com.tornetor.models.user.UserSettings;
import com.tornetor.net.ApiResponse;
import com.tornetor.telephony.TelephonyService;

import flow.path.PathContainerView;

import mortar.ViewPresenter;

import retrofit.RetrofitError;

public abstract class BasePresenter<V extends View> extends ViewPresenter<V> {
    PersistentDialog persistentDialog;
    boolean isOnScreen = false;

    @Nullable
    public NavActivity getNavActivity() {
        if (getView() != null) {
            // Relies on the view's parent being a PathContainerView whose context is the
            // NavActivity; otherwise the casts throw ClassCastException.
            return (NavActivity) ((PathContainerView) getView().getParent()).getContext();
        } else {
            return null;
        }
    }

    @Override
    protected void onLoad(Bundle bundle) {
        isOnScreen = true;

        // The dialog is rebound before show because it draws on the activity it holds.
        if (persistentDialog != null && persistentDialog.shouldRedeploy()) {
            persistentDialog.setActivity(getNavActivity());
            persistentDialog.show();
        }
    }

    @Override
    protected void onSave(Bundle bundle) {
        isOnScreen = false;
    }

    abstract void bindData();

    protected void showLoadingIfOnScreen(String title) {
        if (getView() != null) {
            getNavActivity().showLoading(title);
        }
    }

    protected void clearDialog() {
        if (getView() != null) {
            getNavActivity().clearDialog();
        }
    }

    protected void showApiError(RetrofitError e) {
        if (getView() != null) {
            getNavActivity().onApiError(new ApiResponse(e), true);
        }
    }

    /**
     * Unlike the other helpers, this one posts to the UI thread, so it can be called from a
     * background thread.
     */
    protected void showError(final String title, final String message, final UserSettings userSettings) {
        if (getView() != null) {
            final NavActivity navActivity = getNavActivity();
            navActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navActivity.showError(title, message, userSettings);
                }
            });
        }
    }

    protected void inflateMenu(int menuId, Menu menu) {
        if (getView() != null) {
            getNavActivity().getMenuInflater().inflate(menuId, menu);
        }
    }

    protected void showPersistentDialog(PersistentDialog dialog) {
        persistentDialog = dialog;
        persistentDialog.setActivity(getNavActivity());
        persistentDialog.show();
    }

    /**
     * The number travels in the extra TelephonyService.number with the PLACE_CALL action; on
     * Android O and later the service has to be started in the foreground.
     */
    public void callViaIntent(String number, Context context) {
        Intent intent = new Intent(context, TelephonyService.class);
        intent.setAction("com.tornetor.intent.action.PLACE_CALL");
        intent.putExtra("TelephonyService.number", number);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The view check runs on the calling thread; bindData itself runs later on the UI thread.
     */
    public void bindDataOnUiThread() {
        if (getView() != null)
            getNavActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
    }
}
