/*
 * Runs the screen for buying a mobile internet package. It picks the operator from the phone
 * number's prefix, or from an operator spinner when the tarabord box is checked, and then builds
 * the package choices from a product JSON. The JSON is read in onCreate. loadKinds takes the
 * operator's object under "twoStepCategorizedFormat". loadCategories opens the object keyed by
 * selectedLabel and shows up to twelve category views. loadPackages fills parallel lists and the
 * details of the first package, and the dialog lets the user pick another package. Each step
 * writes the phone, operator, package id, ussd code and price into requestParams, the same
 * ContentValues object handed to PaymentView.setup in onCreate.
 */
package com.brineno.app.charge.activity;

import adapter.InternetPackageItem;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrSpinner;
import com.brineno.app.charge.customview.ChrTextView;
import com.irancell_charge.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helper.ActivityHelper;
import app.charge.result.PurchaseResultActivity;
import adapter.PackageAdapter;
import payment.PaymentView;
import app.dortaro.ErrorLogger;

/**
 * Action bar fields (logoText, drawerIcon, backIcon, actionbarLogoLayout) and methods such as
 * setupActionBar, finishTopActivity and pickContact are inherited, since this class does not
 * declare them.
 */
public class InternetPackageActivity extends PurchaseResultActivity {
    /**
     * operator holds a lower-case code, "mci", "mtn" or "rtl", and chooses the JSON object,
     * drawable and colors. selectedLabel is the key looked up in selectedOperatorJson, built as
     * getKindLabel() + " " + kind. price, packageId and packageTypeChar are the values last copied
     * into requestParams.
     */
    private String phone, operator, tarabordOperator, defaultKind, duration, price, dayVolume, nightVolume, otherValue, packageTypeChar, packageId, selectedLabel;
    private EditText phoneEdit;
    private TextView priceView, otherView, durationView, dayVolumeView, nightVolumeView, noCategoryText;
    private LinearLayout otherLayout, categoryLayout, categoryTextLayout, choosePackageLayout, packageDetailsLayout, categoryRowOneLayout,
            categoryRowTwoLayout, categoryRowFourLayout, categoryRowThreeLayout, choosePackageTextLayout;
    private ImageView operatorImage;
    private ChrSpinner kindSpinner, operatorSpinner;
    private CheckBox tarabordCheck;
    /**
     * products is the "products" array of the loaded JSON. categoryNames holds the label keys of
     * the current operator's object.
     */
    private JSONArray products, categoryNames;
    private JSONObject categoryJson, selectedOperatorJson;
    /**
     * durations, prices, otherValues, ussdCodes, packageIds, dayVolumeTexts and nightVolumeTexts
     * are parallel lists: index i in each one, and in packageNames, describes the same package, in
     * the order loadPackages read them.
     */
    private ArrayList<String> kinds, categoryKeys, durations, prices, otherValues, ussdCodes, packageIds, dayVolumeTexts, nightVolumeTexts;
    private List<String> packageNames;
    private ArrayList<Integer> categoryIds;
    /**
     * Resource entry names such as "txtCategory2" for the category views shown in the last pass.
     * They are used to hide and recolor those views later.
     */
    private ArrayList<String> categoryViewIds;
    /**
     * highlightColor is the operator color used as background for category views that are not
     * selected. categoryIndex is the N of the next "txtCategoryN" view to fill.
     */
    private int highlightColor, selectedCategoryViewId, categoryIndex;


    /**
     * firstCategory is the category key to preselect when categories are rebuilt. selectedCategory
     * is the key whose packages were last loaded.
     */
    private String firstCategory = "", selectedCategory = "";


    /**
     * isFirstCategory stays true during a category pass until some view has been selected.
     * shouldCheckValidation is true while tarabord is unchecked, which turns on operator detection
     * from the number prefix.
     */
    private boolean isFirstCategory = true, shouldCheckValidation, hasCategory;

    /**
     * tarabordFlag is sent as "isTarabord": "true" when the box is checked, otherwise the empty
     * string.
     */
    private String tarabordFlag = "", selectedKind = "";
    private Dialog packageDialog;
    /**
     * Raised by one before each contact pick, so every pick request uses a new code.
     */
    private int contactRequestCode = 0;
    private ContentValues requestParams;
    private boolean deleteKeyPressed = false;

    {
        // Starts at 1 so the first category fills txtCategory1.
        categoryIndex = 1;
        requestParams = new ContentValues();
    }

