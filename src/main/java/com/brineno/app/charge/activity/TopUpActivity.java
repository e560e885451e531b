/*
 * Runs the screen for buying a top-up charge. It reads per-operator amount lists from stored or
 * bundled JSON, then picks the starting operator from the saved phone prefix, the saved tarabord
 * operator or the WiMax extra. It wires the phone field, amount field, seek bar and check boxes so
 * that every edit rewrites the shared chargeParams map. applyOperator and applyOperatorAtCursor
 * reset the seek bar range, amount, amount-field state and background for a chosen operator. The
 * phone watcher calls the cursor variant as prefixes are typed. chargeParams is passed to
 * PaymentView.setup after all listeners are installed, and the listeners keep writing into that
 * same map object.
 */
package com.brineno.app.charge.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSeekBar;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.irancell_charge.app.R;

import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;
import app.dortaro.ErrorLogger;
import payment.PaymentView;

public class TopUpActivity extends PurchaseResultActivity implements View.OnClickListener {

    /**
     * Amount field. It is editable only when the current operator's JSON has an "amountRange" key,
     * and its text watcher reformats long input.
     */
    private EditText amountInput;
    private EditText phoneInput;
    private ImageView operatorImage;
    private ChrSpinner operatorSpinner;

    /**
     * Current operator code: "MCI", "MTN", "RTL", or whatever string the "tarabord_operator"
     * preference holds. It selects which amount array and index the seek bar and switches use.
     */
    private String operator;
    /**
     * Starts as the saved "phone" preference. applyOperatorAtCursor overwrites it with the field
     * text, and applyOperator falls back to it when the field is empty.
     */
    private String operatingPhone;
    private String activityName;
    private String email;
    /**
     * Written as "operator" by the amazing-charge listener, as operator plus "!" when that box is
     * checked. Each operator switch resets it to the plain code.
     */
    private String operatorLabel;
    /**
     * Holds "true" while the tarabord box is checked and an empty string otherwise; it is sent as
     * "isTarabord".
     */
    private String tarabordFlag;

    /**
     * Set on every key-down in the phone field (true only for delete) and cleared when text grows.
     * This lets prefix detection skip deletions.
     */
    private boolean backspacePressed;
    /**
     * False while tarabord is checked, which turns off prefix-based operator switching in the
     * phone watcher; it is sent as "shouldCheckValidation".
     */
    private boolean validationEnabled;
    /**
     * Each HasRange flag is true when that operator's JSON has an "amountRange" key. Only the
     * key's presence is checked, never its value.
     */
    private boolean rtlHasRange;
    private boolean mtnHasRange;
    private boolean mciHasRange;

    private TextView seekBarToolTip;
    private TextView amazingChargeText;

    /**
     * Drawable for chargeDetailsLayout. It is reset to 0 before each switch, so an operator
     * matching no case clears the background.
     */
    private int operatorBackgroundRes;
    private CheckBox tarabordCheckBox;
    private CheckBox amazingChargeCheckBox;

    private LinearLayout amazingChargeLayout;
    private LinearLayout chargeDetailsLayout;

    private ChrSeekBar amountSeekBar;

    /**
     * Incremented before each contacts pick, so every request uses a new code. onActivityResult
     * checks only resultCode, not this code.
     */
    private int contactRequestCode = 0;

    // Assumptions init
    private String[] mciAmounts = {""};
    /**
     * A single-element default keeps length - 1 at 0. If the JSON fails to load, the seek bar max
     * is 0 and index 0 stays valid.
     */
    private String[] mtnAmounts = {""};
    private String[] rtlAmounts = {""};

    private Bundle intentExtras;

    /**
     * Last seek bar position for each operator. It survives operator switches, so switching back
     * restores the earlier amount.
     */
    private int mciAmountIndex = 0;
    private int mtnAmountIndex = 0;
    private int rtlAmountIndex = 0;

    /**
     * Order values handed to PaymentView: operator, activityName, cellphone, price (without
     * separators), operatingCellphone, email, isTarabord and shouldCheckValidation.
     */
    private ContentValues chargeParams = new ContentValues();

