/*
 * Lists the locally stored payment plans and lets a logged-in user pick one. A cursor-backed
 * adapter reads the plans and draws each row. Tapping a row either opens the dialer with the sales
 * number or opens the plan detail screen, depending on the plan id. On each resume the screen
 * subscribes to settings and sync events, refreshes settings, asks for a plan fetch and rebinds,
 * and bindData may cover the screen with a dialog that closes it for suspended users or
 * non-admins. Listeners are removed in onPause and the adapter is destroyed in onDestroy.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.data.CursorEntry;
import com.tornetor.data.Entry;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.Onboarding;
import com.tornetor.models.PaymentPlan;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpgradeActivity extends BaseLoggedInActivity {

  public static final String TAG = UpgradeActivity.class.getSimpleName();

  private ListView mListView;
  private TextView mFreeTrial;
  private PaymentPlanAdapter mAdapter;

  public static void start(Context from) {
    from.startActivity(new Intent(from, UpgradeActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_upgrade);

    mListView = (ListView)findViewById(R.id.list_view);
    mFreeTrial = (TextView)findViewById(R.id.free_trial);
    // refresh loads from the cursor straight away, so any plans already stored appear before the
    // sync fetched in onResume completes.
    mAdapter = new PaymentPlanAdapter(mListView);
    mAdapter.refresh();

    mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The code treats the row id as the plan id and turns it back into a string for the
        // lookup; for example, row id 116 becomes "116".
        String planId = String.valueOf(id);

        try {
          PaymentPlan plan = PaymentPlan.getPlanById(UpgradeActivity.this, planId);

          // Ids "105" and "106" take the dialer path instead of the plan screen, matching the
          // call-sales price label their rows show.
          if (plan.getId().equals("105") || plan.getId().equals("106")) {
            String uri = "tel:" + getString(R.string.sales_phone_number);
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
          } else {
            ViewPlanActivity.start(UpgradeActivity.this, planId);
          }
        } catch (NoSuchRecordError e) {
          logger.handleException(TAG, e);
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Settings updates from either source rebind, which lets the suspended and admin checks in
    // bindData run again with fresh data.
    on("UserSettings.UPDATE", new Events.Receiver() {
      @Override
      public void onReceive(JSONObject data) {
        bindData();
      }
    });
    on("EnterpriseUserSettings.UPDATE", new Events.Receiver() {
      @Override
      public void onReceive(JSONObject data) {
        bindData();
      }
    });

    // Only the refresh side effect is needed here; onComplete ignores the result, and the UPDATE
    // listeners above handle the rebind.
    runLoader(new JsonLoader() {
      @Override
      public JSONObject run(Context from) {
        return userSettings.refresh();
      }

      @Override
      public void onComplete(Context context, JSONObject data) {
        return;
      }
    });
    // Unlike the user settings refresh, this call is made directly and is not wrapped in
    // runLoader.
    enterpriseUserSettings.refresh();

    // Registered before the fetch is triggered, so a completion that arrives soon afterwards is
    // not missed.
    on("SyncService.SYNC_PAYMENT_PLANS_COMPLETE", new Events.Receiver() {
      @Override
      public void onReceive(JSONObject data) {
        mAdapter.refresh();
      }
    });

    trigger("SyncService.FETCH_PAYMENT_PLANS", null);

    // Binds right away with the current state; later events repeat the same bind.
    bindData();
  }

  @Override
  protected void onPause() {
    off("UserSettings.UPDATE");
    off("EnterpriseUserSettings.UPDATE");
    off("SyncService.SYNC_PAYMENT_PLANS_COMPLETE");

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mAdapter.destroy();

    super.onDestroy();
  }

  public void bindData() {
    // Nothing is bound while userSettings is null.
    if (userSettings == null) return;

    // The free trial label is only ever shown here; it is never hidden again.
    if (Onboarding.getInstance(this).showOnboarding()) {
      mFreeTrial.setVisibility(View.VISIBLE);
    }

    if (userSettings.isSuspendedUser()) {
      // A rebind keeps the error already showing: replacing it would dismiss it, which finishes.
      if (mDialog != null && mDialog.isShowing()) return;
      showError(
        getString(R.string.upgrade_error_suspended_title),
        getString(R.string.upgrade_error_suspended_content),
        userSettings
      );

      // Any dismissal of the suspended error, including a back press, finishes the screen.
      mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          finish();
        }
      });

      return;
    }

    // A non-admin gets this dialog unless another dialog is already showing, which stops repeated
    // binds from stacking dialogs. OK and every other dismissal finish the screen, while Log out
    // calls logout.
    if (!userProfile.isAdmin() && (mDialog == null || !mDialog.isShowing())) {
      mDialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.upgrade_error_managed_title))
        .setMessage(getString(R.string.upgrade_error_managed_content))
        .setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            finish();
          }
        })
        .setNegativeButton(R.string.btn_logout, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            userSession.logout();
          }
        })
        .show();

      mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          finish();
        }
      });
    }
  }

  public class PaymentPlanAdapter extends com.tornetor.data.Adapter {
    public PaymentPlanAdapter(ListView listView) {
      super(listView);
    }

    /**
     * The search argument is ignored, so every call returns the same query through getAll.
     */
    @Override
    public Cursor getCursor(CharSequence search) {
      return PaymentPlan.getAll(mContext, 2);
    }

    @Override
    public ArrayList<Entry> getItems(Cursor cursor) {
      // Walks the cursor from first to past-last. An empty cursor gives an empty list. If a
      // SQLiteException is thrown partway through, the entries collected so far are returned.
      ArrayList<Entry> placeholder = new ArrayList<Entry>();

      try {
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
          placeholder.add(new PaymentPlanEntry(cursor));

          cursor.moveToNext();
        }

      } catch (SQLiteException e) {
      }

      return placeholder;
    }

    public class PaymentPlanEntry extends CursorEntry {
      public PaymentPlanEntry(Cursor cursor) {
        super(cursor);
      }

      public View newView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.activity_upgrade_row, parent, false);
        return view;
      }

      @Override
      public View getView(final Cursor cursor, View view, ViewGroup parent) {
        if (view == null) {
          view = newView(parent);
        }

        PaymentPlan plan = new PaymentPlan(cursor, application);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView description = (TextView) view.findViewById(R.id.description);
        View popular = view.findViewById(R.id.popular);

        name.setText(plan.getName());
        if (plan.getId().equals("105") || plan.getId().equals("106")) {
          price.setText(getString(R.string.upgrade_call_sales));
        } else {
          int cost = plan.getCost();
          // Cost is divided by 100 before formatting; for example 1999 is passed to the format
          // string as 19.99f.
          price.setText(
            String.format(getString(R.string.upgrade_price), cost / 100.0f));
        }

        description.setText(plan.getDescription());

        // Plan "116" gets the highlight colors and the popular badge. Every other plan resets
        // both, because a recycled view may still carry the highlight from an earlier row.
        if (plan.getId().equals("116")) {
          int brandColor = getResources().getColor(R.color.tornetor_green);
          price.setTextColor(brandColor);
          name.setTextColor(brandColor);
          view.setBackgroundColor(getResources().getColor(R.color.faint_green));
          popular.setVisibility(View.VISIBLE);
        } else {
          int greyColor = getResources().getColor(R.color.dark_gray);
          price.setTextColor(greyColor);
          name.setTextColor(greyColor);
          view.setBackgroundColor(getResources().getColor(R.color.white));
          popular.setVisibility(View.GONE);
        }

        return view;
      }
    }
  }
}