    /**
     * Re-themes the screen for an operator and rebuilds kinds and categories. The spinner and
     * tarabord callers pass "chrOperatorSpinner", so detectedOperator is always used for them. The
     * text watcher passes another id, so when validation is off the stored tarabordOperator wins
     * over the detected value. The phone is read back from the field, not from newPhone.
     */
    private void applyOperator(String detectedOperator, String newPhone, int cursor, String senderId) {
        phone = phoneEdit.getText().toString();
        int colorId = 0;
        if (shouldCheckValidation || senderId.equals("chrOperatorSpinner"))
            operator = detectedOperator;
        else
            operator = tarabordOperator.toLowerCase();
        // Sets the highlight color and the details background color for the three known codes.
        switch (operator) {
            case "mci":
                highlightColor = getResources().getColor(R.color.dark_blue);
                colorId = R.color.charge_mci_default;
                break;
            case "mtn":
                highlightColor = getResources().getColor(R.color.orange);
                colorId = R.color.charge_mtn_default;
                break;
            case "rtl":
                highlightColor = getResources().getColor(R.color.dark_purple);
                colorId = R.color.charge_rtl_default;
                break;
        }
        // Writing the text back moves the cursor, so the caller's position is restored right
        // after. The text watcher detaches itself before calling here, so this setText does not
        // re-enter it.
        phoneEdit.setText(phone);
        phoneEdit.setSelection(cursor);
        packageDetailsLayout.setBackgroundColor(getResources().getColor(colorId));
        // The drawable is named after the operator code, for example "mtn".
        operatorImage.setImageResource(getResources().getIdentifier(operator, "drawable", getPackageName()));
        // The label must match a key in the operator's JSON object, or loadCategories will find no
        // category.
        selectedLabel = getKindLabel() + " " + defaultKind;
        // addCategoryView only ever makes views visible. So the index restarts at 1, the selected
        // view id is cleared as the kind spinner does, and every row and previously shown category
        // view is hidden before loadCategories rebuilds them.
        selectedCategoryViewId = 0;
        categoryIndex = 1;
        categoryRowOneLayout.setVisibility(View.GONE);
        categoryRowTwoLayout.setVisibility(View.GONE);
        categoryRowFourLayout.setVisibility(View.GONE);
        categoryRowThreeLayout.setVisibility(View.GONE);
        if (categoryViewIds != null) {
            if (categoryViewIds.size() > 0)
                for (int i = 0; i < categoryViewIds.size(); i++) {
                    findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
                }
        }
        // Reloads kinds for the new operator before the categories, because the label and kinds
        // depend on the operator.
        loadCategories();
        // Keeps the payment parameters in step with the new operator and tarabord state.
        requestParams.put("cellphone", phone);
        requestParams.put("operator", operator.toLowerCase());
        requestParams.put("shouldCheckValidation", shouldCheckValidation);
        requestParams.put("isTarabord", tarabordFlag);
    }

