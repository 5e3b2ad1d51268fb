/*
 * Collects card details for a chosen payment plan, checks them field by field, turns them into a
 * Stripe token and asks the server to switch the account to that plan. Each field's focus listener
 * rebuilds the shared Card from all five inputs with updateCard, runs that field's check to set
 * its error flag, and then lets showErrors render every flag as text colors plus one message. Two
 * text watchers reformat the card number and the expiry date as the user types. Submit reruns
 * every check. Only when all of them pass does it create a token, store the card on the server,
 * change the plan once that succeeds, and restart the app at InitialActivity.
 */
package com.tornetor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.Settings;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.Onboarding;
import com.tornetor.models.PaymentPlan;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.BaseCallback;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreditCardActivity extends BaseLoggedInActivity {

    public static final String TAG = "CreditCardActivity";
    /**
     * Bundle keys under which onSaveInstanceState stores the five error flags and the focused
     * field's view id; onRestoreInstanceState reads them back.
     */
    public static final String STATE_NUMBER_ERROR = "CreditCardActivity.StateNumberError";
    public static final String STATE_DATE_ERROR = "CreditCardActivity.StateDateError";
    public static final String STATE_CVC_ERROR = "CreditCardActivity.StateCvcError";
    public static final String STATE_ZIP_ERROR = "CreditCardActivity.StateZipError";
    public static final String STATE_NAME_ERROR = "CreditCardActivity.StateNameError";
    public static final String STATE_CURRENT_EDIT_TEXT = "CreditCardActivity.CurrentEditText";

    /**
     * Plan loaded from the newPlanId extra. It stays null when the extra is missing or no record
     * matches, and then bindData does nothing. Its id is what upgradeWithCard sends as the new
     * plan.
     */
    private PaymentPlan mNewPlan;

    private EditText mCardNumber;
    private EditText mExpDate;
    private EditText mCvc;
    private EditText mZip;
    private Button mSubmit;
    private View mTopBar;
    private TextView mPlanName;
    private TextView mTrialDescription;
    private TextView mPlanPrice;
    private ImageView mErrorImage;
    private TextView mErrorMessage;
    private EditText mNameOnCard;

    /**
     * Brand icons. With a known brand only mCard1 stays visible and shows that brand; otherwise
     * all four are shown. The card-number watcher reads mCard2's visibility to tell which of these
     * two states is current.
     */
    private ImageView mCard1;
    private ImageView mCard2;
    private ImageView mCard3;
    private ImageView mCard4;

    /**
     * Per-field error flags. The check methods set them, and they are cleared when a field gains
     * focus or is left empty; showErrors derives the colors and the message from them.
     */
    private boolean mCvcError = false;
    private boolean mDateError = false;
    private boolean mNumberError = false;
    private boolean mZipError = false;
    private boolean mNameError = false;

    /**
     * View id of the field that last gained focus or was left empty, 0 until then. It is restored
     * after recreation so that field's text can be set back to black.
     */
    private int mCurrentInputSelection = 0;
    /**
     * Rebuilt from the current inputs on every updateCard call. The check methods and onSubmit
     * validate this object rather than the text views, so updateCard must run before them.
     */
    private Card mCard;
    private Stripe mStripe;

    /**
     * Last chosen message. It is left unchanged when no flag is set, because the message view is
     * hidden then.
     */
    private String mErrorText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);

        Intent intent = getIntent();
        // Without "newPlanId", or when that plan is not found, the activity finishes, but onCreate
        // still runs to the end with mNewPlan null. bindData skips all binding while mNewPlan is null.
        if (intent.hasExtra("newPlanId")) {
            try {
                mNewPlan = PaymentPlan.getPlanById(this, intent.getExtras().getString("newPlanId"));
            } catch (NoSuchRecordError e) {
                logger.handleException(TAG, e);
                finish();
            }
        } else {
            finish();
        }

        try {
            // Stripe client built with the key from Settings. If the key is rejected, an error
            // dialog is shown and dismissing it finishes the activity.
            mStripe = new Stripe(Settings.STRIPE_KEY);
        } catch (AuthenticationException e) {
            logger.logW(TAG, e.toString());
            showError(getString(R.string.generic_error),
                    getString(R.string.connection_error_text),
                    userSettings
            );
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

        }

        // Refreshes the account on a separate named thread so onCreate does not wait for it;
        // nothing here waits for the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                account.refresh();
            }
        }, "CreditCardActivity.refresh").start();

        mNameOnCard = findViewById(R.id.name_on_card);
        mCardNumber = findViewById(R.id.card_number);
        mExpDate = findViewById(R.id.date);
        mCvc = findViewById(R.id.cvc);
        mZip = findViewById(R.id.zip);
        mSubmit = findViewById(R.id.submit);
        mTopBar = findViewById(R.id.top_bar);
        mPlanName = findViewById(R.id.plan_name);
        mTrialDescription = findViewById(R.id.trial_description);
        mPlanPrice = findViewById(R.id.price);
        mErrorImage = findViewById(R.id.error_image);
        mErrorMessage = findViewById(R.id.error_message);

        mCard1 = findViewById(R.id.card1);
        mCard2 = findViewById(R.id.card2);
        mCard3 = findViewById(R.id.card3);
        mCard4 = findViewById(R.id.card4);


        // Tapping the top bar leaves the screen without submitting anything.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        /**
         * Each field is validated when it loses focus; while it is being edited its error is cleared.
         */
        mCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus, or losing it while empty, clears this field's error. showErrors
                // runs first and paints the field green, and the explicit black then overrides
                // that for the field being edited.
                if (hasFocus || mCardNumber.getText().toString().equals("")) {
                    mCurrentInputSelection = v.getId();
                    mNumberError = false;
                    showErrors();
                    mCardNumber.setTextColor(getResources().getColor(R.color.black));
                } else {
                    // Leaving a non-empty field rebuilds mCard from all inputs before validating,
                    // because numberCheck reads mCard and not the text view.
                    updateCard();
                    numberCheck();
                    showErrors();
                }
            }
        });

        mCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String source = s.toString();

                //Strip any spaces
                source = source.replaceAll("\\s+", "");

                //Reinsert at every 4-char location
                StringBuilder ccNumber = new StringBuilder(source);
                // Each space already inserted shifts later positions by one, hence the +i. For 16
                // digits the inserts land at 4, 9, 14 and 19. The last one appends a trailing
                // space that trim removes, giving "4242 4242 4242 4242"; 8 digits give "4242
                // 4242".
                for (int i = 0; i < source.length() / 4; i++) {
                    ccNumber.insert(4 * (i + 1) + i, ' ');
                }

                String regex = ccNumber.toString().trim();

                // The text is rewritten only when it differs, because setText fires this watcher
                // again and on that pass the text already matches, which ends the recursion. A
                // caret at the old end moves to the new end; anywhere else it keeps its old index.
                if (!regex.equals(s.toString())) {
                    int index = mCardNumber.getSelectionStart();
                    mCardNumber.setText(regex);
                    mCardNumber.setSelection(index == s.length() ? regex.length() : index);
                }

                // The brand comes from the Card's type detection on the digits typed so far. An
                // unrecognised type resets the icons only when mCard2 is hidden, that is while a
                // single brand is shown, so the full row is not redrawn on every keystroke.
                updateCard();
                String type = mCard.getType();
                if (type == null || !(type.equals("Visa") || type.equals("American Express") || type.equals("MasterCard") || type.equals("Discover"))) {
                    if (mCard2.getVisibility() == View.INVISIBLE) {
                        setCardType("Unknown");
                    }
                } else {
                    setCardType(type);
                }
            }
        });

        View.OnFocusChangeListener dateListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus rule as the card number field: clear and paint black on focus or when
                // empty, otherwise validate.
                if (hasFocus || mExpDate.getText().toString().equals("")) {
                    mCurrentInputSelection = v.getId();
                    mDateError = false;
                    showErrors();
                    mExpDate.setTextColor(getResources().getColor(R.color.black));
                } else {
                    updateCard();
                    dateCheck();
                    showErrors();
                }
            }
        };

        mExpDate.setOnFocusChangeListener(dateListener);

        mExpDate.addTextChangedListener(new TextWatcher() {
            // Text as it stood after the last change this watcher handled. It tells typing forward
            // apart from deleting the slash, and it is put back when a non-digit makes the month
            // unparsable.
            String lastInput = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.US);
                Calendar expiry = Calendar.getInstance();

                // If valid date, just let it be
                try {
                    // An entry that parses as MM/yy is left as typed; only partial or unparsable
                    // text reaches the formatting rules below.
                    expiry.setTime(format.parse(input));
                } catch (ParseException e) {
                    try {
                        // If user completes month - auto append a "/"
                        if (s.length() == 2 && !lastInput.endsWith("/")) {
                            int month = Integer.parseInt(input);
                            if (month <= 12) {
                                mExpDate.setText(mExpDate.getText()
                                        .toString() + "/");
                                mExpDate.setSelection(mExpDate.getText()
                                        .toString().length());
                            }
                        }
                        // If user is deleting /, also delete number
                        else if (s.length() == 2 && lastInput.endsWith("/")) {
                            // Example: deleting the slash from "02/" leaves "02" with lastInput
                            // ending in "/", so the text becomes "0" and the second digit goes
                            // too. A month over 12 here clears the field and shows a toast.
                            int month = Integer.parseInt(input);
                            if (month <= 12) {
                                mExpDate.setText(mExpDate.getText().toString()
                                        .substring(0, 1));
                                mExpDate.setSelection(mExpDate.getText()
                                        .toString().length());
                            } else {
                                mExpDate.setText("");
                                mExpDate.setSelection(mExpDate.getText()
                                        .toString().length());
                                Toast.makeText(getApplicationContext(),
                                        "Enter a valid month", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Single digit month, auto prepend a 0
                        else if (s.length() == 1) {
                            // Digits 2 to 9 can only start a single-digit month, so "5" becomes
                            // "05/". A 0 or 1 waits for a second digit.
                            int month = Integer.parseInt(input);
                            if (month > 1) {
                                mExpDate.setText("0" + mExpDate.getText().toString() + "/");
                                mExpDate.setSelection(mExpDate.getText().toString().length());
                            }
                        }

                        // setText above re-enters this watcher before this line runs. Both the
                        // nested pass and this one record the same final text, for example "05/".
                        lastInput = mExpDate.getText().toString();

                    } catch (NumberFormatException nfe) {
                        // A non-digit in a short entry makes parseInt throw, and the previously
                        // accepted text is restored.
                        mExpDate.setText(lastInput);
                    }
                }
            }
        });

        mCvc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || mCvc.getText().toString().equals("")) {
                    mCurrentInputSelection = v.getId();
                    mCvcError = false;
                    showErrors();
                    mCvc.setTextColor(getResources().getColor(R.color.black));
                } else {
                    updateCard();
                    cvcCheck();
                    showErrors();
                }
            }
        });

        mZip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || mZip.getText().toString().equals("")) {
                    mCurrentInputSelection = v.getId();
                    mZipError = false;
                    showErrors();
                    mZip.setTextColor(getResources().getColor(R.color.black));
                } else {
                    updateCard();
                    zipCheck();
                    showErrors();
                }
            }
        });

        mNameOnCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || mNameOnCard.getText().toString().equals("")) {
                    mCurrentInputSelection = v.getId();
                    mNameError = false;
                    showErrors();
                    mNameOnCard.setTextColor(getResources().getColor(R.color.black));
                } else {
                    updateCard();
                    nameCheck();
                    showErrors();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindData();
    }

    /**
     * Runs on every resume, so the plan labels are rebuilt each time the screen returns. While
     * onboarding is still shown, the plan is labelled as a trial, the button text changes and the
     * trial description appears.
     */
    private void bindData() {
        if (mNewPlan != null) {
            boolean trialPlan = Onboarding.getInstance(this).showOnboarding();
            String name = String.format(getString(R.string.credit_card_plan_name), mNewPlan.getName());
            if (trialPlan) {
                name = name + " " + getString(R.string.credit_card_trial_title);
                mSubmit.setText(getString(R.string.credit_card_trial_start));
                mTrialDescription.setVisibility(View.VISIBLE);
            }

            mPlanName.setText(name);
            // Cost is divided by 100 for display. For a cost of 1200, type 2 passes 12.0 to the
            // monthly format; other types pass 1.0 (cost/1200) and 12.0 (cost/100) to the yearly
            // format, which is rendered as HTML.
            if (mNewPlan.getPlanType() == 2) {
                mPlanPrice.setText(String.format(getString(R.string.credit_card_price_monthly), mNewPlan.getCost() / 100f));
            } else {
                mPlanPrice.setText(Html.fromHtml(String.format(getString(R.string.credit_card_price_yearly), mNewPlan.getCost() / 1200f,
                        mNewPlan.getCost() / 100f)));
            }
            // Submitting needs an account to update, so the button stays disabled while there is
            // none.
            mSubmit.setEnabled(account != null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save control states to bundle
        outState.putBoolean(STATE_NUMBER_ERROR, mNumberError);
        outState.putBoolean(STATE_DATE_ERROR, mDateError);
        outState.putBoolean(STATE_CVC_ERROR, mCvcError);
        outState.putBoolean(STATE_ZIP_ERROR, mZipError);
        outState.putBoolean(STATE_NAME_ERROR, mNameError);
        outState.putInt(STATE_CURRENT_EDIT_TEXT, mCurrentInputSelection);
        // super saves the view hierarchy state, including the field texts; only the error flags
        // and the focus id are added here.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        //Restore control states from bundle
        mNumberError = outState.getBoolean(STATE_NUMBER_ERROR);
        mDateError = outState.getBoolean(STATE_DATE_ERROR);
        mCvcError = outState.getBoolean(STATE_CVC_ERROR);
        mZipError = outState.getBoolean(STATE_ZIP_ERROR);
        mNameError = outState.getBoolean(STATE_NAME_ERROR);
        mCurrentInputSelection = outState.getInt(STATE_CURRENT_EDIT_TEXT);

        // Repaints from the restored flags. showErrors colors every field green or red, so the
        // edited field is set back to black afterwards.
        showErrors();

        // Reset the text color of the field being edited
        if (mCurrentInputSelection != 0) {
            ((EditText) findViewById(mCurrentInputSelection)).setTextColor(getResources().getColor(R.color.black));
        }
    }

    /* Card Error Handling */
    private void updateCard() {


        // The spaces added by the number formatter are removed so the Card gets digits only.
        String cardNumber = mCardNumber.getText().toString()
                .replaceAll("\\s+", "");
        String cvc = mCvc.getText().toString();

        // Month and year stay 0 unless both parts parse, because month is assigned only after the
        // year parses. So "12" or "12/" yields 0 and 0 and fails the expiry check, while "08/27"
        // gives 8 and 27.
        int month = 0;
        int year = 0;
        try {
            String[] dateString = mExpDate.getText().toString().split("/");
            int parsedMonth = Integer.parseInt(dateString[0]);
            year = Integer.parseInt(dateString[1]);
            month = parsedMonth;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            logger.logW(TAG, e.toString());
        }
        // Zip and name are set on the Card too, although zipCheck and nameCheck read the text
        // fields directly.
        mCard = new Card(cardNumber, month, year, cvc);
        mCard.setAddressZip(mZip.getText().toString());
        mCard.setName(mNameOnCard.getText().toString());
    }

    /**
     * dateCheck, numberCheck and cvcCheck call the Card's validators and only set flags. Callers
     * run updateCard before them and showErrors after.
     */
    private void dateCheck() {
        if (!mCard.validateExpiryDate()) {
            mDateError = true;
        } else {
            mDateError = false;
        }
    }

    private void numberCheck() {
        if (!mCard.validateNumber()) {
            mNumberError = true;
        } else {
            mNumberError = false;
        }
    }

    private void cvcCheck() {
        if (!mCard.validateCVC()) {
            mCvcError = true;
        } else {
            mCvcError = false;
        }
    }

    /**
     * Accepts exactly five characters of any kind. It also returns the result so onSubmit can use
     * it in its condition.
     */
    private boolean zipCheck() {
        if (mZip.getText().toString().length() != 5) {
            mZipError = true;
            return false;
        }
        mZipError = false;
        return true;
    }

    /**
     * Any non-empty name passes, including one made only of spaces.
     */
    private boolean nameCheck() {
        if (mNameOnCard.getText().toString().length() < 1) {
            mNameError = true;
            return false;
        }
        mNameError = false;
        return true;
    }

    /**
     * Show all errors if we have any.
     */
    private void showErrors() {
        // Every flagged field turns red, but the message shows just one error, in this order:
        // name, zip, CVC, date, number. With both zip and number wrong, only the zip message
        // appears.
        if (mCvcError || mDateError || mNumberError || mZipError || mNameError) {
            mErrorImage.setVisibility(View.VISIBLE);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else {
            mErrorImage.setVisibility(View.INVISIBLE);
            mErrorMessage.setVisibility(View.INVISIBLE);
        }

        mNameOnCard.setTextColor(getResources().getColor(mNameError ? R.color.red : R.color.tornetor_green));
        mZip.setTextColor(getResources().getColor(mZipError ? R.color.red : R.color.tornetor_green));
        mCvc.setTextColor(getResources().getColor(mCvcError ? R.color.red : R.color.tornetor_green));
        mExpDate.setTextColor(getResources().getColor(mDateError ? R.color.red : R.color.tornetor_green));
        mCardNumber.setTextColor(getResources().getColor(mNumberError ? R.color.red : R.color.tornetor_green));

        if (mNameError) {
            mErrorText = getString(R.string.credit_card_error_name);
        } else if (mZipError) {
            mErrorText = getString(R.string.credit_card_error_zip);
        } else if (mCvcError) {
            mErrorText = getString(R.string.credit_card_error_cvv);
        } else if (mDateError) {
            mErrorText = getString(R.string.credit_card_error_date);
        } else if (mNumberError) {
            mErrorText = getString(R.string.credit_card_error_number);
        }

        mErrorMessage.setText(mErrorText);
    }

    /**
     * Hides the three extra icons, then maps the brand name to an index and shows that brand's
     * image in mCard1. Any other name brings back all four icons, with mCard1 set to the Discover
     * image.
     */
    private void setCardType(String type) {
        mCard2.setVisibility(View.INVISIBLE);
        mCard3.setVisibility(View.INVISIBLE);
        mCard4.setVisibility(View.INVISIBLE);

        int cType;
        switch (type) {
            case "American Express":
                cType = 0;
                break;
            case "Visa":
                cType = 1;
                break;
            case "MasterCard":
                cType = 2;
                break;
            case "Discover":
                cType = 3;
                break;
            default:
                cType = -1;
        }
        switch (cType) {
            case 3:
                mCard1.setImageResource(R.drawable.ic_credit_card_discover);
                break;
            case 2:
                mCard1.setImageResource(R.drawable.ic_credit_card_mastercard);
                break;
            case 1:
                mCard1.setImageResource(R.drawable.ic_credit_card_visa);
                break;
            case 0:
                mCard1.setImageResource(R.drawable.ic_credit_card_amex);
                break;
            default:
                mCard2.setVisibility(View.VISIBLE);
                mCard3.setVisibility(View.VISIBLE);
                mCard4.setVisibility(View.VISIBLE);
                mCard1.setImageResource(R.drawable.ic_credit_card_discover);
                break;
        }
    }

    /**
     * The || short-circuits, so zipCheck and nameCheck may not run in the condition. On failure
     * every check reruns so all flags match the current input before showErrors. Example: a bad
     * number with an empty zip marks both fields red.
     */
    private void onSubmit() {
        updateCard();
        if (!mCard.validateCard() || !zipCheck() || !nameCheck()) {
            numberCheck();
            dateCheck();
            cvcCheck();
            zipCheck();
            nameCheck();
            showErrors();
            return;
        }

        showLoading(getString(R.string.credit_card_loading));
        // Tokenising runs asynchronously. On success, the token id rather than the card data is
        // what upgradeWithCard sends to the server; a failure shows the error's localized message.
        mStripe.createToken(
                mCard,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        upgradeWithCard(token.getId());
                    }

                    public void onError(Exception error) {
                        showError(getString(R.string.generic_error),
                                error.getLocalizedMessage(),
                                userSettings
                        );
                    }
                });
    }

    /**
     * Two server calls run in order: the card is stored first, and the plan change is requested
     * only after that succeeds. A 402 status (HTTP Payment Required) is reported as a declined
     * card; any other failure shows the reason taken from the error. Failures of the plan call are
     * left to BaseCallback.
     */
    public void upgradeWithCard(String token) {
        account.updateCreditCard(token, new retrofit.Callback<JsonObject>() {
            @Override
            public void success(JsonObject t, Response response) {
                account.updatePlan(mNewPlan.getId(), new BaseCallback(CreditCardActivity.this, userSettings) {
                    @Override
                    public void success(JsonObject t, Response response) {
                        onSuccess();
                    }

                });
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 402) {
                    onFailure(getString(R.string.credit_card_failed_declined));
                } else {
                    ApiResponse apiResponse = new ApiResponse(error);
                    onFailure(apiResponse.getReason());
                }
            }
        });
    }

    /**
     * Refreshes enterprise data on a background thread. On the UI thread it clears the dialog,
     * shows a toast and restarts at InitialActivity; NEW_TASK with CLEAR_TASK drops this activity
     * and the rest of its task.
     */
    private void onSuccess() {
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
                Toast.makeText(CreditCardActivity.this, getString(R.string.credit_card_toast_success), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(CreditCardActivity.this, InitialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts the error dialog to the UI thread, whatever thread the callback arrives on.
     */
    private void onFailure(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.credit_card_failed_title), error, userSettings);
            }
        });
    }
}