    /**
     * Builds the screen in a fixed order: load the amount lists, find views, choose the starting
     * operator, attach listeners, apply the operator, then fill chargeParams and attach
     * PaymentView. applyOperator must run after the amount arrays and views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tarabordFlag = "";
        activityName = "";
        operatorLabel = "MCI";

        backspacePressed = false;
        mciHasRange = mtnHasRange = rtlHasRange = false;
        validationEnabled = true;

        setContentView(R.layout.activity_top_up);

        PurchaseResultActivity.setupActionBar();
        finishTopActivity();

        // When the stored disable flag is set, the exit dialog is shown with the stored message,
        // but the rest of the screen is still built.
        SharedPreferences disablePreferences = G.context.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (disablePreferences.getBoolean("disable", false)) {
            showExitDialog(disablePreferences.getString("error_message", ""));
        }

        // Assumptions
        SharedPreferences applicationPreferences = G.context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

        // Stored "data" wins. Only an empty string (the default when the key is absent) falls back
        // to the bundled asset.
        String applicationData = applicationPreferences.getString("data", "");
        String initializeDataNew = G.readAsset("assumptions/applicationInitializeDataNew.json");

        // Json
        try {
            JSONObject applicationJson = applicationData.equals("") ? new JSONObject(initializeDataNew) : new JSONObject(applicationData);
            // Any missing key or wrong type throws JSONException into the catch below. Operators
            // are read in the order MCI, MTN, RTL, so arrays filled before the failure keep their
            // new values and later ones keep the default.
            JSONObject operatorsChargeRangeJson = applicationJson.getJSONObject("operatorsChargeRange");
            JSONObject topUpJson = operatorsChargeRangeJson.getJSONObject("topUp");

            // MCI
            JSONObject mciJsonObject = topUpJson.getJSONObject("MCI");
            JSONArray mciAmountListJsonArray = mciJsonObject.getJSONArray("amountList");

            if (mciJsonObject.has("amountRange")) {
                mciHasRange = true;
            }

            // An empty "amountList" leaves the array at its single empty amount.
            if (mciAmountListJsonArray.length() > 0) {
                mciAmounts = ActivityHelper.toStringArray(mciAmountListJsonArray);
            }

            // MTN
            JSONObject mtnJsonObject = topUpJson.getJSONObject("MTN");
            JSONArray mtnAmountListJsonArray = mtnJsonObject.getJSONArray("amountList");

            if (mtnJsonObject.has("amountRange")) {
                mtnHasRange = true;
            }

            if (mtnAmountListJsonArray.length() > 0) {
                mtnAmounts = ActivityHelper.toStringArray(mtnAmountListJsonArray);
            }

            // Rightel
            JSONObject rtlJsonObject = topUpJson.getJSONObject("RTL");
            JSONArray rtlAmountListJsonArray = rtlJsonObject.getJSONArray("amountList");

            if (rtlJsonObject.has("amountRange")) {
                rtlHasRange = true;
            }

            if (rtlAmountListJsonArray.length() > 0) {
                rtlAmounts = ActivityHelper.toStringArray(rtlAmountListJsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();

            // The failure is logged and the screen continues with whatever amounts were loaded.
            ErrorLogger.logException("", "operators charge range exception: ", e, G.logEnabled);
        }

        // These action bar views are static members of the parent class, so this screen retitles
        // and re-targets the shared bar.
        PurchaseResultActivity.logoText.setText(G.resources.getString(R.string.charge_topup));
        PurchaseResultActivity.drawerIcon.setVisibility(View.GONE);
        PurchaseResultActivity.backIcon.setVisibility(View.VISIBLE);
        PurchaseResultActivity.actionbarLogoLayout.setOnClickListener(this);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        TextView tarabordTextView = (TextView) findViewById(R.id.txtTarabord);
        seekBarToolTip = (TextView) findViewById(R.id.SeekBarToolTip);
        amazingChargeText = (TextView) findViewById(R.id.txtAmazingCharge);

        amountSeekBar = (ChrSeekBar) findViewById(R.id.SeekBar);
        tarabordCheckBox = (CheckBox) findViewById(R.id.chkTarabord);
        amazingChargeCheckBox = (CheckBox) findViewById(R.id.AmazingCharge);
        phoneInput = (EditText) findViewById(R.id.editPhone);
        amountInput = (EditText) findViewById(R.id.editAmount);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        amazingChargeLayout = (LinearLayout) findViewById(R.id.layoutAmazingCharge);
        chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);

        ImageView informationImageView = (ImageView) findViewById(R.id.imgInformation);
        operatorImage = (ImageView) findViewById(R.id.imgOperator);
        operatorSpinner = (ChrSpinner) findViewById(R.id.chrOperatorSpinner);

        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        informationImageView.setOnClickListener(this);

        // Default view
        operatingPhone = G.preferences.getString("phone", "");
        email = G.preferences.getString("email", null);
        operator = "MCI";
        operatorImage.setImageResource(R.drawable.mci); // Default is MCI

        // Example: a saved phone "0935…" starts on MTN and "0921…" on RTL; any other prefix, or an
        // empty phone, stays MCI.
        if (operatingPhone.startsWith("093") || operatingPhone.startsWith("090") || operatingPhone.startsWith("094")) {
            operator = "MTN";
            operatorImage.setImageResource(R.drawable.mtn);
        }

        if (operatingPhone.startsWith("092")) {
            operator = "RTL";
            operatorImage.setImageResource(R.drawable.rtl);
        }

        intentExtras = getIntent().getExtras();

        boolean shouldSaving = false;

        if (intentExtras != null) {
            // Only the presence of a "shouldSaving" string matters; its value is not read.
            shouldSaving = intentExtras.getString("shouldSaving") != null;

            activityName = intentExtras.getString("activityName", "");

            // WiMax mode hides operator choice, tarabord and the amazing charge, sets a fixed
            // title and forces MTN.
            if (activityName.equals("WiMax")) {
                operatorSpinner.setVisibility(View.GONE);
                tarabordCheckBox.setVisibility(View.GONE);
                tarabordTextView.setVisibility(View.GONE);
                amazingChargeLayout.setVisibility(View.GONE);

                PurchaseResultActivity.logoText.setText("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633");

                operator = "MTN";
            }
        }

        if (shouldSaving) {
            ActivityHelper.handleIntent(G.context, this, getIntent());
        }

        // Operator spinner
        String tarabordOperator = G.preferences.getString("tarabord_operator", "");

        ArrayList<String> operatorSpinnerItems = new ArrayList<>();
        operatorSpinnerItems.add(getResources().getString(R.string.mci));
        operatorSpinnerItems.add(getResources().getString(R.string.mtn));
        operatorSpinnerItems.add(getResources().getString(R.string.rtl));

        ArrayList<String> operatorSpinnerValues = new ArrayList<>();
        operatorSpinnerValues.add("MCI");
        operatorSpinnerValues.add("MTN");
        operatorSpinnerValues.add("RTL");

        operatorSpinner.setChrData(operatorSpinnerItems);
        operatorSpinner.setChrValue(operatorSpinnerValues);

        // A saved tarabord operator checks the box and selects it in the spinner. It also replaces
        // the prefix-derived operator, except in WiMax mode, where MTN is kept.
        if (tarabordOperator != null && !tarabordOperator.equals("")) {
            // For WiMax view
            if (!activityName.equals("WiMax")) {
                operator = tarabordOperator;
            }

            tarabordCheckBox.setChecked(true);
            operatorSpinner.setSelection(operatorSpinnerValues.indexOf(tarabordOperator));
        }

        // Built after the data, values and selection are set, so the spinner shows the preselected
        // operator.
        operatorSpinner.buildView();

        operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String selectedItem, String selectedValue, int oldSelectedPosition, int newSelectedPosition) {
                applyOperator(selectedValue);
            }
        });

        // Makes the spinner visibility and flags match the box state set above, so the screen
        // opens consistent with a saved tarabord choice.
        if (tarabordCheckBox.isChecked()) {
            operatorSpinner.setVisibility(View.VISIBLE);

            validationEnabled = false;
            tarabordFlag = "true";
        } else {
            operatorSpinner.setVisibility(View.INVISIBLE);

            validationEnabled = true;
            tarabordFlag = "";
        }

        // No operator choice for WiMax
        if (activityName.equals("WiMax")) {
            operatorSpinner.setVisibility(View.GONE);
        }

        /*
            Tarabord check listener
            Clicking the label text toggles the check box as well
        */
        View.OnClickListener tarabordCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click whose view class is exactly ChrTextView comes from the label, so the box
                // is toggled by hand. A click on the box itself has already toggled it before this
                // runs.
                if (v.getClass() == ChrTextView.class) {
                    tarabordCheckBox.setChecked(!tarabordCheckBox.isChecked());
                }