    /**
     * Fewer than three characters cannot show a prefix, so the spinner's current value is used.
     * Otherwise "093", "090" and "094" give "mtn", "092" gives "rtl", and every other prefix falls
     * back to "mci". For example, "0921" gives "rtl" and "0800" gives "mci".
     */
    private String detectOperator(String newPhone) {
        if (newPhone.length() < 3)
            return operatorSpinner.getSelectedItemValue();
        else if (newPhone.startsWith("093") || newPhone.startsWith("090") || newPhone.startsWith("094"))
            return "mtn";
        else if (newPhone.startsWith("092"))
            return "rtl";
        else
            return "mci";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any successful result is treated as a picked contact
        // whose number goes into the phone field. Any other result code is ignored.
        switch (resultCode) {
            case RESULT_OK:
                G.setPhoneFromContact(this, data, phoneEdit);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared active flag before the activity finishes.
        G.activityActive = false;
        finish();
    }

    /**
     * The order matters. Views are bound first, then the operator comes from the stored phone or
     * tarabord operator, then the product JSON and categories load, and only then are the
     * listeners and payment view set up. Each step reads fields set by the one before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_package);
        setupActionBar();
        finishTopActivity();
        ActivityHelper.handleIntent(G.context, this, getIntent());

        ImageView contactPicker = (ImageView) findViewById(R.id.loadFromContacts);
        priceView = (TextView) findViewById(R.id.txtPrice);
        otherView = (TextView) findViewById(R.id.txtOther);
        durationView = (TextView) findViewById(R.id.txtDuration);
        dayVolumeView = (TextView) findViewById(R.id.txtDayVolume);
        nightVolumeView = (TextView) findViewById(R.id.txtNightVolume);
        TextView tarabordText = (TextView) findViewById(R.id.txtTarabord);
        noCategoryText = (TextView) findViewById(R.id.txtNoCategoryValue);
        otherLayout = (LinearLayout) findViewById(R.id.layoutOther);
        categoryLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        categoryTextLayout = (LinearLayout) findViewById(R.id.layoutCategoryText);
        choosePackageLayout = (LinearLayout) findViewById(R.id.layoutChoosePackage);
        packageDetailsLayout = (LinearLayout) findViewById(R.id.layoutPackageDetails);
        categoryRowOneLayout = (LinearLayout) findViewById(R.id.layoutCategoryRowOne);
        categoryRowTwoLayout = (LinearLayout) findViewById(R.id.layoutCategoryRowTwo);
        categoryRowFourLayout = (LinearLayout) findViewById(R.id.layoutCategoryRowFour);
        categoryRowThreeLayout = (LinearLayout) findViewById(R.id.layoutCategoryRowThree);
        choosePackageTextLayout = (LinearLayout) findViewById(R.id.layoutChoosePackageText);

        operatorImage = (ImageView) findViewById(R.id.imgOperator);
        kindSpinner = (ChrSpinner) findViewById(R.id.chrSpinner);
        operatorSpinner = (ChrSpinner) findViewById(R.id.chrOperatorSpinner);
        tarabordCheck = (CheckBox) findViewById(R.id.chkTarabord);

        phoneEdit = (EditText) findViewById(R.id.edtPhoneNumber);
        // The stored phone and tarabord operator come from the shared G.preferences.
        phone = G.preferences.getString("phone", "");
        tarabordOperator = G.preferences.getString("tarabord_operator", "");
        // Matches 0, 9, then 3, 0 or 4, then exactly eight digits, eleven characters in all. For
        // example, "09351234567" gives mtn. The mci and rtl checks below test the prefix only,
        // whatever the length.
        if (phone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
            operator = "mtn";
            highlightColor = getResources().getColor(R.color.orange);
        }
        if (phone.startsWith("091") || phone.startsWith("099")) {
            operator = "mci";
            highlightColor = getResources().getColor(R.color.dark_blue);
        }
        if (phone.startsWith("092")) {
            operator = "rtl";
            highlightColor = getResources().getColor(R.color.dark_purple);
        }
        ArrayList<String> operatorName = new ArrayList<>();
        operatorName.add(getResources().getString(R.string.mci));
        operatorName.add(getResources().getString(R.string.mtn));
        operatorName.add(getResources().getString(R.string.rtl));
        ArrayList<String> operatorValue = new ArrayList<>();
        operatorValue.add("mci");
        operatorValue.add("mtn");
        operatorValue.add("rtl");
        operatorSpinner.setChrData(operatorName);
        operatorSpinner.setChrValue(operatorValue);
        // A stored tarabord operator overrides the one found from the phone. It also checks the
        // box and selects that operator in the spinner.
        if (tarabordOperator != null && !tarabordOperator.equals("")) {
            operator = tarabordOperator.toLowerCase();
            tarabordCheck.setChecked(true);
            operatorSpinner.setSelection(operatorValue.indexOf(tarabordOperator.toLowerCase()));
        }
        operatorSpinner.buildView();
        // Switching operator resets the kind, so loadKinds picks the first kind of the new
        // operator. The "chrOperatorSpinner" sender id makes applyOperator use the chosen value.
        operatorSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String text, String value, int position, int flag) {
                defaultKind = kinds.get(0);
                selectedKind = "";
                applyOperator(value, phone, phoneEdit.length(), "chrOperatorSpinner");
            }
        });
        // The initial state of the box decides whether the spinner shows and whether typing
        // re-detects the operator.
        if (tarabordCheck.isChecked()) {
            operatorSpinner.setVisibility(View.VISIBLE);
            shouldCheckValidation = false;
            tarabordFlag = "true";
        } else {
            operatorSpinner.setVisibility(View.INVISIBLE);
            shouldCheckValidation = true;
            tarabordFlag = "";
        }

        // Shared by the checkbox and its label. Checked means the operator comes from the spinner.
        // Unchecked means it comes from the number prefix.
        View.OnClickListener tarabordClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPhone;
                selectedKind = "";
                defaultKind = kinds.get(0);
                String detectedOperator;
                // A CheckBox toggles itself when clicked. A click on the ChrTextView label has to
                // flip it here instead.
                if (view.getClass() == ChrTextView.class) {
                    tarabordCheck.setChecked(!tarabordCheck.isChecked());
                }
                newPhone = phoneEdit.getText().toString();
                if (tarabordCheck.isChecked()) {
                    operatorSpinner.setVisibility(View.VISIBLE);
                    shouldCheckValidation = false;
                    tarabordFlag = "true";
                    detectedOperator = operatorSpinner.getSelectedItemValue();
                } else {
                    operatorSpinner.setVisibility(View.INVISIBLE);
                    shouldCheckValidation = true;
                    tarabordFlag = "";
                    detectedOperator = detectOperator(newPhone);
                }
                // Passing the spinner sender id makes applyOperator take detectedOperator even
                // when validation is now off.
                applyOperator(detectedOperator, newPhone, newPhone.length(), "chrOperatorSpinner");
                requestParams.put("shouldCheckValidation", shouldCheckValidation);
                requestParams.put("isTarabord", tarabordFlag);
            }
        };
        tarabordCheck.setOnClickListener(tarabordClickListener);
        tarabordText.setOnClickListener(tarabordClickListener);
        // Without a stored phone or tarabord operator, the operator comes from the spinner. The
        // color is looked up as "charge_<operator>_default", for example "charge_mtn_default".
        if (operator == null) operator = detectOperator(phone);
        // The background color resource is looked up by name, so the operator code must have a
        // matching color entry.
        packageDetailsLayout.setBackgroundColor(getResources().getColor(getResources().getIdentifier("charge_" + operator.toLowerCase() + "_default", "color", getPackageName())));
        operatorImage.setImageResource(getResources().getIdentifier(operator.toLowerCase(), "drawable", getPackageName()));
        if (operator.equals("mtn"))
            highlightColor = getResources().getColor(R.color.orange);
        if (operator.equals("mci"))
            highlightColor = getResources().getColor(R.color.dark_blue);
        if (operator.equals("rtl"))
            highlightColor = getResources().getColor(R.color.dark_purple);
        logoText.setText(getResources().getString(R.string.internet_package));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the action bar logo vibrates for 30 ms and closes the screen, like the back
        // button.
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) G.context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.activityActive = false;
                finish();
            }
        });

        // Set before the text watcher is attached, so filling the stored phone does not start
        // operator detection.
        phoneEdit.setText(phone);
        phoneEdit.setSelection(phoneEdit.length());
        kinds = new ArrayList<>();
        // Saved JSON under "data" in "share_preferences" takes priority over the bundled asset. If
        // parsing fails, products stays unset and the error is logged.
        try {
            SharedPreferences prefs = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String jsonString = prefs.getString("data", "");
            String assetJson = G.readAsset("assumptions/applicationInitializeDataNew.json");
            JSONObject productsJson;
            if (!jsonString.equals(""))
                productsJson = new JSONObject(jsonString);
            else
                productsJson = new JSONObject(assetJson);
            products = productsJson.getJSONArray("products");
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "internet package sim kind array exception: ", e, G.logEnabled);
        }
        // kinds was just created and nothing has filled it, so this branch always runs. The two
        // built-in names seed defaultKind and the label until loadKinds replaces the list.
        if (kinds.isEmpty()) {
            kinds.add(0, "\u0627\u0639\u062a\u0628\u0627\u0631\u06cc");
            kinds.add(1, "\u062f\u0627\u06cc\u0645\u06cc");
        }
        defaultKind = kinds.get(0);
        selectedLabel = getKindLabel() + " " + defaultKind;
        categoryIndex = 1;
        selectedCategoryViewId = 0;
        // On first creation no category views exist yet, so this hiding block is skipped.
        if (categoryViewIds != null) {
            categoryRowOneLayout.setVisibility(View.GONE);
            categoryRowTwoLayout.setVisibility(View.GONE);
            categoryRowFourLayout.setVisibility(View.GONE);
            categoryRowThreeLayout.setVisibility(View.GONE);
            if (categoryViewIds.size() > 0)
                for (int i = 0; i < categoryViewIds.size(); i++) {
                    findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
                }
        }
        // Both values are still empty here, so addCategoryView marks the first category it shows
        // as the one to preselect.
        firstCategory = selectedCategory;
        loadCategories();
        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.activityActive = false;
                pickContact();
            }
        });

        // Remembers whether the last key press was a delete, so deleting does not re-detect the operator
        phoneEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events update the flag. Returning false lets the field still
                // handle the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    deleteKeyPressed = (keyCode == KeyEvent.KEYCODE_DEL);
                }
                return false;
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Inserted text (count > before) clears the delete flag, so typing after a delete
                // turns detection back on.
                if (count > before)
                    deleteKeyPressed = false;
                // The watcher removes itself while applyOperator rewrites the text and selection,
                // so that setText does not call it again.
                if (!deleteKeyPressed && shouldCheckValidation) {
                    phoneEdit.removeTextChangedListener(this);
                    // Each prefix group sends its operator code, for example "0935" sends "mtn".
                    // Text shorter than three characters matches none and changes nothing.
                    if (sequence.toString().startsWith("091") || sequence.toString().startsWith("099")) {
                        applyOperator("mci", sequence.toString(), phoneEdit.getSelectionStart(), "edtPhoneNumber");
                    }
                    if (sequence.toString().startsWith("093") || sequence.toString().startsWith("090") || sequence.toString().startsWith("094")) {
                        applyOperator("mtn", sequence.toString(), phoneEdit.getSelectionStart(), "edtPhoneNumber");
                    }
                    if (sequence.toString().startsWith("092")) {
                        applyOperator("rtl", sequence.toString(), phoneEdit.getSelectionStart(), "edtPhoneNumber");
                    }
                    phoneEdit.addTextChangedListener(this);
                }
                // The cellphone parameter is updated on every edit, even when detection is
                // skipped.
                requestParams.put("cellphone", phoneEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        choosePackageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPackageDialog();
            }
        });

        // price, packageId and packageTypeChar were set by the loadPackages call reached through
        // loadCategories above. If no package was loaded they are still null here.
        // operatingCellphone keeps the stored phone, while cellphone tracks the field.
        requestParams.put("price", price);
        requestParams.put("packageId", packageId);
        requestParams.put("packageTypeChar", packageTypeChar);
        requestParams.put("operatingCellphone", phone);
        requestParams.put("cellphone", phoneEdit.getText().toString());
        requestParams.put("email", G.preferences.getString("email", ""));
        requestParams.put("operator", operator.toLowerCase());
        requestParams.put("shouldCheckValidation", shouldCheckValidation);
        requestParams.put("isTarabord", tarabordFlag);
        // The payment view receives requestParams, and every later selection writes into that same
        // object.
        PaymentView paymentView = new PaymentView(this);
        paymentView.setup
                (InternetPackageActivity.this, getString(R.string.buy_internet_package), "internet_package", requestParams);
        layoutMain.addView(paymentView);
        packageDetailsLayout.addView(paymentView.createView("pin"));
    }

    /**
     * Scans products for the entry keyed "internetPackages" and takes
     * values.twoStepCategorizedFormat.<operator>. The key names of that object become
     * categoryNames, and each name gives one kind. Duplicate kinds are skipped. When nothing was
     * found, the method returns with kinds empty.
     */
    private void loadKinds() {
        kinds = new ArrayList<>();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("key").equals("internetPackages")) {
                    String operatorCode = operator.toLowerCase();
                    selectedOperatorJson = product.getJSONObject("values").getJSONObject("twoStepCategorizedFormat").getJSONObject(operatorCode);
                    categoryNames = selectedOperatorJson.names();
                }
            }
            if (categoryNames == null)
                return;
            for (int j = 0; j < categoryNames.length(); j++) {
                // The kind is the second space-separated word, for example "x y z" gives "y". A
                // one-word name instead has the two label prefixes stripped from it.
                String[] kindArray = categoryNames.getString(j).trim().split(" ");
                String kindName = "";
                if (kindArray.length > 1)
                    kindName = kindArray[1];
                else
                    kindName = categoryNames.getString(j).trim().replace("\u0645\u0639\u0645\u0648\u0644\u06cc", "").replace("\u062b\u0627\u0628\u062a", "");
                if (!kinds.contains(kindName))
                    kinds.add(kindName);
            }
            // With no kind chosen yet, such as after an operator change, the first kind becomes
            // the selection.
            if (selectedKind.equals("")) {
                selectedKind = kinds.get(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "internet package content exception: ", e, G.logEnabled);
        }
    }

    /**
     * Rebuilds kinds and the kind spinner, then the category views for selectedLabel. The callers
     * must first reset categoryIndex and hide the old views, because this method only makes views
     * visible. If the operator object is missing, the package section is hidden and the note
     * saying there is no category is shown.
     */
    private void loadCategories() {
        loadKinds();
        setupKindSpinner();
        try {
            if (selectedOperatorJson == null) {
                categoryTextLayout.setVisibility(View.GONE);
                choosePackageLayout.setVisibility(View.GONE);
                choosePackageTextLayout.setVisibility(View.GONE);
                noCategoryText.setVisibility(View.VISIBLE);
                return;
            }
            // Each name that does not match sets hasCategory to false, and a match sets it to true
            // and stops. An empty names array leaves the previous value.
            for (int j = 0; j < categoryNames.length(); j++) {
                if (categoryNames.get(j).toString().equals(selectedLabel)) {
                    hasCategory = true;
                    break;
                } else
                    hasCategory = false;
            }
            if (hasCategory) {
                noCategoryText.setVisibility(View.GONE);
                categoryTextLayout.setVisibility(View.VISIBLE);
                choosePackageLayout.setVisibility(View.VISIBLE);
                choosePackageTextLayout.setVisibility(View.VISIBLE);
            } else {
                categoryTextLayout.setVisibility(View.GONE);
                choosePackageLayout.setVisibility(View.GONE);
                choosePackageTextLayout.setVisibility(View.GONE);
                noCategoryText.setVisibility(View.VISIBLE);
            }

            // When selectedLabel is not a key, this throws. The catch below then logs it, so no
            // category views or packages are rebuilt.
            categoryJson = selectedOperatorJson.getJSONObject(selectedLabel);
            Iterator<String> categoryIterator = categoryJson.keys();
            categoryViewIds = new ArrayList<>();
            categoryIds = new ArrayList<>();
            categoryKeys = new ArrayList<>();
            isFirstCategory = true;
            // categoryKeys holds every key, including ones with no packages. addCategoryView uses
            // it to check whether firstCategory still exists.
            for (int i = 0; i < categoryJson.names().length(); i++) {
                String key = categoryJson.names().getString(i);
                categoryKeys.add(key);
            }
            // Only categories with packages get a view, numbered in iteration order. For example,
            // keys a (3 packages), b (0) and c (2) fill txtCategory1 with a and txtCategory2 with
            // c.
            while (categoryIterator.hasNext()) {
                String key = categoryIterator.next();
                if (categoryJson.getJSONArray(key).length() > 0) {
                    String viewName = "txtCategory" + categoryIndex;
                    addCategoryView(viewName, key);
                    categoryIndex++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "initialize internet package exception: ", e, G.logEnabled);
        }
    }

    /**
     * Rebuilt on every loadCategories call with the current kinds. If selectedKind is not in the
     * list, indexOf returns -1.
     */
    private void setupKindSpinner() {
        kindSpinner.setChrData(kinds);
        kindSpinner.setSelection(kinds.indexOf(selectedKind));
        kindSpinner.buildView();
        // A kind change rebuilds the label and resets the category views. Copying selectedCategory
        // into firstCategory keeps the same category selected when the new label also has it.
        kindSpinner.setOnChrItemClickListener(new ChrSpinner.OnChrItemClickListener() {
            @Override
            public void onChrItemClick(String text, String value, int position, int flag) {
                defaultKind = text;
                selectedLabel = getKindLabel() + " " + text;
                selectedKind = text;
                selectedCategoryViewId = 0;
                categoryIndex = 1;
                if (categoryViewIds != null) {
                    categoryRowOneLayout.setVisibility(View.GONE);
                    categoryRowTwoLayout.setVisibility(View.GONE);
                    categoryRowFourLayout.setVisibility(View.GONE);
                    categoryRowThreeLayout.setVisibility(View.GONE);
                    if (categoryViewIds.size() > 0)
                        for (int i = 0; i < categoryViewIds.size(); i++) {
                            findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setVisibility(View.GONE);
                        }
                }
                firstCategory = selectedCategory;
                loadCategories();
            }
        });
    }

    /**
     * Fills one of twelve fixed views, txtCategory1 to txtCategory12. Views 1, 4, 7 and 10 also
     * show rows one to four, so each row holds three views. A name beyond txtCategory12 matches no
     * case and is ignored. The chosen view is highlighted and its packages are loaded.
     */
    private void addCategoryView(String categoryViewName, String category) {
        int resId = 0;
        TextView categoryView = null;
        switch (categoryViewName) {
            case "txtCategory1":
                resId = R.id.txtCategory1;
                categoryView = (TextView) findViewById(R.id.txtCategory1);
                categoryLayout.setVisibility(View.VISIBLE);
                categoryRowOneLayout.setVisibility(View.VISIBLE);
                // When no category is remembered, the first one shown becomes the one to
                // preselect.
                if (firstCategory.equals(""))
                    firstCategory = category;
                break;
            case "txtCategory2":
                resId = R.id.txtCategory2;
                categoryView = (TextView) findViewById(R.id.txtCategory2);
                break;
            case "txtCategory3":
                resId = R.id.txtCategory3;
                categoryView = (TextView) findViewById(R.id.txtCategory3);
                break;
            case "txtCategory4":
                resId = R.id.txtCategory4;
                categoryView = (TextView) findViewById(R.id.txtCategory4);
                categoryRowTwoLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory5":
                resId = R.id.txtCategory5;
                categoryView = (TextView) findViewById(R.id.txtCategory5);
                break;
            case "txtCategory6":
                resId = R.id.txtCategory6;
                categoryView = (TextView) findViewById(R.id.txtCategory6);
                break;
            case "txtCategory7":
                resId = R.id.txtCategory7;
                categoryView = (TextView) findViewById(R.id.txtCategory7);
                categoryRowThreeLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory8":
                resId = R.id.txtCategory8;
                categoryView = (TextView) findViewById(R.id.txtCategory8);
                break;
            case "txtCategory9":
                resId = R.id.txtCategory9;
                categoryView = (TextView) findViewById(R.id.txtCategory9);
                break;
            case "txtCategory10":
                resId = R.id.txtCategory10;
                categoryView = (TextView) findViewById(R.id.txtCategory10);
                categoryRowFourLayout.setVisibility(View.VISIBLE);
                break;
            case "txtCategory11":
                resId = R.id.txtCategory11;
                categoryView = (TextView) findViewById(R.id.txtCategory11);
                break;
            case "txtCategory12":
                resId = R.id.txtCategory12;
                categoryView = (TextView) findViewById(R.id.txtCategory12);
                break;
        }
        String categoryValue = category;
        // The two fixed prefixes are removed only from the displayed text. The tag keeps the full
        // key for the JSON lookup.
        categoryValue = categoryValue.replace("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0627\u06cc\u0631\u0627\u0646\u0633\u0644", "").replace("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062b\u0627\u0628\u062a", "");
        // Only known views are recorded, so hiding and recoloring later touch just the views
        // filled in this pass.
        if (resId != 0) {
            categoryViewIds.add(getResources().getResourceEntryName(resId));
            categoryIds.add(resId);
        }
        if (categoryView != null) {
            categoryView.setVisibility(View.VISIBLE);
            categoryView.setTag(category);
            categoryView.setText(categoryValue);
            // If the remembered category exists under this label, even with no packages, the
            // fallback selection below is turned off.
            for (String string : categoryKeys) {
                if (string.equals(firstCategory)) {
                    isFirstCategory = false;
                    break;
                }
            }
            // The remembered category is preselected: its packages load and it gets the gray_brown
            // background.
            if (firstCategory.equals(category)) {
                selectedCategoryViewId = getResources().getIdentifier(categoryViewName, "id", getPackageName());
                loadPackages(category);
                categoryView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                selectedCategory = category;
                isFirstCategory = false;
            }
            // Fallback when the remembered category is missing from this label. The first view
            // filled in this pass, which is txtCategory1 after the index reset, becomes selected.
            if (isFirstCategory) {
                selectedCategoryViewId = R.id.txtCategory1;
                loadPackages(category);
                categoryView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                selectedCategory = category;
                isFirstCategory = false;
            }
            // Every view except the selected one gets the operator highlight color.
            if (resId != selectedCategoryViewId)
                categoryView.setBackgroundColor(highlightColor);
            final TextView finalCategoryView = categoryView;
            // A tap stores the tag as both selected and first category, so a later kind or
            // operator change tries to keep it. It then recolors every recorded view and loads
            // that category's packages.
            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedCategory = finalCategoryView.getTag().toString();
                    firstCategory = finalCategoryView.getTag().toString();
                    for (int i = 0; i < categoryViewIds.size(); i++) {
                        if (categoryViewIds.get(i).equals(getResources().getResourceEntryName(view.getId())))
                            findViewById(view.getId()).setBackgroundColor(getResources().getColor(R.color.gray_brown));
                        else
                            findViewById(getResources().getIdentifier(categoryViewIds.get(i), "id", getPackageName())).setBackgroundColor(highlightColor);
                    }
                    loadPackages(finalCategoryView.getTag().toString());
                }
            });
        }
    }

    /**
     * Fills the parallel lists from the category's JSON array, then makes the first package
     * current. Each package must have all eleven string fields. A missing one throws, and the
     * catch leaves the lists partly filled and the details unchanged.
     */
    private void loadPackages(String category) {
        packageNames = new ArrayList<>();
        prices = new ArrayList<>();
        otherValues = new ArrayList<>();
        durations = new ArrayList<>();
        ussdCodes = new ArrayList<>();
        dayVolumeTexts = new ArrayList<>();
        packageIds = new ArrayList<>();
        nightVolumeTexts = new ArrayList<>();
        try {
            JSONArray packageArray = categoryJson.getJSONArray(category);
            for (int j = 0; j < packageArray.length(); j++) {
                JSONObject packageJson = packageArray.getJSONObject(j);

                String packageId = packageJson.getString("id");
                String packageName = packageJson.getString("name");
                String packagePrice = packageJson.getString("price");
                String packageOtherValue = packageJson.getString("other");
                String packageUssdCode = packageJson.getString("ussdCode");
                String packageDuration = packageJson.getString("duration");
                String packageDayVolume = packageJson.getString("dayVolume");
                String packageVolumeUnit = packageJson.getString("volumeUnit");
                String packageNightVolume = packageJson.getString("nightVolume");
                String packageDayUsageRange = packageJson.getString("dayUsageRange");
                String packageNightUsageRange = packageJson.getString("nightUsageRange");

                packageNames.add(packageName);
                prices.add(packagePrice);
                otherValues.add(packageOtherValue);
                packageIds.add(packageId);
                ussdCodes.add(packageUssdCode);
                durations.add(packageDuration);
                // For example, dayVolume "5", volumeUnit "GB" and range "r" give "5 GB r". An
                // empty volume gets a fixed placeholder text instead.
                if (!packageDayVolume.equals(""))
                    dayVolumeTexts.add(packageDayVolume + " " + packageVolumeUnit + " " + packageDayUsageRange);
                else
                    dayVolumeTexts.add("\u0646\u062f\u0627\u0631\u062f");
                if (!packageNightVolume.equals(""))
                    nightVolumeTexts.add(packageNightVolume + " " + packageVolumeUnit + " " + packageNightUsageRange);
                else
                    nightVolumeTexts.add("\u0646\u062f\u0627\u0631\u062f");
            }
            // An empty category sets every detail to "0", which refreshDetailViews treats as
            // having no "other" value.
            if (packageNames.size() > 0) {
                packageTypeChar = ussdCodes.get(0);
                otherValue = otherValues.get(0);
                packageId = packageIds.get(0);
                duration = durations.get(0);
                price = prices.get(0);
                dayVolume = dayVolumeTexts.get(0);
                nightVolume = nightVolumeTexts.get(0);
            } else {
                packageTypeChar = "0";
                packageId = "0";
                otherValue = "0";
                duration = "0";
                dayVolume = "0";
                nightVolume = "0";
                price = "0";
            }
            // The first package's id, ussd code and price become the payment parameters until the
            // dialog picks another.
            requestParams.put("packageId", packageId);
            requestParams.put("packageTypeChar", packageTypeChar);
            requestParams.put("price", price);
            refreshDetailViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on each open, listing the packages from the last loadPackages call. The
     * extra "other" row of an item is visible only when its value is not empty.
     */
    private void showPackageDialog() {
        packageDialog = new Dialog(InternetPackageActivity.this);
        packageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        packageDialog.setCancelable(true);
        packageDialog.setCanceledOnTouchOutside(true);
        packageDialog.setContentView(R.layout.dialog_package);
        packageDialog.show();
        ListView packageList = (ListView) packageDialog.findViewById(R.id.lstContent);
        ArrayList<InternetPackageItem> packages = new ArrayList<InternetPackageItem>();
        PackageAdapter adapter = new PackageAdapter(packages);
        packageList.setAdapter(adapter);
        adapter.clear();
        for (int i = 0; i < packageNames.size(); i++) {
            InternetPackageItem packageItem = new InternetPackageItem();
            packageItem.duration = durations.get(i);
            packageItem.price = prices.get(i);
            packageItem.dayVolume = dayVolumeTexts.get(i);
            packageItem.nightVolume = nightVolumeTexts.get(i);
            packageItem.ussdCode = ussdCodes.get(i);
            packageItem.packageId = packageIds.get(i);
            packageItem.otherValue = otherValues.get(i);
            packageItem.visibility = View.GONE;
            if (!otherValues.get(i).equals(""))
                packageItem.visibility = View.VISIBLE;
            adapter.add(packageItem);
        }
        adapter.notifyDataSetChanged();
        // Values come from the map the adapter passes for the tapped package. Only price,
        // packageId and packageTypeChar are stored in fields and requestParams. Duration and the
        // volumes go straight into the views.
        adapter.setOnPackageClickListener(new PackageAdapter.OnPackageClickListener() {
            @Override
            public void onItemClick(View v, int position, LinkedHashMap map) {
                String priceStr = (String) map.get("price");
                String otherValue = (String) map.get("other");
                String durationStr = (String) map.get("duration");
                String ussdCode = (String) map.get("ussd_code");
                String uuid =(String) map.get("package_id");
                String dayVolumeStr = (String) map.get("day_volume");
                String nightVolumeStr = (String) map.get("night_volume");
                durationView.setText(durationStr);
                priceView.setText(G.formatPrice(priceStr));
                dayVolumeView.setText(dayVolumeStr);
                nightVolumeView.setText(nightVolumeStr);
                packageId = uuid;
                packageTypeChar = ussdCode;
                price = priceStr;
                requestParams.put("price", price);
                requestParams.put("packageId", packageId);
                requestParams.put("packageTypeChar", packageTypeChar);
                if (!otherValue.equals("")) {
                    otherLayout.setVisibility(View.VISIBLE);
                    otherView.setText(otherValue);
                } else
                    otherLayout.setVisibility(View.GONE);
                packageDialog.dismiss();
            }
        });
    }

    /**
     * Shows the current package's fields. An "other" value of "" or "0" hides its row.
     */
    private void refreshDetailViews() {
        durationView.setText(duration);
        dayVolumeView.setText(dayVolume);
        nightVolumeView.setText(nightVolume);
        priceView.setText(G.formatPrice(price));
        if (!otherValue.equals("") && !otherValue.equals("0"))
            otherView.setText(otherValue);
        else
            otherLayout.setVisibility(View.GONE);
    }

    // Category label prefix: "fixed" for mtn numbers starting with 094, otherwise "normal"
    private String getKindLabel() {
        // Depends on both operator and the current field text, so it must run after operator has
        // been set.
        boolean isIrancellFixed = operator.equals("mtn") && phoneEdit.getText().toString().startsWith("094");
        return isIrancellFixed ? "\u062b\u0627\u0628\u062a" : "\u0645\u0639\u0645\u0648\u0644\u06cc";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. On a grant, the contact picker starts with a new
        // request code, and onActivityResult handles its result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.context, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            try {
                contactRequestCode = contactRequestCode + 1;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, contactRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(InternetPackageActivity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else {
            Toast.makeText(G.context, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }

}
