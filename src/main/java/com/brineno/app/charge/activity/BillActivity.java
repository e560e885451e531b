/*
 * Collects a bill id and a payment id, typed or read from a CODE_128 barcode. It checks each one
 * with a mod-11 check digit as it changes, and once both pass, it cross-checks them, shows the
 * bill type icon and amount, and switches between bill and car-fine mode by the bill type digit.
 * Text watchers copy the digits into the shared G.billId and G.paymentId and into requestParams,
 * the map handed to PaymentView. onResume writes the G values back into the fields, which runs the
 * watchers again.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.dortaro.DortaRoDialog;
import app.dortaro.DialogFactory;
import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;
import payment.PaymentView;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bill payment screen with a second car-fine mode. currentPayType holds the localized title of the
 * active mode. dortaRoMode is true only when launched as car fine, and then back closes the screen
 * instead of returning to bill mode.
 */
public class BillActivity extends PurchaseResultActivity implements View.OnClickListener {

    private EditText billIdInput;
    private EditText paymentIdInput;
    private ImageView billTypeImage;
    private TextView billAmountView;
    private TextView inquiryText;
    private RelativeLayout dortaRoLayout;
    private RelativeLayout inquiryLayout;
    private LinearLayout mainLayout;
    private LinearLayout rahvarLayout;
    private LinearLayout informationLayout;
    private String currentPayType;
    private NumberFormat numberFormat;
    /**
     * The one map given to PaymentView.setup in onCreate; the watchers, updateBillState and
     * onResume keep putting billId, paymentId and price into this same instance.
     */
    private ContentValues requestParams;
    /**
     * Set by the bill id watcher from its own check digit; updateBillState does nothing unless
     * this and paymentIdValid are both true.
     */
    private boolean billIdValid;
    /**
     * Set by the payment id watcher, and reset to false whenever that field holds two characters
     * or fewer.
     */
    private boolean paymentIdValid;
    private boolean dortaRoMode = false;

    public BillActivity() {
        super();
        // Uses the default locale, so the amount is grouped in the device's style, e.g. 12000 as
        // 12,000 in an English locale.
        numberFormat = NumberFormat.getNumberInstance();
        requestParams = new ContentValues();
    }

    /**
     * Runs after either watcher found its own id valid. It checks the last payment digit against
     * the bill id joined with the payment id minus that digit. It then shows or hides the bill
     * information and copies both ids and the shown price into requestParams.
     */
    private void updateBillState() {

        if (billIdValid && paymentIdValid) {
            String billId = G.normalizeDigits(billIdInput.getText().toString());
            String paymentId = G.normalizeDigits(paymentIdInput.getText().toString());
            long billNumber;
            long paymentNumber;
            String checkedDigits;
            int checkDigit;
            if (paymentId.length() > 1) {
                // parseLong drops leading zeros, so a bill id 0012345 takes part in the
                // cross-check as 12345.
                billNumber = Long.parseLong(billId);
                paymentNumber = Long.parseLong(paymentId.substring(0, paymentId.length() - 1));
                // the payment check digit covers the bill id followed by the payment id
                checkedDigits = "" + billNumber + paymentNumber;
                checkDigit = Integer.parseInt(paymentId.substring(paymentId.length() - 1, paymentId.length()));
            } else {
                // A one-character payment id cannot be split; "1" with check digit 0 always fails
                // (sum 2, remainder 2, expected 9), so the information is hidden.
                checkedDigits = "1";
                checkDigit = 0;
            }

            if (isValidCheckDigit(checkedDigits, checkDigit)) {
                // The type digit is the second to last character of G.billId, the one before its
                // check digit; the icon is looked up as the drawable named bill followed by that
                // digit, e.g. bill9.
                String billTypeDigit = G.billId.substring(G.billId.length() - 2, G.billId.length() - 1);

                int billTypeImageId = G.resources.getIdentifier("bill" + billTypeDigit, "drawable", getPackageName());

                // In bill mode a type-9 bill switches the screen to car fine; in car-fine mode any
                // other type switches it back to bill. dortaRoMode is not consulted here.
                if(currentPayType.equals(getString(R.string.pay_bill))){
                    if (billTypeDigit.equals("9")) {
                        logoText.setText(G.resources.getString(R.string.pay_car_fine));
                        inquiryText.setText(R.string.car_fine_inquiry);
                        inquiryLayout.setVisibility(View.VISIBLE);
                        rahvarLayout.setVisibility(View.VISIBLE);
                        dortaRoLayout.setVisibility(View.GONE);
                        mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
                        currentPayType = G.resources.getString(R.string.pay_car_fine);
                    }
                }else{
                    if(!billTypeDigit.equals("9")){
                        logoText.setText(G.resources.getString(R.string.pay_bill));
                        inquiryText.setText(R.string.mci_inquiry);
                        rahvarLayout.setVisibility(View.GONE);
                        inquiryLayout.setVisibility(View.VISIBLE);
                        dortaRoLayout.setVisibility(View.VISIBLE);
                        mainLayout.setBackgroundColor(G.resources.getColor(R.color.white));
                        currentPayType = G.resources.getString(R.string.pay_bill);

                    }
                }

                // The amount is the payment id without its last five digits, in hundreds: payment
                // id 12000123 gives 120, shown as 12000 after multiplying by 100. With five digits
                // or fewer, the icon and amount are left as they were.
                if (G.paymentId.length() > 5) {
                    String amountDigits = G.paymentId.substring(0, G.paymentId.length() - 5);
                    int amount = Integer.parseInt(amountDigits) * 100;

                    billTypeImage.setBackgroundResource(billTypeImageId);
                    billAmountView.setText(numberFormat.format(amount));
                }
                informationLayout.setVisibility(View.VISIBLE);
            } else {
                informationLayout.setVisibility(View.GONE);
            }
            // Written whether or not the cross-check passed; price is the formatted text of the
            // amount view, grouping separators included.
            requestParams.put("billId", billId);
            requestParams.put("paymentId", paymentId);
            requestParams.put("price", billAmountView.getText().toString());
        }
    }

