/*
 * Shows an upgrade offer in a custom-layout alert dialog and stores it as the activity's mDialog.
 * The given message fills the body, and the title heads the dialog. The chat button calls clear()
 * and then dials the sales number, the buy button calls clear() and opens UpgradeActivity, and the
 * dismiss button only calls clear(). The view-all-plans button opens UpgradeActivity without
 * calling clear(). shouldShow is set true when showing and false when the dialog is cancelled.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.activities.UpgradeActivity;
import com.tornetor.models.user.UserSubscription;

public class UpgradeDialog extends BasePersistentDialog {

    String message;
    UserSubscription userSubscription;
    String title;
    BasePresenter presenter;

    public UpgradeDialog(String message, String title, UserSubscription userSubscription,
            BasePresenter presenter) {
        this.message = message;
        this.title = title;
        this.userSubscription = userSubscription;
        this.presenter = presenter;
    }

    @Override
    public void show() {
        shouldShow = true;

        // The layout is inflated with a null parent because the AlertDialog takes it as content
        // through setView.
        View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_account_limit, null, false);
        TextView body = (TextView) dialogView.findViewById(R.id.body);
        View buyButton = dialogView.findViewById(R.id.buy_button);
        TextView buyButtonText = (TextView) dialogView.findViewById(R.id.buy_button_text);
        View viewAllPlansButton = dialogView.findViewById(R.id.view_all_plans_button);
        View chatWithSalesButton = dialogView.findViewById(R.id.chat_with_sales_button);
        View dismissButton = dialogView.findViewById(R.id.dismiss_button);

        body.setText(message);

        chatWithSalesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
                // Clears first, then places a call to the sales number through the presenter's
                // NavActivity, not the dialog's activity.
                NavActivity.call(presenter.getNavActivity(), activity.getString(R.string
                        .sales_phone_number));
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
                UpgradeActivity.start(activity);
            }
        });
        // The button label is set in code, replacing whatever text the layout gives it.
        buyButtonText.setText(activity.getString(R.string.upgrade_buy_next));

        viewAllPlansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() is not called here, so the dialog's state is left as it was when
                // UpgradeActivity starts.
                UpgradeActivity.start(activity);
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        activity.mDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setView(dialogView)
                .setTitle(title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only sets shouldShow to false; it does not call clear().
                        shouldShow = false;
                    }
                })
                .show();
    }
}
