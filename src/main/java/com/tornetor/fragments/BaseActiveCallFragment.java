/*
 * Shared screen logic for an active call. onCreateView inflates the subclass's layout, looks up
 * the caller as a contact by the activity's last number, and wires the favorite and hang-up
 * buttons. bindData then fills in the name, number, call timer, favorite icon and entered digits
 * on the UI thread. Any view a subclass layout lacks is found as null and skipped. Proximity
 * events detach and reattach the hang-up listener.
 */
package com.tornetor.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.activities.ActiveCallActivity;
import com.tornetor.activities.BaseActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.device.ProximityListener;
import com.tornetor.models.Contact;
import com.tornetor.models.Favorites;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.Format;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseActiveCallFragment extends BaseFragment implements ProximityListener {
    private static final String TAG = "BaseActiveCallFragment";

    private TextView mName;
    private TextView mNumber;
    private TextView mNumbers;
    private ImageView mFavoriteButton;
    public Chronometer mTimer;
    /**
     * Contact for the current number, or null when none matches; favorite handling is wired only
     * when it is set.
     */
    private Contact mContact;
    private View mHangupButton;
    private ActiveCallActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        activity = (ActiveCallActivity) getActivity();

        mName = (TextView) rootView.findViewById(R.id.call_name);
        mNumber = (TextView) rootView.findViewById(R.id.call_number);
        mFavoriteButton = (ImageView) rootView.findViewById(R.id.call_favorite);
        mTimer = (Chronometer) rootView.findViewById(R.id.call_timer);
        mHangupButton = rootView.findViewById(R.id.hangup);
        mNumbers = (TextView) rootView.findViewById(R.id.call_numbers);

        Cursor cursor = null;
        try {
            // Only the first matching row is used, and the cursor is closed in finally whether or
            // not a contact was built.
            cursor = Contact.getByNumber(activity, activity.mLastNumber);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                mContact = new Contact(cursor, application);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (mFavoriteButton != null && mContact != null) {
            mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean isFavorite = Favorites.isFavorite(mContact.getId(), DatabaseHelper.getInstance(application));
                    mFavoriteButton.setImageResource(isFavorite ? R.drawable.ic_favorite_off : R.drawable.ic_favorite_on);
                    if (isFavorite) {
                        Favorites.unfavorite(activity, mContact.getId(), new retrofit.Callback<JsonArray>() {
                            @Override
                            public void success(JsonArray result, Response response) {
                                bindData();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                bindData();
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).onApiError(new ApiResponse(error), true, userSettings);
                                }
                            }
                        }, torneTorApiService);
                    } else {
                        // Favoriting takes a separate path because local contacts must be
                        // converted first.
                        favoriteContact();
                    }
                }
            });
        }

        enableButtons();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindData();
    }

    public void bindData() {
        // Skipped until onCreateView has set the activity and while the fragment is not attached.
        // The work is posted to the UI thread so callers on any thread can use it.
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mNumber != null) {
                        mNumber.setText(Format.phoneNumber(activity.mLastNumber));
                    }
                    if (mName != null) {
                        if (mContact != null) {
                            mName.setText(mContact.getNameOrNumber());
                        } else {
                            mName.setText(Format.phoneNumber(activity.mLastNumber));
                        }
                    }
                    if (mTimer != null && activity.getTelephonyService() != null) {
                        // Stopping, resetting the base to the telephony service's start time and
                        // restarting keeps the shown duration tied to the call start, however
                        // often bindData runs.
                        mTimer.stop();
                        mTimer.setBase(activity.getTelephonyService().getStartTime());
                        mTimer.start();
                    }
                    if (mFavoriteButton != null && mContact != null) {
                        final boolean isFavorite = Favorites.isFavorite(mContact.getId(), DatabaseHelper.getInstance(application));
                        // Unlike the click handler, this sets the icon directly from the stored
                        // state.
                        mFavoriteButton.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
                    }
                    if (mNumbers != null) {
                        mNumbers.setText(activity.getEnteredDigits());
                    }
                }
            });
        }
    }

    /**
     * Hang-up ends the call through the hosting ActiveCallActivity; proximityNear removes this
     * listener, so touches made while the sensor reports near do nothing.
     */
    private void enableButtons() {
        if (mHangupButton != null) {
            mHangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActiveCallActivity) getActivity()).endCall();
                }
            });
        }
    }

    private void disableButtons() {
        if (mHangupButton != null) {
            mHangupButton.setOnClickListener(null);
        }
    }

    @Override
    public void proximityNear() {
        disableButtons();
    }

    @Override
    public void proximityFar() {
        enableButtons();
    }

    private void favoriteContact() {
        // Success does nothing, which leaves the icon the click already switched on. Failure
        // rebinds to restore the stored state and reports the API error if the fragment still has
        // an activity.
        final retrofit.Callback<JsonArray> favoriteCallback = new retrofit.Callback<JsonArray>() {
            @Override
            public void success(JsonArray result, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                bindData();
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).onApiError(new ApiResponse(error), true, userSettings);
                }
            }
        };

        // A local contact is first converted through the API, and the favorite request is sent
        // only from that conversion's success callback. A missing record is logged and no request
        // is sent.
        if (mContact.isLocal()) {
            try {
                Contact.convertLocalToReal(getActivity(), mContact.getId(), new BaseCallback((BaseActivity) getActivity(), userSettings) {
                    @Override
                    public void success(JsonObject result, Response response) {
                        Favorites.favoriteTorneTorContact(activity, mContact.getId(), favoriteCallback, torneTorApiService);
                    }
                }, torneTorApiService);
            } catch (NoSuchRecordError noSuchRecordError) {
                logger.handleException(TAG, noSuchRecordError);
            }
        } else {
            Favorites.favoriteTorneTorContact(activity, mContact.getId(), favoriteCallback, torneTorApiService);
        }
    }

    /**
     * Layout resource each subclass inflates; it decides which of the optional views exist.
     */
    public abstract int getLayout();
}