    // mod-11 check digit with weights 2..7 taken from the rightmost digit
    private boolean isValidCheckDigit(String digits, int checkDigit) {
        // Non-digit characters make parseInt below throw NumberFormatException; both callers run
        // inside the watchers' try blocks, which answer with a toast.
        digits = G.normalizeDigits(digits);
        int sum = 0;
        int weight = 2;
        // Walks from the rightmost digit leftwards; an empty string skips straight to the result
        // with sum 0, so only check digit 0 passes.
        int k = digits.length() - 1;
        while (true) {
            char digit;
            String digitValue;
            if (k < 0) {
                int j;
                // Remainders 0 and 1 map to check digit 0, others to 11 minus the remainder.
                // Example: 123 gives 3*2 + 2*3 + 1*4 = 16, remainder 5, so 6 is the valid check
                // digit.
                if (sum % 11 <= 1) {
                    j = 0;
                } else {
                    j = 11 - sum % 11;
                }
                if (j != checkDigit) return false;
                else
                    return true;
            }
            digit = digits.charAt(k);
            digitValue = String.valueOf(digit);
            sum += Integer.parseInt(digitValue) * weight;
            // Weights run 2, 3, 4, 5, 6, 7 and start again at 2 for the seventh digit from the
            // right.
            if (weight == 7) {
                weight = 2;
            } else {
                weight++;
            }
            k--;
        }
    }

