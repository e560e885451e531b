/*
 * Shows an operator's service menu, built from a JSON map passed in the launching intent, and
 * turns taps into phone calls or other screens. onCreate parses the map once, and each key becomes
 * a row whose value decides what a tap does. A code starting with '*' or '#' is dialed, possibly
 * after openInputDialog collects values for its placeholder words. Two fixed titles open their own
 * activities, and any other value is read as nested JSON for openServicesDialog. openInputDialog
 * needs prepareInputs to run first, since that sets inputLabels and action; its text watchers then
 * write into shared string fields that the confirm button checks and substitutes into the
 * template. Every dial path checks the CALL_PHONE permission and, when it is missing, shows an
 * explanation and hands the code to PermissionsResultActivity instead of dialing.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import com.brineno.app.charge.G;
import com.irancell_charge.app.R;
import app.charge.result.PurchaseResultActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the action bar views it inherits, such as logoText, backIcon and actionbarLogoLayout, after
 * calling setupActionBar in onCreate.
 */
public class ServiceDetailsActivity extends PurchaseResultActivity {

    /**
     * title, valuesJson and operatorName come from the intent extras; the rest hold per-dialog
     * input written by openInputDialog's watchers and read by its confirm button, with action
     * naming the template kind and dialCode the finished code. Starting as empty strings lets the
     * confirm checks compare with "" directly.
     */
    private String pin = "", valuesJson = "", title = "", action = "", amount = "", songPin = "", oldNumber = "", newNumber = "", oldSongPin = "", newSongPin = "",
            operatorName = "", dialCode = "", destinationNumber = "";
    /**
     * Labels of the input rows for the current template, set by prepareInputs; each label also
     * becomes the tag of its EditText, which is how the watcher knows which field to fill.
     */
    private String[] inputLabels = {""};

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared active flag before closing; the logo click in onCreate does the same.
        G.isActive = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_content);
        setupActionBar();

        // Receives one row per JSON entry; the guide header is inserted at its top, the service
        // rows are appended below.
        LinearLayout layChargeKind = findViewById(R.id.layProducts);

        // Reads the screen title, the service map as JSON text and the operator name; operatorName
        // later selects drawables and colours by resource name and is passed to phone validation
        // and to other screens.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            valuesJson = extras.getString("values");
            operatorName = extras.getString("operatorName");
        }

        logoText.setText(title);
        // The back arrow replaces the drawer icon; the logo area below acts as the back button.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the action bar logo area vibrates for 30 ms, clears G.isActive and finishes,
        // matching onBackPressed.
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30L);
                G.isActive = false;
                finish();
            }
        });

        try {
            JSONObject jsonObj = new JSONObject(valuesJson);
            // names() lists the keys; each key is the row text and its value, converted with
            // toString, is a USSD template, nested JSON or guide text. A nested object's toString
            // yields JSON text that openServicesDialog can parse again.
            for (int i = 0; i < jsonObj.names().length(); i++) {
                final String title = jsonObj.names().getString(i);
                final String value = jsonObj.get(jsonObj.names().getString(i)).toString();

                // Drawable id looked up by name, for example operatorName "Abc" gives
                // "button_abc_collapse_border"; getIdentifier returns 0 when no such resource
                // exists.
                int defaultColor = G.resources.getIdentifier("button_" + operatorName.toLowerCase() + "_collapse_border", "drawable", getPackageName());
                // The key compared here is the fixed title of the guide entry, which gets a
                // collapsible header instead of a service row.
                if (title.equals("\u0631\u0627\u0647\u0646\u0645\u0627")) {
                    LinearLayout layHeaderView = (LinearLayout) G.inflater.inflate(R.layout.view_services_header, null);
                    layHeaderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final LinearLayout layGuide = layHeaderView.findViewById(R.id.layoutGuide);
                    final LinearLayout layTitle = layHeaderView.findViewById(R.id.layoutTitle);
                    TextView txtHeader = layHeaderView.findViewById(R.id.txtHeader);
                    TextView txtGuide = layHeaderView.findViewById(R.id.txtGuide);
                    layTitle.setBackground(G.resources.getDrawable(defaultColor));

                    // The original bottom margin is saved so collapsing can restore it after
                    // expanding has set it to zero.
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layTitle.getLayoutParams();
                    final int bottomMargin = params.bottomMargin;

                    txtHeader.setText(title);
                    // In the main list the guide text is parsed as HTML and LinkMovementMethod
                    // makes its links tappable; the dialog version shows plain text.
                    txtGuide.setText(Html.fromHtml(value));
                    txtGuide.setMovementMethod(LinkMovementMethod.getInstance());

                    // Drawable shown while the guide is open, looked up by name like defaultColor.
                    int collapseColor = G.resources.getIdentifier("button_" + operatorName.toLowerCase() + "_expand_border", "drawable", getPackageName());

                    layTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int backColor;
                            // Toggles the guide: opening it removes the title's bottom margin so
                            // title and guide touch and switches to the expand border, closing
                            // restores the saved margin and the default border. setLayoutParams is
                            // needed so the changed margins are applied.
                            if (layGuide.getVisibility() == View.VISIBLE) {
                                layGuide.setVisibility(View.GONE);
                                backColor = defaultColor;
                                params.setMargins(0, 0, 0, bottomMargin);
                            } else {
                                layGuide.setVisibility(View.VISIBLE);
                                backColor = collapseColor;
                                params.setMargins(0, 0, 0, 0);
                            }

                            layTitle.setBackground(G.resources.getDrawable(backColor));
                            layTitle.setLayoutParams(params);
                        }
                    });
                    // Index 0 puts the guide above every service row, wherever its key appears in
                    // the JSON.
                    layChargeKind.addView(layHeaderView, 0);
                } else {
                    LinearLayout layServicesView = (LinearLayout) G.inflater.inflate(R.layout.view_operator_services, null);
                    layServicesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final LinearLayout layContent = layServicesView.findViewById(R.id.layoutContent);
                    TextView txtServiceKind = layServicesView.findViewById(R.id.txtServiceKind);
                    layContent.setBackground(G.resources.getDrawable(defaultColor));

                    txtServiceKind.setText(title);
                    // The entry's value travels with the row as its tag and is read back on click.
                    layContent.setTag(value);
                    layContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click reads the row text from the first child and the code from
                            // the tag; the cast requires the layout to keep its title TextView as
                            // the first child.
                            LinearLayout layout = (LinearLayout) v;
                            TextView textView = (TextView) layout.getChildAt(0);
                            final String serviceTitle = textView.getText().toString();
                            final String code = layout.getTag().toString();

                            // USSD codes are dialed directly or after filling in their placeholders
                            if (code.startsWith("*") || code.startsWith("#")) {
                                // Any placeholder word means the user must supply values first; a
                                // code with none is dialed as it stands. For example a code
                                // holding "pin" opens the input dialog, while one without any of
                                // these words is called at once.
                                if (!code.contains("number") && !code.contains("numbers") && !code.contains("code")
                                        && !code.contains("pin")) {
                                    // Without CALL_PHONE nothing is dialed here; once the
                                    // explanation is acknowledged, PermissionsResultActivity
                                    // receives the code under the key "operator".
                                    if (ContextCompat.checkSelfPermission(G.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(G.currentActivity, G.context).setType("simpleDialog")
                                                .setTitle(G.resources.getString(R.string.attention));
                                        customDialogBuilder.setCancelable(false);
                                        customDialogBuilder.setMessage("", G.resources.getString(R.string.services_permission_description));
                                        LinearLayout layUnderstand = (LinearLayout) G.inflater.inflate(R.layout.view_understand, null);
                                        final Button btnUnderstand = layUnderstand.findViewById(R.id.btnUnderstand);
                                        customDialogBuilder.setFooterView(layUnderstand);
                                        final Dialog dlg = customDialogBuilder.show();

                                        btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dlg.dismiss();
                                                Intent intent = new Intent(G.currentActivity, PermissionsResultActivity.class);
                                                intent.putExtra("service", "operatorsServices");
                                                intent.putExtra("operator", code);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        // '#' has to be encoded inside a tel: URI
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code.replace("#", Uri.encode("#"))));
                                        startActivity(intent);
                                    }
                                } else {
                                    openInputDialog(serviceTitle, code);
                                }
                            } else {
                                // Non-USSD values: one fixed title opens InternetPackageActivity,
                                // a title containing another fixed phrase opens TopUpActivity in
                                // its WiMax mode, and any other value is taken as nested JSON.
                                if (serviceTitle.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a")) {
                                    Intent intent = new Intent(G.context, InternetPackageActivity.class);
                                    intent.putExtra("operatorName", operatorName);
                                    startActivity(intent);
                                } else if (serviceTitle.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633")) {
                                    Intent intent = new Intent(G.context, TopUpActivity.class);
                                    intent.putExtra("activityName", "WiMax");
                                    intent.putExtra("activityTitle", serviceTitle);
                                    intent.putExtra("operatorName", operatorName);
                                    startActivity(intent);
                                } else {
                                    // Passes this entry's key and value; if the value is not JSON
                                    // text, openServicesDialog logs a JSONException and shows no
                                    // dialog.
                                    openServicesDialog(title, value);
                                }

                                // Only the two titles that open another activity clear G.isActive;
                                // opening the nested dialog leaves it unchanged.
                                if (serviceTitle.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a")
                                        || serviceTitle.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633")) {
                                    G.isActive = false;
                                }
                            }
                        }
                    });
                    // Service rows are appended, so they appear in the order returned by names().
                    layChargeKind.addView(layServicesView);
                }
            }
        } catch (JSONException e) {
            // A parse failure stops building the list; rows already added stay, and the error is
            // passed to ErrorLogger along with G.logEnabled.
            e.printStackTrace();
            ErrorLogger.logException("", "services details list exception: ", e, G.logEnabled);
        }
    }

    /**
     * Chooses the input labels and the confirm action from the placeholder words in a template.
     * The checks run from most to least specific because the words overlap: "old numbers" and
     * "destination numbers" both contain "number", and a transport template holds "pins" as well
     * as "amount". So "*2*old numbers*new numbers#" stops at the "old numbers" branch with two
     * labels. When nothing matches, inputLabels and action keep the values of the previous call.
     */
    private void prepareInputs(String value) {
        if (value.contains("new song code")) {
            inputLabels = new String[]{G.resources.getString(R.string.new_song_pin), G.resources.getString(R.string.old_song_pin)};
            action = "changeWaitingSong";
        } else if (value.contains("first song code")) {
            inputLabels = new String[]{G.resources.getString(R.string.song_pin)};
            action = "insertWaitingSong";
        } else if (value.contains("amount")) {
            // Three fields for pin, amount and destination number; the confirm step later replaces
            // "pins", "destination numbers" and "amount" in the template.
            inputLabels = new String[]{G.resources.getString(R.string.charge_pin_regex), G.resources.getString(R.string.amount_rial), G.resources.getString(R.string.intended_number)};
            action = "transportCharge";
        } else if (value.contains("old numbers")) {
            inputLabels = new String[]{G.resources.getString(R.string.old_number), G.resources.getString(R.string.new_number)};
            action = "changeNumber";
        } else if (value.contains("number")) {
            inputLabels = new String[]{G.resources.getString(R.string.intended_number)};
            action = "insertNumber";
        } else if (value.contains("pin")) {
            inputLabels = new String[]{G.resources.getString(R.string.charge_pin_regex)};
            action = "insertPin";
        }
    }

    /**
     * Shows a nested service list in a dialog, built like onCreate's list, except that every row
     * dials its code as it stands, with no placeholder handling. The dialog is shown only after
     * all rows are added, and a JSONException means it is not shown at all.
     */
    private void openServicesDialog(String dialogTitle, String servicesJson) {
        try {
            // Header colour comes from a colour resource named after the operator, for example
            // "charge_abc_default".
            int defaultColor = G.resources.getIdentifier("charge_" + operatorName.toLowerCase() + "_default", "color", getPackageName());

            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(G.currentActivity, G.context);
            customDialogBuilder.setCancelable(false);
            customDialogBuilder.setTitle(dialogTitle);
            customDialogBuilder.setType("custom");
            customDialogBuilder.setHeaderColor(defaultColor);
            // Rows are collected in this vertical container, which becomes the dialog's custom
            // view at the end.
            LinearLayout layInsert = new LinearLayout(G.context);
            layInsert.setOrientation(LinearLayout.VERTICAL);
            layInsert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            JSONObject jsonObj = new JSONObject(servicesJson);
            for (int i = 0; i < jsonObj.names().length(); i++) {
                final String title = jsonObj.names().getString(i);
                final String value = jsonObj.get(jsonObj.names().getString(i)).toString();

                if (title.equals("\u0631\u0627\u0647\u0646\u0645\u0627")) {
                    LinearLayout layHeaderView = (LinearLayout) G.inflater.inflate(R.layout.view_services_header, null);
                    layHeaderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final LinearLayout layGuide = layHeaderView.findViewById(R.id.layoutGuide);
                    final LinearLayout layTitle = layHeaderView.findViewById(R.id.layoutTitle);
                    TextView txtHeader = layHeaderView.findViewById(R.id.txtHeader);
                    TextView txtGuide = layHeaderView.findViewById(R.id.txtGuide);
                    layTitle.setBackground(G.resources.getDrawable(defaultColor));

                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layTitle.getLayoutParams();
                    final int bottomMargin = params.bottomMargin;

                    int collapseColor = G.resources.getIdentifier("button_" + operatorName.toLowerCase() + "_expand_border", "drawable", getPackageName());

                    txtHeader.setText(title);
                    // Plain text here, unlike the HTML guide in onCreate, so any links in it are
                    // not tappable.
                    txtGuide.setText(value);

                    layTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int backColor;
                            if (layGuide.getVisibility() == View.VISIBLE) {
                                layGuide.setVisibility(View.GONE);
                                backColor = defaultColor;
                                params.setMargins(0, 0, 0, bottomMargin);
                            } else {
                                layGuide.setVisibility(View.VISIBLE);
                                backColor = collapseColor;
                                params.setMargins(0, 0, 0, 0);
                            }

                            layTitle.setBackground(G.resources.getDrawable(backColor));
                            layTitle.setLayoutParams(params);
                        }
                    });
                    // The guide goes first inside the dialog too, regardless of JSON order.
                    layInsert.addView(layHeaderView, 0);
                } else {
                    LinearLayout layServicesView = (LinearLayout) G.inflater.inflate(R.layout.view_operator_services, null);
                    layServicesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final LinearLayout layContent = layServicesView.findViewById(R.id.layoutContent);
                    TextView txtServiceKind = layServicesView.findViewById(R.id.txtServiceKind);
                    layContent.setBackground(G.resources.getDrawable(defaultColor));

                    txtServiceKind.setText(title);
                    layContent.setTag(value);
                    layContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The code comes from the tapped row's tag, so each listener dials its
                            // own entry.
                            final String operatorCode = v.getTag().toString();
                            // Same permission path as onCreate's rows; this path dismisses only
                            // the explanation dialog, not the nested list.
                            if (ContextCompat.checkSelfPermission(G.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(G.currentActivity, G.context).setType("simpleDialog")
                                        .setTitle(G.resources.getString(R.string.attention));
                                customDialogBuilder.setCancelable(false);
                                customDialogBuilder.setMessage("", G.resources.getString(R.string.services_permission_description));
                                LinearLayout layUnderstand = (LinearLayout) G.inflater.inflate(R.layout.view_understand, null);
                                final Button btnUnderstand = layUnderstand.findViewById(R.id.btnUnderstand);
                                customDialogBuilder.setFooterView(layUnderstand);
                                final Dialog dlg = customDialogBuilder.show();

                                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                        Intent intent = new Intent(G.currentActivity, PermissionsResultActivity.class);
                                        intent.putExtra("service", "operatorsServices");
                                        intent.putExtra("operator", operatorCode);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + operatorCode.replace("#", Uri.encode("#"))));
                                startActivity(intent);
                            }
                        }
                    });
                    layInsert.addView(layServicesView);
                }
            }

            // The dialog is shown once every row is in place; the returned Dialog is not kept.
            customDialogBuilder.setCustomView(layInsert);
            customDialogBuilder.show();
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "services derails content list exception: ", e, G.logEnabled);
        }
    }

    /**
     * Builds a dialog with one field per label from prepareInputs, keeps the shared fields in step
     * with typing, and on confirm validates them for the current action, fills the template in
     * value and dials it.
     */
    private void openInputDialog(String title, final String value) {
        // accepts only Latin letters and digits
        InputFilter alphaNumericFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any rejected character makes the filter return "", which drops the whole
                // inserted chunk; returning null keeps it unchanged, per the InputFilter contract.
                // Pasting "12a!" is therefore rejected entirely because of the '!'.
                for (int k = start; k < end; k++) {
                    Pattern ps = Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*");
                    if (!ps.matcher(String.valueOf(source.charAt(k))).matches()) {
                        return "";
                    }
                }
                return null;
            }
        };
        int defaultColor = G.resources.getIdentifier("charge_" + operatorName.toLowerCase() + "_default", "color", getPackageName());

        CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(G.currentActivity, G.context);
        customDialogBuilder.setCancelable(false);
        customDialogBuilder.setTitle(title);
        customDialogBuilder.setType("custom");
        customDialogBuilder.setHeaderColor(defaultColor);
        // prepareInputs must run before the loop below reads inputLabels. Clearing the fields
        // stops values typed in an earlier dialog from passing this dialog's confirm checks.
        prepareInputs(value);
        pin = amount = songPin = oldNumber = newNumber = oldSongPin = newSongPin = destinationNumber = "";
        LinearLayout layInsert = new LinearLayout(G.context);
        layInsert.setOrientation(LinearLayout.VERTICAL);
        layInsert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each label yields one row; the label is both the visible name and the EditText tag that
        // the watcher compares against.
        for (final String label : inputLabels) {
            LinearLayout layInsertView = (LinearLayout) G.inflater.inflate(R.layout.view_insert_dialog, null);
            layInsertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final EditText edtHolder = layInsertView.findViewById(R.id.edtHolder);
            edtHolder.setTag(label);
            edtHolder.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher detaches itself while it may rewrite the text and reattaches at
                    // the end, so its own setText calls do not re-enter onTextChanged.
                    edtHolder.removeTextChangedListener(this);
                    // Phone fields get the alphanumeric filter, an 11-character cap and a number
                    // keyboard; since these are set inside the watcher, they apply from the first
                    // change onward.
                    if (edtHolder.getTag().equals(G.resources.getString(R.string.intended_number)) || edtHolder.getTag().equals(G.resources.getString(R.string.old_number)) ||
                            edtHolder.getTag().equals(G.resources.getString(R.string.new_number))) {
                        edtHolder.setFilters(new InputFilter[]{alphaNumericFilter, new InputFilter.LengthFilter(11)});
                        edtHolder.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        // Short texts that are not an integer are cleared; a single "a" fails
                        // Integer.parseInt and the field is emptied.
                        if (s.length() < 2) {
                            try {
                                Integer.parseInt(s.toString());
                            } catch (NumberFormatException e) {
                                edtHolder.setText("");
                            }
                        }
                    }

                    // The amount is reformatted with G.formatPrice on every change and written
                    // back; the detached watcher keeps that setText from looping. The confirm step
                    // strips the separators again before dialing.
                    if (edtHolder.getTag().equals(G.resources.getString(R.string.amount_rial))) {
                        amount = G.formatPrice(s.toString());
                        edtHolder.setText(amount);
                    }

                    // Each remaining tag check copies the raw text into the field that the confirm
                    // step reads for its action.
                    if (edtHolder.getTag().equals(G.resources.getString(R.string.song_pin))) {
                        songPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.new_song_pin))) {
                        newSongPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.old_song_pin))) {
                        oldSongPin = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.old_number))) {
                        oldNumber = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.new_number))) {
                        newNumber = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.intended_number))) {
                        destinationNumber = s.toString();
                    }

                    if (edtHolder.getTag().equals(G.resources.getString(R.string.charge_pin_regex))) {
                        pin = s.toString();
                    }

                    // setText above can move the cursor; this puts it back after the last
                    // character so typing continues at the end.
                    if (edtHolder.length() > 0) edtHolder.setSelection(edtHolder.length());

                    edtHolder.addTextChangedListener(this);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            TextView txtName = layInsertView.findViewById(R.id.txtName);
            txtName.setText(label);
            layInsert.addView(layInsertView);
        }

        // Footer with return and confirm buttons; dlg is kept so the confirm and permission paths
        // can close the input dialog.
        customDialogBuilder.setCustomView(layInsert);
        LinearLayout layInsertFooter = (LinearLayout) G.inflater.inflate(R.layout.view_confirm_insert_dialog, null);
        layInsertFooter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final Button btnReturn = layInsertFooter.findViewById(R.id.btnReturn);
        final Button btnConfirm = layInsertFooter.findViewById(R.id.btnConfirm);
        customDialogBuilder.setFooterView(layInsertFooter);
        final Dialog dlg = customDialogBuilder.show();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case checks its fields in a fixed order and returns early on the first
                // failure, leaving the dialog open for correction, so dialCode is set only when
                // every check for that action passes.
                String warning = G.resources.getString(R.string.please_fill_all_blanks);

                switch (action) {
                    case "transportCharge":
                        if (!pin.equals("") && !destinationNumber.equals("") && !amount.equals("")) {
                            // Numbers shorter than 11 characters are rejected before the operator
                            // check; "0912000" stops here with the not_valid_phone toast.
                            if (destinationNumber.length() < 11) {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // G.isValidPhone receives the upper-cased operator name; a false
                            // result simply returns, with no toast from this code.
                            if (G.isValidPhone(destinationNumber, operatorName.toUpperCase(), true)) {
                                // Every placeholder is replaced with String.replace, which changes
                                // all occurrences. For example, template "*1*pins*destination
                                // numbers*amount#" with pin "55" and number "09120000000" becomes
                                // "*1*55*09120000000*<amount>#". The amount goes in as plain
                                // digits, without the separators shown in the field.
                                dialCode = value.replace("pins", pin).replace("destination numbers", destinationNumber).replace("amount", G.stripSeparators(amount));
                            } else {
                                return;
                            }
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case "insertPin":
                        if (!pin.equals("")) {
                            // Single-field cases only require their field to be non-empty before
                            // substitution.
                            dialCode = value.replace("pin", pin);
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case "insertNumber":
                        if (!destinationNumber.equals("")) {
                            if (destinationNumber.length() < 11) {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (G.isValidPhone(destinationNumber, operatorName.toUpperCase(), true)) {
                                // Replaces the word "number": "*3*number#" with "09120000000"
                                // becomes "*3*09120000000#".
                                dialCode = value.replace("number", destinationNumber);
                            } else {
                                return;
                            }
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case "changeNumber":
                        if (!oldNumber.equals("") && !newNumber.equals("")) {
                            // Both numbers need at least 11 characters, then both must pass
                            // validation, and only then is equality checked; identical valid
                            // numbers give the same_cellphone toast.
                            if (oldNumber.length() >= 11 && newNumber.length() >= 11) {
                                if (G.isValidPhone(oldNumber, operatorName.toUpperCase(), true) && G.isValidPhone(newNumber, operatorName.toUpperCase(), true)) {
                                    if (oldNumber.equals(newNumber)) {
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.same_cellphone), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // The old number is substituted first, then the new one, using
                                    // the words prepareInputs and the labels are built around.
                                    dialCode = value.replace("old numbers", oldNumber).replace("new numbers", newNumber);
                                } else {
                                    return;
                                }
                            } else {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case "changeWaitingSong":
                        if (!oldSongPin.equals("") && !newSongPin.equals("")) {
                            // Identical old and new song codes are rejected before anything is
                            // substituted.
                            if (oldSongPin.equals(newSongPin)) {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.same_code), Toast.LENGTH_LONG).show();
                                return;
                            }

                            dialCode = value.replace("old song code", oldSongPin).replace("new song code", newSongPin);
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case "insertWaitingSong":
                        if (!songPin.equals("")) {
                            dialCode = value.replace("first song code", songPin);
                        } else {
                            Toast.makeText(G.currentActivity, warning, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    // An action without its own case sets nothing here and goes straight to the
                    // dial check.
                    default:
                        break;
                }

                if (!dialCode.equals("")) {
                    // Without CALL_PHONE an explanation dialog appears over the input dialog;
                    // acknowledging it closes both and passes the finished code to
                    // PermissionsResultActivity under the key "operator".
                    if (ContextCompat.checkSelfPermission(G.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        CustomDialogBuilder customDialogBuilder2 = new CustomDialogBuilder(G.currentActivity, G.context).setType("simpleDialog")
                                .setTitle(G.resources.getString(R.string.attention));
                        customDialogBuilder2.setCancelable(false);
                        customDialogBuilder2.setMessage("", G.resources.getString(R.string.call_permission_description));
                        LinearLayout layUnderstand = (LinearLayout) G.inflater.inflate(R.layout.view_understand, null);
                        final Button btnUnderstand = layUnderstand.findViewById(R.id.btnUnderstand);
                        customDialogBuilder2.setFooterView(layUnderstand);
                        final Dialog dlg2 = customDialogBuilder2.show();
                        // A final copy for the inner listener, so it sends the code as built now
                        // even if dialCode is later overwritten by another dialog.
                        final String dialCode2 = dialCode;

                        btnUnderstand.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                                dlg2.dismiss();
                                Intent intent = new Intent(G.currentActivity, PermissionsResultActivity.class);
                                intent.putExtra("service", "operatorsServices");
                                intent.putExtra("operator", dialCode2);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // With permission granted, the call starts first and the input dialog is
                        // closed afterwards.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialCode.replace("#", Uri.encode("#"))));
                        startActivity(intent);
                        dlg.dismiss();
                    }
                }
            }
        });
        // Return only closes the dialog; the typed values remain in the fields until the next
        // openInputDialog clears them.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
}
