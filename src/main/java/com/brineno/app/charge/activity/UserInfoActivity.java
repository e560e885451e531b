/*
 * Collects the user's email and cellphone number plus an optional tarabord operator choice, and
 * saves them to G.preferences when the save row is tapped. onCreate reads isFirstLaunch from
 * G.hasCompletedSetup and fills the form from earlier saved values. The save branch of onClick
 * checks the form with validateInputs and commits the values, then writes an operator guess and an
 * is_rightel flag to the separate select_operator preferences. On the first run the email field is
 * hidden and storage permission may be requested through a dialog, and leaving by back or logo
 * ends the whole process; later runs act as a settings screen and only finish.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.irancell_charge.app.R;

import java.util.ArrayList;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import helper.ActivityHelper;
import app.charge.result.PurchaseResultActivity;

public class UserInfoActivity extends PurchaseResultActivity implements OnClickListener {
    private EditText emailInput;
    private EditText phoneInput;
    private CheckBox tarabordCheckBox;
    /**
     * Operator value (MCI, MTN, RTL or empty) to store under tarabord_operator. It starts as the
     * saved value, changes on spinner picks, and is reset by the tarabord click listener, which
     * sets it to an empty string when the box is unticked.
     */
    private String selectedOperator;
    /**
     * infoEditor writes to G.preferences and is created anew on each save tap; operatorEditor is
     * opened once in onCreate on the select_operator file and reused by every save.
     */
    private SharedPreferences.Editor infoEditor;
    private SharedPreferences.Editor operatorEditor;
    private ChrSpinner operatorSpinner;
    /**
     * True while setup has not completed. It decides whether leaving exits the process, whether
     * the dashboard opens after saving, and which fields and title onCreate shows.
     */
    private boolean isFirstLaunch = false;

    /**
     * Returns false after a toast for the first field that fails. Email is optional: text made
     * only of spaces counts as empty, while any other text must match the platform email pattern.
     * The phone must match the whole regex as 11 digits; for example 09121234567 passes (0, 9,
     * then 1 from [012349], then eight digits), while 09512345678 fails because 5 is not in that
     * set.
     */
    private boolean validateInputs() {
        String email = this.emailInput.getText().toString();
        String trimmedEmail = email.replaceAll(" +", "");
        if (trimmedEmail.length() == 0) {
            // Clearing the field means the save branch reads an empty string here rather than the
            // spaces.
            this.emailInput.setText("");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(G.context, getResources().getString(R.string.check_email_address), Toast.LENGTH_LONG).show();
            return false;
        }
        String phone = this.phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone) || !phone.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            Toast.makeText(G.context, getResources().getString(R.string.incorrect_cellphone), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Builds a notice dialog set as non-cancellable, with an inflated understand button. That
     * button closes the dialog and only then starts the system permission request, so the request
     * always follows the explanation.
     */
    private void showPermissionDialog() {
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, getApplicationContext()).setType("simpleDialog").setTitle(getString(R.string.attention));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("", getString(R.string.permission_text));
        LinearLayout layUnderstand = (LinearLayout) G.inflater.inflate(R.layout.view_understand, null);
        Button btnUnderstandView = (Button) layUnderstand.findViewById(R.id.btnUnderstand);
        dialogBuilder.setCustomView(layUnderstand);
        // The listener is attached after show, but both run inside this call on the UI thread, so
        // no click can be handled in between.
        final Dialog permissionDialog = dialogBuilder.show();
        btnUnderstandView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                requestStoragePermission();
            }
        });
    }

    private void requestStoragePermission() {
        // Request code 100 comes back to onRequestPermissionsResult, which reacts to the first
        // grant result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On the first run System.exit(0) ends the process at once, so the two lines after it run
        // only on later runs, where G.isActive is cleared before the screen finishes.
        if (this.isFirstLaunch) {
            System.exit(0);
        }
        G.isActive = false;
        finish();
    }

    /**
     * Every click vibrates for 30 ms first. The id checks below are separate ifs, but each id
     * belongs to one view, so a click runs one branch.
     */
    @Override
    public void onClick(View v) {
        ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        int id = v.getId();
        if (id == R.id.actionbarLogo) {
            // The action bar logo acts like back: the first run exits the process, later runs
            // clear G.isActive and finish.
            if (this.isFirstLaunch) {
                System.exit(0);
            }
            G.isActive = false;
            finish();
        }
        if (id == R.id.imgInformation) {
            showSimDialog();
        }
        if (id == R.id.layoutSave) {
            if (validateInputs()) {
                this.infoEditor = G.preferences.edit();
                this.infoEditor.putString("email", this.emailInput.getText().toString());
                this.infoEditor.putString("phone", this.phoneInput.getText().toString());
                String operatorVal = "";
                // The operator is stored only while the box is ticked. Otherwise an empty string
                // is stored, which onCreate reads back as unticked.
                if (this.tarabordCheckBox.isChecked()) {
                    operatorVal = this.selectedOperator;
                }
                ErrorLogger.log("", "val val: " + operatorVal, G.logEnabled);
                this.infoEditor.putString("tarabord_operator", operatorVal);
                // commit is synchronous and returns whether the write succeeded. So the saved
                // flag, toast, dashboard start and finish happen only after a successful write; on
                // false the screen stays open with no message.
                if (this.infoEditor.commit()) {
                    G.setInfoSaved(true);
                    Toast.makeText(G.context, getResources().getString(R.string.information_saved), Toast.LENGTH_LONG).show();
                    G.isActive = false;
                    if (this.isFirstLaunch) {
                        // On the first run the dashboard opens next; later runs only finish this
                        // screen.
                        startActivity(new Intent(this, DashboardActivity.class));
                    }
                    finish();
                }
            }
            if (this.isFirstLaunch) {
                // The SIM operator name is checked for MCI, MTN and RTL in that order, and only
                // when none appears does the typed number's prefix decide.
                String carrierName = ((TelephonyManager) G.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
                if (carrierName != null) {
                    // Guess the operator from the SIM name, falling back to the number prefix
                    String operator = "همراه اول";
                    if (!carrierName.contains("MCI")) {
                        if (carrierName.contains("MTN")) {
                            operator = "ایرانسل";
                        } else if (carrierName.contains("RTL")) {
                            operator = "رایتل";
                        } else {
                            // Example: a SIM name containing none of the three and a typed
                            // 09351234567 starts with 093, so the label also used for MTN names is
                            // stored. Prefix 092 gives the RTL label, and any other prefix keeps
                            // the default label that MCI names get.
                            String typedPhone = this.phoneInput.getText().toString();
                            if (typedPhone.startsWith("092")) {
                                operator = "رایتل";
                            } else if (typedPhone.startsWith("093") || typedPhone.startsWith("094") || typedPhone.startsWith("090")) {
                                operator = "ایرانسل";
                            }
                        }
                    }
                    this.operatorEditor.putString("operator", operator);
                    // Both branches write is_rightel as false.
                    this.operatorEditor.putBoolean("is_rightel", false);
                    // apply writes in the background, unlike the commit used for the contact
                    // details, so no result is checked here.
                    this.operatorEditor.apply();
                }
            } else {
                this.operatorEditor.putBoolean("is_rightel", false);
                this.operatorEditor.apply();
            }
        }
        if (id == R.id.txtRules) {
            ((Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
            // Rules open on top of this screen, which is not finished and so remains behind them.
            startActivity(new Intent(this, RulesActivity.class));
            G.isActive = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the view setup below, which reads it to pick the shown fields and
        // title.
        this.isFirstLaunch = !G.hasCompletedSetup();
        setContentView(R.layout.activity_user_info);
        finishTopActivity();
        ActivityHelper.handleIntent(G.context, this, getIntent());
        PurchaseResultActivity.setupActionBar();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // MODE_PRIVATE keeps the file private to the app.
        this.operatorEditor = getSharedPreferences("select_operator", MODE_PRIVATE).edit();
        this.emailInput = (EditText) findViewById(R.id.editEmail);
        this.phoneInput = (EditText) findViewById(R.id.editPhone);
        TextView txtTarabord = (TextView) findViewById(R.id.txtTarabord);
        TextView txtRules = (TextView) findViewById(R.id.txtRules);
        LinearLayout layoutSave = (LinearLayout) findViewById(R.id.layoutSave);
        LinearLayout layRules = (LinearLayout) findViewById(R.id.layRules);
        ImageView operatorInfoIcon = (ImageView) findViewById(R.id.imgInformation);
        this.tarabordCheckBox = (CheckBox) findViewById(R.id.chkTarabord);
        String savedEmail = G.preferences.getString("email", null);
        String savedPhone = G.preferences.getString("phone", null);
        String savedOperator = G.preferences.getString("tarabord_operator", "");
        this.selectedOperator = savedOperator;
        // Labels and values are parallel lists: the label at index i stands for the value at index
        // i. So MCI, MTN and RTL must stay in the same order as the three label strings.
        ArrayList<String> operatorLabels = new ArrayList();
        operatorLabels.add(getResources().getString(R.string.mci));
        operatorLabels.add(getResources().getString(R.string.mtn));
        operatorLabels.add(getResources().getString(R.string.rtl));
        ArrayList<String> operatorValues = new ArrayList();
        operatorValues.add("MCI");
        operatorValues.add("MTN");
        operatorValues.add("RTL");
        this.operatorSpinner = (ChrSpinner) findViewById(R.id.chrOperatorSpinner);
        this.operatorSpinner.setChrData(operatorLabels);
        this.operatorSpinner.setChrValue(operatorValues);
        // A non-empty saved operator means tarabord was on at the last save, so the box is ticked
        // and the spinner moves to that value's index; for example MTN gives index 1. A null or
        // empty value leaves both at their defaults.
        if (!(savedOperator == null || savedOperator.equals(""))) {
            this.tarabordCheckBox.setChecked(true);
            this.operatorSpinner.setSelection(operatorValues.indexOf(savedOperator));
        }
        this.operatorSpinner.buildView();
        this.operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String title, String value, int index, int total) {
                // Picks update selectedOperator even while the box is unticked; the save branch
                // stores an empty string in that case anyway.
                selectedOperator = value;
            }
        });
        // VISIBLE shows the spinner; INVISIBLE hides it but keeps its space.
        if (this.tarabordCheckBox.isChecked()) {
            this.operatorSpinner.setVisibility(View.VISIBLE);
        } else {
            this.operatorSpinner.setVisibility(View.INVISIBLE);
        }
        OnClickListener onTarabordClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the CheckBox has already toggled it, while a click delivered by a
                // ChrTextView has not, so only the latter flips it here. Both paths then sync
                // spinner visibility and selectedOperator.
                if (v.getClass() == ChrTextView.class) {
                    tarabordCheckBox.setChecked(!tarabordCheckBox.isChecked());
                }
                String tarabordSelected = "";
                if (tarabordCheckBox.isChecked()) {
                    operatorSpinner.setVisibility(View.VISIBLE);
                    // Ticking takes the spinner's current value at once, so saving without
                    // touching the spinner still stores the choice it shows.
                    tarabordSelected = operatorSpinner.getSelectedItemValue();
                } else {
                    operatorSpinner.setVisibility(View.INVISIBLE);
                }
                selectedOperator = tarabordSelected;
            }
        };
        this.tarabordCheckBox.setOnClickListener(onTarabordClickListener);
        txtTarabord.setOnClickListener(onTarabordClickListener);
        if (this.isFirstLaunch) {
            // GONE removes the email field from the layout on the first run; if it stays empty,
            // validateInputs accepts it.
            this.emailInput.setVisibility(View.GONE);
            // Storage access is asked for only below API 29 (Q), and only when not already
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && G.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            }
        } else {
            // Later runs act as a settings page: the action bar title changes and the rules row is
            // removed.
            PurchaseResultActivity.logoText.setText(G.resources.getString(R.string.settings));
            layRules.setVisibility(View.GONE);
        }
        PurchaseResultActivity.drawerIcon.setVisibility(View.GONE);
        PurchaseResultActivity.backIcon.setVisibility(View.VISIBLE);
        // The back icon replaces the drawer icon, and clicks on the action bar logo layout go to
        // this screen's onClick.
        PurchaseResultActivity.actionbarLogoLayout.setOnClickListener(this);
        operatorInfoIcon.setOnClickListener(this);
        // Saved values are filled only when both email and phone exist. The cursor then goes after
        // the last phone digit, for example position 11 for an 11-digit number.
        if (!(savedEmail == null || savedPhone == null)) {
            this.emailInput.setText(savedEmail);
            this.phoneInput.setText(savedPhone);
            this.phoneInput.setSelection(savedPhone.length());
        }
        layoutSave.setOnClickListener(this);
        txtRules.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted result makes G reload its data. Any other result, including an empty array, shows
        // the denied toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            G.markPermissionGranted(G.context);
            G.reloadData();
            return;
        }
        Toast.makeText(this, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
    }
}