    /**
     * Hides the inquiry button when the rahvarInquiry entry of the stored start-up JSON has type
     * disable; otherwise visibility is left as is. It is called only when the logo or the car-fine
     * button switches modes.
     */
    private void applyRahvarInquiryType(){
        try {
            SharedPreferences sharedPreferences = G.context.getSharedPreferences("share_preferences", MODE_PRIVATE);
            JSONObject jObj = null;
            String data = sharedPreferences.getString("data", "");
            // The bundled asset is the fallback when nothing is stored under the key data; it is
            // read even when the stored data is used.
            String defaultData = G.readAsset("assumptions/applicationInitializeDataNew.json");
            if (data.equals("")) {
                jObj = new JSONObject(defaultData);
            } else {
                jObj = new JSONObject(data);
            }
            jObj = jObj.getJSONObject("rahvarInquiry");
            String type = jObj.getString("type");

            ErrorLogger.log("", "type: "+type, G.logEnabled);
            if(type.equals("disable")){
                ErrorLogger.log("", "equal", G.logEnabled);
                inquiryLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing key or malformed JSON is logged and leaves the inquiry button as it was.
            e.printStackTrace();
            ErrorLogger.logException("", "rahvar inquiry exception: ", e, G.logEnabled);
        }
    }

    /**
     * Request code 1 comes from the scan button below; code 100 fills the barcode field of
     * DortaRoDialog with a result of one to nine characters. Other codes and cancelled scans
     * change nothing here before super is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                String barCode = intent.getStringExtra("SCAN_RESULT");
                // A bill barcode is 26 digits: the first 13 are the bill id, the last 13 the
                // payment id. parseLong strips leading zeros, e.g. 0000001234567 becomes 1234567.
                if (barCode.length() == 26) {
                    int length = barCode.length();
                    int middle = length / 2;
                    try {
                        String billId = "" + Long.parseLong(barCode.substring(0, middle));
                        String paymentId = "" + Long.parseLong(barCode.substring(middle, length));
                        // setText fires the text watchers, which validate both ids and update the
                        // bill information.
                        billIdInput.setText(billId);
                        paymentIdInput.setText(paymentId);
                    } catch (NumberFormatException nfe) {
                        // A barcode with other characters than digits is no bill barcode.
                        Toast.makeText(G.context, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }else if(requestCode == 100){
            if (resultCode == Activity.RESULT_OK) {
                String barCode = intent.getStringExtra("SCAN_RESULT");
                if (barCode.length() > 0 && barCode.length() < 10) {
                    DortaRoDialog.barcodeInput.setText(barCode);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a car-fine mode entered from bill mode, clearing both ids and
        // restoring the bill title, inquiry text, buttons and white background. When launched
        // directly as car fine, or already in bill mode, it closes the screen. Unlike the logo
        // path, it does not apply the rahvarInquiry setting again.
        if(currentPayType.equals(G.resources.getString(R.string.pay_car_fine)) && !dortaRoMode){
            billIdInput.setText("");
            paymentIdInput.setText("");
            logoText.setText(G.resources.getString(R.string.pay_bill));
            inquiryText.setText(R.string.mci_inquiry);
            rahvarLayout.setVisibility(View.GONE);
            inquiryLayout.setVisibility(View.VISIBLE);
            dortaRoLayout.setVisibility(View.VISIBLE);
            mainLayout.setBackgroundColor(G.resources.getColor(R.color.white));
            currentPayType = G.resources.getString(R.string.pay_bill);
        }else {
            // Cleared on each route that closes this screen: here and in the logo branch of
            // onClick.
            G.activityOpened = false;
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click gets a 30 ms vibration before the checks below; the ids are distinct, so at
        // most one branch runs.
        Vibrator vibrator = (Vibrator) G.context.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        if (view.getId() == R.id.actionbarLogo) {
            DialogFactory.setListener(null);
            if(currentPayType.equals(G.resources.getString(R.string.pay_car_fine)) && !dortaRoMode){
                billIdInput.setText("");
                paymentIdInput.setText("");
                logoText.setText(G.resources.getString(R.string.pay_bill));
                inquiryText.setText(R.string.mci_inquiry);
                rahvarLayout.setVisibility(View.GONE);
                dortaRoLayout.setVisibility(View.VISIBLE);
                inquiryLayout.setVisibility(View.VISIBLE);

                // Applied after inquiryLayout was made visible, so a disabled rahvar inquiry stays
                // hidden.
                applyRahvarInquiryType();

                mainLayout.setBackgroundColor(G.resources.getColor(R.color.white));
                currentPayType = G.resources.getString(R.string.pay_bill);
            }else{
                G.activityOpened = false;
                finish();
            }
        }

        if (view.getId() == R.id.imgInformation) {
            showSimDialog();
        }

        if (view.getId() == R.id.ButtonScann) {

            try {
                // Asks a scanner app that handles the com.google.zxing SCAN action for a CODE_128
                // code; request code 1 matches the bill barcode branch of onActivityResult.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "CODE_128");
                intent.putExtra("SCAN_FORMATS", "CODE_128");
                G.currentActivity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(G.context,
                        getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
                // Without a scanner, the market page for the scanner is opened; a device without a
                // market app gets a second toast.
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    G.currentActivity.startActivity(marketIntent);
                } catch (ActivityNotFoundException anfe2) {
                    Toast.makeText(G.context,
                            getString(R.string.no_market_on_device), Toast.LENGTH_LONG).show();
                }
            }
        }

        if (view.getId() == R.id.btnInquiry) {

            // Bill mode opens the bill inquiry dialog; car-fine mode reads rahvarInquiry from the
            // stored or bundled JSON.
            if(currentPayType.equals(G.resources.getString(R.string.pay_bill)))
                DialogFactory.createBillInquiryDialog(this).show();
            else {
                JSONObject jObj = null;
                String type = "";
                String url = "";
                try {
                    SharedPreferences sharedPreferences = G.context.getSharedPreferences("share_preferences", MODE_PRIVATE);
                    String data = sharedPreferences.getString("data", "");
                    String defaultData = G.readAsset("assumptions/applicationInitializeDataNew.json");
                    if (data.equals("")) {
                        jObj = new JSONObject(defaultData);
                    } else {
                        jObj = new JSONObject(data);
                    }
                    jObj = jObj.getJSONObject("rahvarInquiry");
                    type = jObj.getString("type");
                    url = jObj.getString("url");

                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorLogger.logException("", "charity content exception: ", e, G.logEnabled);
                }

                // Type dynamic opens the configured url in WebViewActivity; any other type,
                // including the empty default left by a JSON error, opens the DortaRo dialog.
                if(type.equals("dynamic")){

                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }else{
                    DortaRoDialog.createDortaRoDialog(this).show();
                }
            }
        }

        if (view.getId() == R.id.btnPayDortaRo) {
            // Switches to car-fine mode without setting dortaRoMode, so back and the logo later
            // return to bill mode.
            billIdInput.setText("");
            paymentIdInput.setText("");
            logoText.setText(G.resources.getString(R.string.pay_car_fine));
            inquiryText.setText(R.string.car_fine_inquiry);
            inquiryLayout.setVisibility(View.VISIBLE);
            rahvarLayout.setVisibility(View.VISIBLE);
            dortaRoLayout.setVisibility(View.GONE);

            applyRahvarInquiryType();

            mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
            currentPayType = G.resources.getString(R.string.pay_car_fine);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_bill);
            setupActionBar();
            finishTopActivity();
			ActivityHelper.handleIntent(G.context, this, getIntent());

            // If a disable flag was stored, the exit dialog shows the stored message; the setup
            // below still runs.
            SharedPreferences ref = G.context.getSharedPreferences("disable_preferences", MODE_PRIVATE);
            if (ref.getBoolean("disable", false)) {
                showExitDialog(ref.getString("error_message", ""));
            }

            drawerIcon.setVisibility(View.GONE);
			backIcon.setVisibility(View.VISIBLE);
			actionbarLogoLayout.setOnClickListener(this);

			// Views are looked up before the launch extras are read, because the car-fine branch
			// below changes them.
			dortaRoLayout = (RelativeLayout) findViewById(R.id.btnPayDortaRo);
			inquiryLayout = (RelativeLayout) findViewById(R.id.btnInquiry);
			RelativeLayout scanButton = (RelativeLayout) findViewById(R.id.ButtonScann);
			mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
			rahvarLayout = (LinearLayout) findViewById(R.id.layoutRaahvar);
			informationLayout = (LinearLayout) findViewById(R.id.layoutInformation);
			billIdInput = (EditText) findViewById(R.id.editBillID);
			paymentIdInput = (EditText) findViewById(R.id.editPaymentID);
			billTypeImage = (ImageView) findViewById(R.id.imageBillType);
			ImageView informationImage = (ImageView) findViewById(R.id.imgInformation);
			billAmountView = (TextView) findViewById(R.id.billAmount);
			inquiryText = (TextView) findViewById(R.id.txtInquiry);
			final View scrollView = (ScrollView) findViewById(R.id.scrollView);

            // Bill mode is the default until the launch extras say otherwise.
            currentPayType = G.resources.getString(R.string.pay_bill);
            logoText.setText(G.resources.getString(R.string.pay_bill));
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                String activityNameForAnalytics = bundle.getString("activity_name");
                // Launched as car fine: starts in that mode and sets dortaRoMode, so back and the
                // logo close the screen.
                if(G.resources.getString(R.string.car_fine).equals(activityNameForAnalytics)){
                    logoText.setText(G.resources.getString(R.string.pay_car_fine));
                    inquiryText.setText(R.string.car_fine_inquiry);
                    inquiryLayout.setVisibility(View.VISIBLE);
                    rahvarLayout.setVisibility(View.VISIBLE);
                    dortaRoLayout.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(Color.parseColor("#87ceeb"));
                    currentPayType = G.resources.getString(R.string.pay_car_fine);
                    dortaRoMode = true;
                }
            }

			((ScrollView) scrollView).setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

			billIdInput.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable editable) {
				}

				public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
				}

				public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
					// G.billId is updated before validating, because updateBillState reads the
					// bill type digit from it.
					G.billId = G.normalizeDigits(billIdInput.getText().toString());
					String tmpString = charsequence.toString();
					int l = charsequence.length();
					// The last digit is the check digit over the digits before it. Inputs of two
					// characters or fewer are not checked; they count as invalid and hide the bill.
					if(l > 2) {
						try {
							int checkDigit = Integer.parseInt(tmpString.substring(l - 1, l));
							String id = tmpString.substring(0, l - 1);
							int background;

							if(isValidCheckDigit(id, checkDigit)) {
								background = R.drawable.edit_text_green;
								billIdValid = true;
								// A valid 13-character bill id moves focus on to the payment id.
								if (billIdInput.getText().toString().length() == 13) {
									paymentIdInput.requestFocus();
								}
							} else {
								background = R.drawable.edit_text_red;
								billIdValid = false;
							}
							billIdInput.setBackgroundResource(background);
							updateBillState();
						} catch (NumberFormatException nfe) {
							// Non-digit input ends up here; the field background and billIdValid
							// keep their earlier values.
							Toast.makeText(G.context, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
						}
					} else {
						billIdValid = false;
						informationLayout.setVisibility(View.GONE);
					}
					// Also when cleared, so ids of an earlier bill do not carry over into the order.
					requestParams.put("billId", G.billId);
				}

			});

			paymentIdInput.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable editable) {
				}

				public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
				}

				public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
					// G.paymentId is kept current for the amount computed in updateBillState.
					G.paymentId = G.normalizeDigits(paymentIdInput.getText().toString());
					String text = charsequence.toString();
					int l = charsequence.length();
					if(l > 2) {
						try {
							// The payment id's own check digit is the second to last character,
							// over the digits before it; the last digit is the cross-check
							// verified in updateBillState. In 12000123 the 2 checks 120001, and
							// the final 3 is checked against the bill id followed by 1200012.
							int checkDigit = Integer.parseInt(text.substring(l - 2, l - 1));
							String id = text.substring(0, l - 2);
							int background;

							if(isValidCheckDigit(id, checkDigit)) {
								background = R.drawable.edit_text_green;
								paymentIdValid = true;
							} else {
								background = R.drawable.edit_text_red;
								paymentIdValid = false;
							}
							paymentIdInput.setBackgroundResource(background);
							updateBillState();
						} catch (NumberFormatException nfe) {
							Toast.makeText(G.context, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
						}
					} else {
						// A cleared or too short id is no longer valid, so the old bill is hidden.
						paymentIdValid = false;
						informationLayout.setVisibility(View.GONE);
					}
					requestParams.put("paymentId", G.paymentId);
				}

			});

			scanButton.setOnClickListener(this);
			inquiryLayout.setOnClickListener(this);
			dortaRoLayout.setOnClickListener(this);
			informationImage.setOnClickListener(this);

			// Initial values; the watchers and onResume overwrite billId, paymentId and price as
			// the fields change.
			requestParams.put("price", billAmountView.getText().toString());
			requestParams.put("billId", G.normalizeDigits(billIdInput.getText().toString()));
			requestParams.put("paymentId", G.normalizeDigits(paymentIdInput.getText().toString()));
			// operatingCellphone takes the stored phone as is, while cellphone gets it through
			// normalizeDigits.
			requestParams.put("operatingCellphone", G.preferences.getString("phone", ""));
			requestParams.put("cellphone", G.normalizeDigits(G.preferences.getString("phone", "")));
			requestParams.put("email", G.preferences.getString("email", ""));

			// The payment view gets this screen's title and the shared requestParams, and is added
			// below the form, after the view from createView.
			PaymentView paymentView = new PaymentView(this);
			paymentView.setup(this, getString(R.string.pay_bill), "bill", requestParams);
			mainLayout.addView(paymentView.createView("bill"));
			mainLayout.addView(paymentView);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the ids kept in G; setText triggers the watchers registered in onCreate, so
        // validation and the bill information are redone.
        billIdInput.setText(G.billId);
        if (billIdInput.length() > 0){
            // Places the cursor at the end of the restored text.
            billIdInput.setSelection(G.billId.length());
        }
        paymentIdInput.setText(G.paymentId);
        if (paymentIdInput.length() > 0){
            paymentIdInput.setSelection(G.paymentId.length());
        }
        requestParams.put("billId", billIdInput.getText().toString());
        requestParams.put("paymentId", paymentIdInput.getText().toString());
    }
}