                String selectedOperator;

                // Checked means the operator comes from the spinner. Unchecked means it is
                // re-derived from the phone prefix, so turning tarabord off snaps back to the
                // number's operator.
                if (tarabordCheckBox.isChecked()) {
                    operatorSpinner.setVisibility(View.VISIBLE);

                    validationEnabled = false;
                    tarabordFlag = "true";

                    selectedOperator = operatorSpinner.getSelectedItemValue();
                } else {
                    operatorSpinner.setVisibility(View.INVISIBLE);

                    validationEnabled = true;
                    tarabordFlag = "";

                    selectedOperator = detectOperatorByPrefix(phoneInput.getText().toString());
                }

                applyOperator(selectedOperator);

                // Written after applyOperator so these keys reflect the new box state.
                chargeParams.put("shouldCheckValidation", validationEnabled);
                chargeParams.put("isTarabord", tarabordFlag);
            }
        };

        tarabordCheckBox.setOnClickListener(tarabordCheckListener);
        tarabordTextView.setOnClickListener(tarabordCheckListener);

        /*
            Amazing charge check listener
            Clicking the label text toggles the check box as well
        */
        View.OnClickListener amazingCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getClass() == ChrTextView.class) {
                    amazingChargeCheckBox.setChecked(!amazingChargeCheckBox.isChecked());
                }

                // A checked box adds a "!" suffix, for example "MTN!".
                if (amazingChargeCheckBox.isChecked()) {
                    operatorLabel = operator + "!";
                } else {
                    operatorLabel = operator;
                }

                // Only the "operator" key changes here. The stored operator field keeps the plain
                // code for the seek bar switch.
                chargeParams.put("operator", operatorLabel);
            }
        };

        amazingChargeCheckBox.setOnClickListener(amazingCheckListener);
        amazingChargeText.setOnClickListener(amazingCheckListener);

        // Progress is used directly as an index into the current operator's array; for example,
        // progress 2 on MTN stores 2 and reads mtnAmounts[2].
        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String amount;

                switch (operator) {
                    case "RTL":
                        rtlAmountIndex = progress;
                        amount = rtlAmounts[rtlAmountIndex];
                        break;

                    case "MTN":
                        mtnAmountIndex = progress;
                        amount = mtnAmounts[mtnAmountIndex];
                        break;

                    case "MCI":
                        mciAmountIndex = progress;
                        amount = mciAmounts[mciAmountIndex];
                        break;

                    // An operator code other than the three known ones yields the literal text
                    // "null" as the amount.
                    default:
                        amount = "null";
                }

                // Moves the tooltip horizontally to the thumb's left edge so the label follows the
                // drag.
                int thumbLeft = amountSeekBar.getSeekBarThumb().getBounds().left;
                seekBarToolTip.setX(thumbLeft);

                seekBarToolTip.setText(G.formatPrice(amount));
                // Setting the amount text also fires the amount watcher, which writes "price"
                // again from the field.
                amountInput.setText(amount);
                chargeParams.put("price", G.stripSeparators(amount));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The cursor is captured before reformatting so it can be restored relative to the
                // edit.
                int currentPosition = amountInput.getSelectionStart();

                // Detached so the setText calls below don't re-enter this method; it is reattached
                // at the end.
                amountInput.removeTextChangedListener(this);

                String input = G.formatPrice(charSequence.toString());

                // Four-character text is handled case by case. A leading "," or "0" is dropped,
                // moving a cursor at 2–4 back one. Text that already holds a comma is reformatted
                // with the cursor moved back one. Otherwise it is reformatted with the cursor kept
                // at 1 or moved forward one. Text of three or fewer characters is left
                // unformatted.
                if (charSequence.toString().length() == 4) {
                    if (charSequence.toString().startsWith(",") || charSequence.toString().startsWith("0")) {
                        amountInput.setText(charSequence.toString().substring(1));
                        if (currentPosition == 2 || currentPosition == 3 || currentPosition == 4) {
                            amountInput.setSelection(currentPosition - 1);
                        } else {
                            amountInput.setSelection(currentPosition);
                        }
                    } else if (charSequence.toString().contains(",")) {
                        amountInput.setText(input);
                        amountInput.setSelection(currentPosition - 1);
                    } else if (currentPosition == 1) {
                        amountInput.setText(input);
                        amountInput.setSelection(currentPosition);
                    } else {
                        amountInput.setText(input);
                        amountInput.setSelection(currentPosition + 1);
                    }
                } else if (charSequence.toString().length() > 4) {
                    // For longer text the cursor is clamped to the new length, so setSelection
                    // never points past the end of the formatted text.
                    amountInput.setText(input);
                    amountInput.setSelection(Math.min(currentPosition, input.length()));
                }

                // Read back from the field after any reformatting, then stored without separators.
                chargeParams.put("price", G.stripSeparators(amountInput.getText().toString()));

                amountInput.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Runs before the phone watcher is attached, so filling the phone field here does not
        // trigger prefix detection. The amount watcher is already attached and handles the amount
        // text.
        applyOperator(operator);

        phoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    backspacePressed = keyCode == KeyEvent.KEYCODE_DEL;
                }

                // Returning false leaves the key event unconsumed, so the field still processes
                // it.
                return false;
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any growth in text clears the delete flag, so typing or pasting after a delete
                // re-enables detection.
                if (count > before) {
                    backspacePressed = false;
                }

                // Don't validate for wimax
                if (!backspacePressed && !activityName.equals("WiMax") && validationEnabled) {
                    // Detached because applyOperatorAtCursor rewrites the phone text, which would
                    // otherwise re-enter this watcher.
                    phoneInput.removeTextChangedListener(this);

                    // The prefix sets don't overlap, so at most one branch runs. For example,
                    // "0912…" switches to MCI; text shorter than three characters or with another
                    // prefix leaves the operator unchanged.
                    if (s.toString().startsWith("091") || s.toString().startsWith("099")) {
                        applyOperatorAtCursor("MCI", phoneInput.getSelectionStart());
                        operatorImage.setImageResource(R.drawable.mci);
                    }

                    if (s.toString().startsWith("093") || s.toString().startsWith("090") || s.toString().startsWith("094")) {
                        applyOperatorAtCursor("MTN", phoneInput.getSelectionStart());
                        operatorImage.setImageResource(R.drawable.mtn);
                    }

                    if (s.toString().startsWith("092")) {
                        applyOperatorAtCursor("RTL", phoneInput.getSelectionStart());
                        operatorImage.setImageResource(R.drawable.rtl);
                    }

                    phoneInput.addTextChangedListener(this);
                }

                // Updated on every change, including changes that skipped detection above.
                chargeParams.put("cellphone", phoneInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Select from contacts
        View cntLoadFromContacts = findViewById(R.id.loadFromContacts);

        cntLoadFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });

        // Initial order values, written after applyOperator so they hold the operator, phone and
        // amount it applied.
        chargeParams.put("operator", operator);
        chargeParams.put("activityName", activityName);
        chargeParams.put("cellphone", phoneInput.getText().toString());
        chargeParams.put("price", G.stripSeparators(amountInput.getText().toString()));
        chargeParams.put("operatingCellphone", operatingPhone);
        chargeParams.put("email", email);
        chargeParams.put("isTarabord", tarabordFlag);
        chargeParams.put("shouldCheckValidation", validationEnabled);

        // The payment view receives the shared chargeParams map. Its "topup" detail view is placed
        // inside the operator-colored details layout.
        PaymentView paymentView = new PaymentView(this);
        paymentView.setup(this, getString(R.string.buy_charge), "topup", chargeParams);

        mainLayout.addView(paymentView);

        chargeDetailsLayout.addView(paymentView.createView("topup"));
    }

    /**
     * Any RESULT_OK result, whatever its request code, hands the returned data and the phone field
     * to G.setPhoneFromContact. An exception there is logged and the screen stays open.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            try {
                G.setPhoneFromContact(this, data, phoneInput);
            } catch (Exception e) {
                e.printStackTrace();

                ErrorLogger.logException("", "get contact list exception top up activity: ", e, G.logEnabled);
            }
        }
    }

    /**
     * Switches the whole form to an operator. It unchecks the amazing charge, keeps the typed
     * phone or falls back to operatingPhone, then applies that operator's amount array and
     * remembered index to the seek bar, amount field, tooltip, background and image. It finally
     * writes cellphone, operator and price to chargeParams.
     */
    private void applyOperator(String operator) {
        amazingChargeCheckBox.setChecked(false);

        String newPhoneNumber;
        String currentPhoneNumber = phoneInput.getText().toString();
        String amount = "null";

        if (currentPhoneNumber.equals("")) {
            newPhoneNumber = operatingPhone;
        } else {
            newPhoneNumber = currentPhoneNumber;
        }

        int maxValue = 0;
        int selectedAmountIndex = 0;
        int amazingChargeLayoutVisibility = View.VISIBLE;

        this.operator = operator;
        operatorLabel = operator;
        operatorBackgroundRes = 0;

        String resourceOperator;

        // onCreate calls this before it stores "email", so a missing email preference is stored as
        // an empty string.
        if (email == null) {
            email = "";
        }

        switch (operator) {
            case "MTN":
                operatorBackgroundRes = R.drawable.button_mtn;

                // Each array holds at least one entry, a single empty amount when its "amountList"
                // was empty. With 5 amounts the max is 4.
                maxValue = mtnAmounts.length - 1;
                selectedAmountIndex = mtnAmountIndex;
                amazingChargeText.setText(R.string.irancell_amazing_charge);
                amount = mtnAmounts[mtnAmountIndex];

                // WiMax mode never offers the amazing-charge option.
                if (intentExtras != null && activityName.contains("WiMax")) {
                    amazingChargeLayoutVisibility = View.GONE;
                }

                amountInput.setEnabled(mtnHasRange);

                if (intentExtras != null && activityName.equals("WiMax")) {
                    // In WiMax mode, a number starting 093, 090, 091 or 092 is replaced by just
                    // "094". For example, "09121234567" becomes "094"; an empty field or a number
                    // already starting 094 is kept.
                    if (newPhoneNumber.startsWith("093") || newPhoneNumber.startsWith("090") || newPhoneNumber.startsWith("091") || newPhoneNumber.startsWith("092")) {
                        newPhoneNumber = "094";
                    }

                    operatorLabel = "WiMax";
                }

                break;

            case "RTL":
                operatorBackgroundRes = R.drawable.button_rtl;

                maxValue = rtlAmounts.length - 1;
                selectedAmountIndex = rtlAmountIndex;
                amazingChargeText.setText(R.string.rightel_amazing_charge);
                amount = rtlAmounts[selectedAmountIndex];
                amountInput.setEnabled(rtlHasRange);

                break;
            case "MCI":
                operatorBackgroundRes = R.drawable.button_mci;

                maxValue = mciAmounts.length - 1;
                selectedAmountIndex = mciAmountIndex;
                amount = mciAmounts[selectedAmountIndex];
                // MCI has no amazing-charge option, so its layout is always hidden.
                amazingChargeLayoutVisibility = View.GONE;
                amountInput.setEnabled(mciHasRange);
        }

        phoneInput.setText(newPhoneNumber);
        // The cursor goes to the end of the number.
        phoneInput.setSelection(newPhoneNumber.length());

        // The max is set before the progress so the stored index is not clamped to the previous
        // operator's max. If progress changes, the seek bar listener also fires and writes the
        // amount.
        amountSeekBar.setMax(maxValue);
        amountSeekBar.setProgress(selectedAmountIndex);

        amountInput.setText(amount);
        seekBarToolTip.setText(G.formatPrice(amount));
        amazingChargeLayout.setVisibility(amazingChargeLayoutVisibility);

        chargeDetailsLayout.setBackgroundResource(operatorBackgroundRes);

        resourceOperator = operator.toLowerCase();

        // The image is looked up by the lower-cased code as a drawable name, so "MTN" resolves to
        // the drawable named "mtn".
        int operatorResourceId = this.getResources().getIdentifier(resourceOperator, "drawable", getPackageName());
        operatorImage.setImageResource(operatorResourceId);

        chargeParams.put("cellphone", newPhoneNumber);
        chargeParams.put("operator", this.operator);
        chargeParams.put("price", G.stripSeparators(amount));
    }

    /**
     * Same operator switch as applyOperator, but for live typing. It takes the field text as
     * operatingPhone, restores the cursor to the given position instead of the end, skips the
     * WiMax number rewrite and leaves the image to the caller.
     */
    private void applyOperatorAtCursor(String operator, int currentPosition) {
        amazingChargeCheckBox.setChecked(false);

        String amount = "null";

        operatingPhone = phoneInput.getText().toString();

        int maxValue = 0;
        int selectedAmountIndex = 0;
        int amazingChargeLayoutVisibility = View.VISIBLE;

        this.operator = operator;
        operatorLabel = operator;
        operatorBackgroundRes = 0;

        switch (operator) {
            case "MTN":
                operatorBackgroundRes = R.drawable.button_mtn;

                maxValue = mtnAmounts.length - 1;
                selectedAmountIndex = mtnAmountIndex;

                amazingChargeText.setText(R.string.irancell_amazing_charge);

                amount = mtnAmounts[mtnAmountIndex];

                if (intentExtras != null && activityName.contains("WiMax")) {
                    amazingChargeLayoutVisibility = View.GONE;
                }

                amountInput.setEnabled(mtnHasRange);

                break;

            case "RTL":
                operatorBackgroundRes = R.drawable.button_rtl;

                maxValue = rtlAmounts.length - 1;
                selectedAmountIndex = rtlAmountIndex;

                amazingChargeText.setText(R.string.rightel_amazing_charge);

                amount = rtlAmounts[selectedAmountIndex];

                amountInput.setEnabled(rtlHasRange);

                break;
            case "MCI":
                operatorBackgroundRes = R.drawable.button_mci;

                maxValue = mciAmounts.length - 1;
                selectedAmountIndex = mciAmountIndex;

                amount = mciAmounts[selectedAmountIndex];

                amazingChargeLayoutVisibility = View.GONE;

                amountInput.setEnabled(mciHasRange);
        }

        phoneInput.setText(operatingPhone);
        // setText resets the cursor, so it is put back where the user was typing.
        phoneInput.setSelection(currentPosition);

        amountSeekBar.setMax(maxValue);
        amountSeekBar.setProgress(selectedAmountIndex);

        amountInput.setText(amount);
        seekBarToolTip.setText(G.formatPrice(amount));

        amazingChargeLayout.setVisibility(amazingChargeLayoutVisibility);

        chargeDetailsLayout.setBackgroundResource(operatorBackgroundRes);

        chargeParams.put("price", G.stripSeparators(amount));
        chargeParams.put("cellphone", operatingPhone);
        chargeParams.put("operator", this.operator);
    }

    /**
     * Fewer than three characters keeps the current operator. Otherwise 093, 090 and 094 give MTN,
     * 092 gives RTL and anything else gives MCI; for example, "0" keeps the current operator and
     * "123" gives MCI.
     */
    private String detectOperatorByPrefix(String phoneNumber) {
        if (phoneNumber.length() < 3) {
            return operator;
        }

        if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090") || phoneNumber.startsWith("094")) {
            return "MTN";
        } else if (phoneNumber.startsWith("092")) {
            return "RTL";
        } else {
            return "MCI";
        }
    }

    /**
     * Clears the shared pending top-up flag when the user leaves by back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        G.isTopUpPending = false;

        finish();
    }

    /**
     * Vibrates for 30 ms on each click routed here. The information icon opens the SIM dialog, and
     * the action bar logo clears the pending flag and closes the screen like back.
     */
    @Override
    public void onClick(View v) {
        Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        switch (v.getId()) {
            case R.id.imgInformation: {
                showSimDialog();
            }
            break;
            case R.id.actionbarLogo: {
                G.isTopUpPending = false;

                finish();
            }
            break;
        }
    }

    /**
     * Only the first grant result is checked. On grant, the contacts picker is opened with a fresh
     * request code. A failure to launch it shows an error toast and is reported silently through
     * ACRA.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.context, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();

            try {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

                contactRequestCode++;
                startActivityForResult(intent, contactRequestCode);

            } catch (Exception e) {
                e.printStackTrace();

                PurchaseResultActivity.showToast(getString(R.string.unknown_error));

                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else {
            Toast.makeText(G.context, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }
}
