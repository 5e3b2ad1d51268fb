/*
 * Gives every logged-in screen the signed-in user's models and a session check. The check sends
 * users whose enterprise has payment plan id 100 to UpgradeActivity. onCreate fills fields for the
 * account, enterprise, profile, settings and subscriptions from the session's user component, and
 * subclasses read these fields directly. onResume turns a pending contact-change flag into one
 * CONTACT_CHANGE event. showUpgrade builds a plan-limit dialog whose buttons lead to the upgrade
 * screen, a sales call or dismissal.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.Account;
import com.tornetor.models.user.Enterprise;
import com.tornetor.models.user.EnterpriseSubscription;
import com.tornetor.models.user.EnterpriseUserSettings;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.services.ContactObservationService;
import com.tornetor.ui.NavActivity;

/**
 * @brief Common code for all activities that require a logged-in user:
 *         - check the session state
 *         - send the user to the upgrade screen for payment plan 100
 */
public abstract class BaseLoggedInActivity extends BaseActivity {
    /**
     * These are package-private and are set only in onCreate. Subclasses such as BaseCallActivity
     * and BaseModelActivity read userSettings from here, so they can use it only after
     * super.onCreate.
     */
    UserSettings userSettings;
    UserProfile         userProfile;
    UserSubscription    userSubscription;
    EnterpriseUserSettings enterpriseUserSettings;
    EnterpriseSubscription enterpriseSubscription;
    Enterprise enterprise;
    Account account;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes the inherited userSession already holds a user component when the activity
        // is created.
        TorneTorUserComponent userComponent = userSession.getUserComponent();
        account = userComponent.account();
        enterprise = userComponent.enterprise();
        enterpriseUserSettings = userComponent.enterpriseUserSettings();
    	userProfile = userComponent.userProfile();
    	userSettings = userComponent.userSettings();
    	userSubscription = userComponent.userSubscription();
        enterpriseSubscription = userComponent.enterpriseSubscription();
    }

    @Override 
    public void checkSession() {
    	// Any state other than LOGGED_IN falls back to the base class handling.
    	if (userSession.getState()!=UserSession.State.LOGGED_IN) {
    		super.checkSession();
    	} else if (!(this instanceof UpgradeActivity) && !(this instanceof ViewPlanActivity) && !(this instanceof CreditCardActivity)) {
    		int planCode = this.enterprise.getPaymentPlanId();
    		if (planCode == 100) {
                UpgradeActivity.start(this);
    		}
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// The static flag is cleared before the event fires. Only the first logged-in activity
    	// resumed after a change reports it, and later ones see false.
    	if (ContactObservationService.mContactsChanged) {
    		logger.logD(TAG, "contacts changed = " + ContactObservationService.mContactsChanged);
    		ContactObservationService.mContactsChanged = false;
    		Events.trigger(CONTACT_CHANGE, null);
    	}
    }

    public void showUpgrade(String message) {
        // Uses the resource default as the title when the caller gives none.
        showUpgrade(message, getString(R.string.upgrade_default_title));
    }

    public void showUpgrade(String message, String title) {
        // Clears any open dialog first, because mDialog is about to be replaced.
        clearDialog();
        View view = getLayoutInflater().inflate(R.layout.dialog_account_limit, null, false);

        TextView body = (TextView) view.findViewById(R.id.body);
        View btnBuy = view.findViewById(R.id.buy_button);
        TextView txtBtnBuy = (TextView) view.findViewById(R.id.buy_button_text);
        View btnViewAllPlans = view.findViewById(R.id.view_all_plans_button);
        View btnDismiss = view.findViewById(R.id.dismiss_button);
        View btnChatWithSales = view.findViewById(R.id.chat_with_sales_button);

        body.setText(message);

        btnChatWithSales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavActivity.call(BaseLoggedInActivity.this, getString(R.string.sales_phone_number));
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Buy Next Plan" and "View all plans" both open the same UpgradeActivity.
                UpgradeActivity.start(BaseLoggedInActivity.this);
            }
        });
        txtBtnBuy.setText("Buy Next Plan");

        btnViewAllPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeActivity.start(BaseLoggedInActivity.this);
            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
            }
        });

        // The dialog is kept in mDialog, so the dismiss button and later clearDialog calls can
        // close it. styleDialog runs after show().
        mDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).
                setView(view).
                setTitle(title).
                show();
        styleDialog(mDialog);
    }
}
