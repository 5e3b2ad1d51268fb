/*
 * Shows one payment plan, with its name, monthly price and feature list, and lets the user buy it.
 * The plan id comes in as an Intent extra, and onCreate looks the plan up and builds the layout
 * only when the plan is found. Buying asks the account to update its plan and routes failures by
 * HTTP status: some go to the credit card screen, a 404 with a card on file tries a billing
 * migration, and the rest show an error. On success the enterprise is refreshed in the background
 * and the app restarts at its initial screen in a new task.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.PaymentPlan;
import com.tornetor.net.ApiResponse;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewPlanActivity extends BaseLoggedInActivity {

  public static final String TAG = ViewPlanActivity.class.getSimpleName();

  private TextView mTitle;
  private View mBuyMonthly;
  private TextView mMonthlyPrice;

  private FeaturesAdapter mAdapter;

  private ListView mListView;
  private View mFreeTrial;

  private String mPlanId;
  private PaymentPlan mMonthlyPlan;

  public static void start(Context from, String planId) {
    Intent intent = new Intent(from, ViewPlanActivity.class);
    // The "planId" key must match the extra that onCreate reads.
    intent.putExtra("planId", planId);
    from.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The refresh starts on a named worker thread before the plan lookup and is not waited on.
    new Thread(new Runnable() {
      @Override
      public void run() {
        enterprise.refresh();
        account.refresh();
      }
    }, TAG + ".refresh").start();

    Intent intent = getIntent();
    // On each failure path a toast is shown and onCreate returns before setContentView, so the
    // view fields stay unset.
    if (intent == null) {
      Toast.makeText(ViewPlanActivity.this, getString(R.string.view_plan_unknown), Toast.LENGTH_LONG).show();
      return;
    }

    mPlanId = intent.getStringExtra("planId");
    try {
      mMonthlyPlan = PaymentPlan.getPlanById(ViewPlanActivity.this, mPlanId);
    } catch (NoSuchRecordError e) {
      Toast.makeText(ViewPlanActivity.this, getString(R.string.view_plan_unknown), Toast.LENGTH_LONG).show();
      return;
    }

    if (mMonthlyPlan == null) {
      Toast.makeText(ViewPlanActivity.this, getString(R.string.view_plan_unknown), Toast.LENGTH_LONG).show();
      return;
    }

    setContentView(R.layout.activity_view_plan);
    mTitle = (TextView)findViewById(R.id.title);
    mBuyMonthly = findViewById(R.id.monthly_buy);
    mMonthlyPrice = (TextView)findViewById(R.id.monthly_price);
    // The feature list is read once from the plan; the adapter is never given new data later.
    mAdapter = new FeaturesAdapter(mMonthlyPlan.getFeatures(this));

    mListView = (ListView) findViewById(R.id.feature_list);
    View header = getLayoutInflater().inflate(R.layout.activity_view_plan_header, null);
    // The header is added before setAdapter, which older ListView versions require.
    mListView.addHeaderView(header);
    mListView.setAdapter(mAdapter);

    mFreeTrial = findViewById(R.id.free_trial);

		if (mMonthlyPlan == null) {
      mBuyMonthly.setVisibility(View.GONE);
		} else {
      mBuyMonthly.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onClickBuy(mMonthlyPlan);
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    bindData();
  }

  public void bindData() {
    mTitle.setText(mMonthlyPlan.getName());
    // Cost is divided by 100 for display; for example 999 is formatted as 9.99.
    mMonthlyPrice.setText(String.format(getString(R.string.view_plan_price_monthly), mMonthlyPlan.getCost() / 100.0f));
  }

  public void onClickBuy(final PaymentPlan plan) {
    // The loading dialog shown here is cleared by onSuccess or onFailure. The credit card path
    // leaves it up and finishes the screen instead.
    showLoading(getString(R.string.credit_card_loading));
    account.updatePlan(plan.getId(), new retrofit.Callback<JsonObject>() {
      @Override
      public void success(JsonObject jsonObject, Response response) {
        onSuccess();
      }

      @Override
      public void failure(RetrofitError error) {
        final ApiResponse apiResponse = new ApiResponse(error);
        int code = apiResponse.getCode();

        switch (code) {
          // A 400 response is routed by its body text: if the JSON mentions "credit card" or
          // "Account subscription is unpaid", the user is sent to card entry, and otherwise an
          // error is shown.
          case 400: {
            if (apiResponse.getJson().toString().contains("credit card") ||
              apiResponse.getJson().toString().contains("Account subscription is unpaid")) {
              upgradeWithNewCreditCard(plan);
            } else {
              onFailure(apiResponse);
            }
            break;
          }
          case 402: {
            upgradeWithNewCreditCard(plan);
            break;
          }
          // On a 404, a card already on file leads to the billing migration; without one, the user
          // is sent to collect a card.
          case 404: {
            if (enterprise.hasCreditCard()) {
              migrateToBillingV2(plan);
            } else {
              upgradeWithNewCreditCard(plan);
            }
            break;
          }
          default: {
            onFailure(apiResponse);
            break;
          }
        }

      }
    });
  }

  /**
   * Sends {"planId": id}. A JSONException is only logged, and the request is still sent with
   * whatever the object holds.
   */
  private void migrateToBillingV2(final PaymentPlan plan) {
    JSONObject json = new JSONObject();
    try {
      json.put("planId", plan.getId());
    } catch (JSONException e) {
      logger.logD(TAG, e.getMessage());
    }

    torneTorApiService.migrateToBillingV2(AndroidUtils.jsonToGson(json), new retrofit.Callback<JsonObject>() {
      @Override
      public void success(JsonObject jsonObject, Response response) {
        onSuccess();
      }

      @Override
      public void failure(RetrofitError error) {
        ApiResponse apiResponse = new ApiResponse(error);
        // A 400 failure whose reason mentions a credit card falls back to card entry; every other
        // failure shows the error.
        if (apiResponse.getCode() == 400 && apiResponse.getReason().contains("credit card")) {
          upgradeWithNewCreditCard(plan);
        } else {
          onFailure(apiResponse);
        }
      }
    });
  }

  /**
   * Passes the plan id as "newPlanId" and finishes this screen, so going back from card entry
   * skips it.
   */
  private void upgradeWithNewCreditCard(final PaymentPlan plan) {
    Intent intent = new Intent(this, CreditCardActivity.class);
    intent.putExtra("newPlanId", plan.getId());
    startActivity(intent);
    finish();
  }

  private void onFailure(final ApiResponse apiResponse) {
    // Posted to the UI thread because it is called from network callbacks and changes dialogs.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        clearDialog();

        showError(
          getString(R.string.credit_card_failed_title),
          apiResponse.getReason(),
          userSettings
        );
      }
    });
  }

  private void onSuccess() {
    // The enterprise refresh is not awaited before the restart below.
    new Thread(new Runnable() {
      @Override
      public void run() {
        enterprise.refresh();
      }
    }, "UpgradeSuccess.RefreshEnterprise").start();

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        clearDialog();

        Toast.makeText(ViewPlanActivity.this, getString(R.string.upgrade_success), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(ViewPlanActivity.this, InitialActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so the initial screen starts
        // fresh and back does not return to the plan screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });
  }

  /**
   * Fixed array adapter where each item's id is simply its position.
   */
  public class FeaturesAdapter extends BaseAdapter {
    private String[] features;

    public FeaturesAdapter(String[] features) {
      this.features = features;
    }

    @Override
    public int getCount() {
      return features.length;
    }

    public Object getItem(int item) {
      return features[item];
    }

    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.activity_plan_view_row, parent, false);
      }

      TextView featureView = (TextView) view.findViewById(R.id.feature_name);
      featureView.setText(features[position]);

      return view;
    }
  }
}
