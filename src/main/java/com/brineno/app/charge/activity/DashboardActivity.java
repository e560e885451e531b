/*
 * Runs the dashboard screen. On creation it restores saved dialogs or runs a one-time startup
 * check, fills up to eight service slots from stored or bundled app data, wires the drawer items,
 * shows saved purchase reports and posts the FCM token. The update flow runs from
 * checkDownloadRequest to showUpdateDialog, startDownload, a download on its own thread, and
 * installApk, which checks signatures before opening the installer. forceUpdate and
 * downloadCancelled are shared with CloseAppClickListener, onResume and the permission callback.
 * updateEnabled, cleared on back, stops a pending delayed check from showing its dialog.
 */
package com.brineno.app.charge.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.room.Room;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import app.charge.result.PurchaseResultActivity;
import androidx.legacy.app.ActionBarDrawerToggle;
import helper.ActivityHelper;
import network.HttpRequestBuilder;
import network.RequestCallback;
import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import app.dortaro.FileDownloader;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main page that contains all the services in the program like
 * "pay_bill" or "charge_pin" or etc. With the drawer_layout you can go to news page,
 * user info page and other page
 */

public class DashboardActivity extends PurchaseResultActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private TextView newsCountView;
    private TextView ticketCountView;
    private LinearLayout shareAppLayout;
    private LinearLayout shareDividerLayout;
    private LinearLayout ticketCountLayout;
    /**
     * Number of the next slot to fill, from layout1 to layout8; setupServiceLayouts raises it
     * after each service and setupServiceLayout lowers it for an unknown service name, so that
     * slot is reused.
     */
    private int serviceLayoutIndex = 1;

    /**
     * Null until showOperatorDialog first runs; onSaveInstanceState checks for null before asking
     * whether the dialog is showing.
     */
    private Dialog operatorDialog = null;
    private Dialog operatorChooserDialog;
    private AlertDialog updateDialog;
    private SharedPreferences disablePreferences;
    private SharedPreferences.Editor disablePreferencesEditor;
    /**
     * Cleared in onBackPressed so that the update check, posted with a two second delay, shows
     * nothing after the user has left.
     */
    private boolean updateEnabled = true;
    /**
     * True when the installed version is below the minimum; set in showUpdateDialog and read when
     * the download starts, in onResume and in the permission result.
     */
    boolean forceUpdate = false;
    /**
     * Written by CloseAppClickListener and read by the download's onFailure callback.
     */
    boolean downloadCancelled = false;


    /**
     * Shows or hides the share item and its divider from the "sharing" flag under "features" in
     * the app data, taken from the "data" preference or, when that is empty, from the bundled
     * asset.
     */
    private void updateShareVisibility() {

        SharedPreferences preferences = G.context.getSharedPreferences("share_preferences", MODE_PRIVATE);
        String jsonString = preferences.getString("data", "");

        String customJsonContent = G.readAsset("assumptions/applicationInitializeDataNew.json");

        try {

            JSONObject jsonObject;

            // An empty stored string means no app data has been saved, so the bundled asset takes
            // its place.
            if (jsonString.equals("")) {
                jsonObject = new JSONObject(customJsonContent);
            } else {
                jsonObject = new JSONObject(jsonString);
            }

            JSONObject features = jsonObject.getJSONObject("features");
            boolean isSharing = features.getBoolean("sharing");

            // The views stay null until onCreate looks them up; the divider is assumed found
            // whenever the share item is.
            if (shareAppLayout != null) {

                if (isSharing) {
                    shareAppLayout.setVisibility(View.VISIBLE);
                    shareDividerLayout.setVisibility(View.VISIBLE);
                } else {
                    shareAppLayout.setVisibility(View.GONE);
                    shareDividerLayout.setVisibility(View.GONE);
                }

            }

        } catch (JSONException jsonException) {
            // Malformed JSON or a missing key lands here and hides sharing, so the feature is off
            // unless the data turns it on.
            jsonException.printStackTrace();
            if (shareAppLayout != null) {
                shareAppLayout.setVisibility(View.GONE);
                shareDividerLayout.setVisibility(View.GONE);
            }
            ErrorLogger.logException("", "share app status exception: ", jsonException, G.logEnabled);
        }
    }

    /**
     * Shows the purchase result dialog for every report
     * saved in the "sms" shared preference
     */

    private void showSmsReports() {

        // The list defaults to "[]", so with nothing stored the loop runs zero times.
        SharedPreferences reportPreferences = getSharedPreferences("sms", MODE_PRIVATE);
        String reportList = reportPreferences.getString("report_list", "[]");

        try {
            JSONArray jsonArray = new JSONArray(reportList);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject item = jsonArray.getJSONObject(i);

                String jsonObjectString = item.getString("jsonObject");
                String purchaseKind = item.getString("purchaseKind");
                String tableName = item.getString("tableName");
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                // Only the "pin" and "topup" tables count as charges; any other table name passes
                // false.
                boolean isCharge = tableName.equals("pin") || tableName.equals("topup");
                // One dialog is shown per saved report, in list order; the stored list is left
                // unchanged.
                showPurchaseDialog(this, jsonObject, tableName, purchaseKind, true, isCharge, true);

            }
        } catch (JSONException jsonException) {

            /**
             * The saved list can't be parsed as a json array,
             * so the saved values are removed and the error is logged
             */

            jsonException.printStackTrace();
            // An item missing any of the three keys also throws, so the whole list is reset even
            // if earlier items were already shown.
            SharedPreferences.Editor editor = reportPreferences.edit();
            editor.putString("report_list", "[]");
            editor.apply();
            ErrorLogger.logException("", "show sms report by shared preference exception: ", jsonException, G.logEnabled);

        }
    }


    /**
     * This method receive the download link
     * and creates the dialog which show the progress
     *
     * @param url link to download the app
     * @param forceUpdate a boolean that if true means this is important update
     */

    private void startDownload(final String url, final boolean forceUpdate) {

        // The dialog is not cancelable, so during a download it closes only on completion or
        // through the cancel control handled by CloseAppClickListener.
        final Dialog progressDialog = new Dialog(G.currentActivity);

        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.downloader_dialog);
        progressDialog.setCancelable(false);

        final ProgressBar progressBar = progressDialog.findViewById(R.id.downlloaderDialog_Progress);
        LinearLayout cancelLayout = progressDialog.findViewById(R.id.downlloaderDialogCancel);
        final ChrTextView downloadedView = progressDialog.findViewById(R.id.downloaderDialog_Downloaded);
        final ChrTextView txtMbView = progressDialog.findViewById(R.id.txtMb);
        final ChrTextView percentView = progressDialog.findViewById(R.id.txtPercent);
        final String directory = G.downloadDirectory; //Directory which the file will be saved in
        final FileDownloader fileDownloader = new FileDownloader();

        // The listener captures the dialog views: onComplete closes the dialog and hands off to
        // installApk, onProgress refreshes the bar and sizes, and onFailure picks its toast from
        // downloadCancelled.
        FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {

            @Override
            public void onComplete(File file) {
                progressDialog.cancel();
                // installApk looks for the file in the cache directory's images folder, named
                // after G.latestVersion with an .apk suffix, the same value passed as the file
                // name below.
                installApk();
            }

            @Override
            public void onProgress(long totalSize, long downloadedSize, int progress) {
                progressBar.setProgress(progress);

                percentView.setText("% " + progress);
                // formatSize turns both byte counts into megabytes with one decimal, so 3,145,728
                // of 10,485,760 bytes shows as 3.0 and 10.0.
                downloadedView.setText(formatSize(downloadedSize) + " " + "از" + " " + formatSize(totalSize));
                txtMbView.setText("مگابایت");
            }

            @Override
            public void onFailure() {

                if (downloadCancelled) {
                    PurchaseResultActivity.showToast(getString(R.string.downloadCanceled));
                } else {
                    PurchaseResultActivity.showToast(getString(R.string.unknown_error));
                }

            }

        };

        // forceUpdate decides whether cancel asks to close the app; the same downloader and dialog
        // are handed over so the listener can stop both.
        cancelLayout.setOnClickListener(new CloseAppClickListener(DashboardActivity.this, forceUpdate, cancelLayout, fileDownloader, progressDialog));

        // The download runs on a new thread so the transfer is off the UI thread; the dialog is
        // shown right after the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // G.latestVersion is turned into a string and used as the file name.
                fileDownloader.download(url, G.latestVersion + "", directory, listener);
            }
        }).start();
        progressDialog.show();

    }

    /**
     * Shows the stored ticket count in its badge, or hides the badge when the count is zero or was
     * never stored.
     */
    private void updateTicketCount() {

        SharedPreferences sharedPreferences = G.context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        int ticketCount = sharedPreferences.getInt("ticket_count", 0);

        // The views are looked up here if the fields are still null, so the method does not depend
        // on onCreate having set them.
        if (ticketCountLayout == null) {
            ticketCountLayout = findViewById(R.id.layTicketCount);
        }

        if (ticketCountView == null) {
            ticketCountView = findViewById(R.id.txtTicketCount);
        }

        if (ticketCount == 0) {
            ticketCountLayout.setVisibility(View.GONE);
        } else {
            ticketCountLayout.setVisibility(View.VISIBLE);
            ticketCountView.setText(String.valueOf(ticketCount));
        }
    }

    /**
     * Shows the exit dialog with the stored message when the disable preferences mark the app as
     * disabled; otherwise does nothing.
     */
    private void showDisabledMessage() {
        if (disablePreferences.getBoolean("disable", false)) {
            showExitDialog(disablePreferences.getString("error_message", ""));
        }
    }

    /**
     * Checks the current version with last version in server
     * If there is an upgrade, then shows the update dialog
     */

    private void checkDownloadRequest() {

        // Stays false below Android 8, where the delayed check does not consult it.
        boolean canRequestInstalls = false;

        try {

            // The package-install query exists only from Android 8, so older versions skip it; an
            // exception leaves the flag false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                PackageManager packageManager = getPackageManager();
                packageManager.canRequestPackageInstalls();
                canRequestInstalls = true;

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        ErrorLogger.log("", "request download dialog: " + canRequestInstalls, G.logEnabled);
        ErrorLogger.log("", "version: " + G.latestVersion, G.logEnabled);
        ErrorLogger.log("", "last version: " + G.getAppVersion(), G.logEnabled);

        // Copied into a final local because the anonymous Runnable below can capture only final
        // values.
        final boolean finalCanInstall = canRequestInstalls;

        // checks current version and last version after a short delay

        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Example: with latest version 15 and installed 14 the dialog is considered; an
                // equal or lower latest version shows nothing.
                if (G.latestVersion > G.getAppVersion()) {

                    // Below Android 8 a newer version always shows the dialog; from Android 8 on
                    // it shows only when the install flag above was set.
                    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
                            finalCanInstall) {

                        showUpdateDialog();

                    }
                }
            }
        }, 2000);

    }

    /**
     * Returns the services listed in the app data,
     * in the default order of the dashboard
     *
     * @return String array of the services to show
     */

    private String[] getDashboardServices() {

        String[] defaultServices;

        try {

            SharedPreferences sharedPreferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String jsonString = sharedPreferences.getString("data", "");
            // The fixed dashboard order; the result follows this order, not the order in the app
            // data.
            defaultServices = new String[]{"Pin", "TopUp", "InternetPackage", "Bill", "Charity",
                    "OtherProducts", "Reports", "OperatorsServices"};

            String customJsonContent = G.readAsset("assumptions/applicationInitializeDataNew.json");

            JSONObject jsonObject;

            if (jsonString.equals("")) {
                jsonObject = new JSONObject(customJsonContent);
            } else {
                jsonObject = new JSONObject(jsonString);
            }

            JSONArray mainServices = jsonObject.getJSONArray("mainServices");

            // getJSONArray throws rather than returning null for a missing key, so a missing list
            // ends in the catch block; only an empty array returns the defaults here.
            if (mainServices == null || mainServices.length() <= 0) {
                return defaultServices;
            }

            // Sized to the app data list, so names not among the defaults leave trailing null
            // entries that setupServiceLayouts skips; for example ["Bill","Pin","News"] gives
            // ["Pin","Bill",null].
            String[] services = new String[mainServices.length()];
            int index = 0;

            for (String defaultService : defaultServices) {

                // Each match uses up one app data entry, so index never passes the array size; a
                // name listed twice in the app data is placed twice.
                for (int i = 0; i < mainServices.length(); i++) {

                    if (defaultService.equals(mainServices.getString(i))) {
                        services[index] = defaultService;
                        index++;
                    }
                }
            }

            return services;

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            defaultServices = new String[]{"Pin", "TopUp", "InternetPackage", "Bill", "Charity",
                    "OtherProducts", "Reports", "OperatorsServices"};
            ErrorLogger.logException("", "dashboard content dictionary  exception: ", jsonException, G.logEnabled);
            return defaultServices;
        }

    }

    /**
     * Fills one numbered slot with a service's title, icon and background and makes it open that
     * service's activity; an unknown slot name leaves all three views null, and an unknown service
     * gives its slot number back.
     */
    private void setupServiceLayout(String layout, final String serviceName) {

        final ImageView serviceImageView;
        final TextView serviceTitleView;
        final LinearLayout serviceLayout;
        String serviceTitle = "";
        Drawable serviceIcon = null;
        Drawable serviceBackground = null;

        switch (layout) {

            case "layout1":
                serviceImageView = findViewById(R.id.img1);
                serviceTitleView = findViewById(R.id.txt1);
                serviceLayout = findViewById(R.id.layout1);
                break;

            case "layout2":
                serviceImageView = findViewById(R.id.img2);
                serviceTitleView = findViewById(R.id.txt2);
                serviceLayout = findViewById(R.id.layout2);
                break;

            case "layout3":
                serviceImageView = findViewById(R.id.img3);
                serviceTitleView = findViewById(R.id.txt3);
                serviceLayout = findViewById(R.id.layout3);
                break;

            case "layout4":
                serviceImageView = findViewById(R.id.img4);
                serviceTitleView = findViewById(R.id.txt4);
                serviceLayout = findViewById(R.id.layout4);
                break;

            case "layout5":
                serviceImageView = findViewById(R.id.img5);
                serviceTitleView = findViewById(R.id.txt5);
                serviceLayout = findViewById(R.id.layout5);
                break;

            case "layout6":
                serviceImageView = findViewById(R.id.img6);
                serviceTitleView = findViewById(R.id.txt6);
                serviceLayout = findViewById(R.id.layout6);
                break;

            case "layout7":
                serviceImageView = findViewById(R.id.img7);
                serviceTitleView = findViewById(R.id.txt7);
                serviceLayout = findViewById(R.id.layout7);
                break;

            case "layout8":
                serviceImageView = findViewById(R.id.img8);
                serviceTitleView = findViewById(R.id.txt8);
                serviceLayout = findViewById(R.id.layout8);
                break;

            // Past layout8 there is no view, so the service is not shown and the slot number is
            // not given back.
            default:
                serviceImageView = null;
                serviceTitleView = null;
                serviceLayout = null;

        }

        switch (serviceName) {

            case "Pin":
                serviceTitle = getResources().getString(R.string.charge_pin);
                serviceIcon = getResources().getDrawable(R.drawable.ic_charge_pin);
                serviceBackground = getResources().getDrawable(R.drawable.button_charge_pin);
                break;

            case "TopUp":
                serviceTitle = getResources().getString(R.string.charge_topup);
                serviceIcon = getResources().getDrawable(R.drawable.ic_charge_topup);
                serviceBackground = getResources().getDrawable(R.drawable.button_charge_topup);
                break;

            case "InternetPackage":
                serviceTitle = getResources().getString(R.string.internet_packages);
                serviceIcon = getResources().getDrawable(R.drawable.ic_internet_package);
                serviceBackground = getResources().getDrawable(R.drawable.button_internet_packages);
                break;

            case "Bill":
                serviceTitle = getResources().getString(R.string.pay_bill);
                serviceIcon = getResources().getDrawable(R.drawable.ic_pay_bill);
                serviceBackground = getResources().getDrawable(R.drawable.button_pay_bill);
                break;

            case "Charity":
                serviceTitle = getResources().getString(R.string.charity);
                serviceIcon = getResources().getDrawable(R.drawable.ic_charity);
                serviceBackground = getResources().getDrawable(R.drawable.button_charity);
                break;

            case "OtherProducts":
                serviceTitle = getResources().getString(R.string.other_products);
                serviceIcon = getResources().getDrawable(R.drawable.ic_other_products);
                serviceBackground = getResources().getDrawable(R.drawable.button_other_products);
                break;

            case "Reports":
                serviceTitle = getResources().getString(R.string.reports);
                serviceIcon = getResources().getDrawable(R.drawable.ic_reports);
                serviceBackground = getResources().getDrawable(R.drawable.button_reports);
                break;

            case "OperatorsServices":
                serviceTitle = getResources().getString(R.string.operator_services);
                serviceIcon = getResources().getDrawable(R.drawable.ic_operator_services);
                serviceBackground = getResources().getDrawable(R.drawable.button_operators_services);
                break;

        }

        // A null background means the service name matched none of the cases above.
        if (serviceBackground != null) {

            if (serviceLayout != null) {
                serviceLayout.setVisibility(View.VISIBLE);
                // The tag carries the service name to the click handler, which builds the activity
                // class name from it.
                serviceLayout.setTag(serviceName);
                serviceLayout.setBackground(serviceBackground);
                serviceImageView.setImageDrawable(serviceIcon);
                serviceTitleView.setText(serviceTitle);

                serviceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);

                        // The activity is found by reflection as the tag plus "Activity" in this
                        // package, so "Pin" opens PinActivity and "OperatorsServices" is shortened
                        // to open OperatorsActivity.
                        String tag = view.getTag().toString();
                        if (tag.equals("OperatorsServices")) {
                            tag = "Operators";
                        }

                        try {

                            // this.getClass() is the anonymous listener, which sits in the same
                            // package as DashboardActivity.
                            Intent intent = new Intent(DashboardActivity.this, Class.forName
                                    (this.getClass().getPackage().getName() + "." + tag + "Activity"));

                            // A bill payment starts with G.billId and G.paymentId cleared, so values
                            // from an earlier bill do not carry over.
                            if (view.getTag().toString().equals("Bill")) {
                                G.billId = "";
                                G.paymentId = "";
                                intent.putExtra("activity_name", G.resources.getString(R.string.pay_bill));
                            }

                            // Marks the dashboard as not visible before the next activity starts,
                            // as every navigation in this class does.
                            G.dashboardVisible = false;

                            startActivity(intent);

                        } catch (ClassNotFoundException classNotFoundException) {
                            classNotFoundException.printStackTrace();
                            // A service without a matching activity class shows the coming-soon
                            // toast instead of crashing.
                            Toast.makeText(G.currentActivity, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();

                            ErrorLogger.logException("", "Class Not Found Exception: ", classNotFoundException, G.logEnabled);
                        }

                    }
                });
            }
        } else {
            serviceLayoutIndex--;
        }
    }

    /**
     * Opens the messenger screen for a ticket id delivered in the launch intent's extras, passing
     * empty status and message.
     */
    private void handleTicketIntent() {

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            // With no extras or no ticket id the dashboard stays as it is.
            if (bundle.get("ticket_id") != null) {

                String ticketId = bundle.getString("ticket_id");

                Intent intent = new Intent(DashboardActivity.this, MessengerActivity.class);

                intent.putExtra("ticket_id", ticketId);
                intent.putExtra("ticket_status", "");
                intent.putExtra("message", "");
                startActivity(intent);

            }

        }
    }

    /**
     * When launched from the splash screen, cancels every notification whose id is stored in the
     * "values" set.
     */
    private void clearSmsNotifications() {

        if (getIntent() != null && getIntent().hasExtra("previous_activity")) {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                String previousActivityName = extras.getString("previous_activity");

                // Any other previous screen leaves the notifications in place.
                if (previousActivityName.equals("splash")) {

                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                    Set<String> ids = sharedPreferences.getStringSet("values", new HashSet<String>());

                    for (String id : ids) {
                        // Each stored id must be a decimal string for parseInt to accept it.
                        notificationManager.cancel(Integer.parseInt(id));
                    }

                }
            }
        }
    }

    /**
     * Posts the FCM token only while the "fcm_sent" flag is false; a "Success" response sets it
     * true so later runs skip the request, and each failure path sets it false so the next run
     * tries again.
     */
    private void sendFcmToken() {

        final SharedPreferences preferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        String token = "";

        String fcmToken = preferences.getString("fcm_token", G.defaultFcmToken);
        String userToken = preferences.getString("token", "");
        String guestToken = preferences.getString("guest_token", "");
        boolean tokenExists = true;

        // Only whether each token is empty is logged, never its value.
        ErrorLogger.log("", "user token: " + (TextUtils.isEmpty(userToken) ? "empty" : "present"), G.logEnabled);
        ErrorLogger.log("", "send fcm token: " + (TextUtils.isEmpty(fcmToken) ? "empty" : "present"), G.logEnabled);

        // The user token wins over the guest token; with neither there is nothing to authenticate
        // with and no request is sent.
        if (!userToken.equals("")) {

            token = userToken;

        } else {

            if (!guestToken.equals("")) {
                token = guestToken;
            } else {
                tokenExists = false;
            }
        }

        if (tokenExists && !preferences.getBoolean("fcm_sent", false)) {

            String url = G.getProtocol() + "://app-api.example/api/updateFcmToken";
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("fcmToken", fcmToken);
            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + token);
            header.put("Accept", "application/json");

            new HttpRequestBuilder()
                    .setContext(this)
                    .setUrl(url)
                    .setTimeout(20)
                    .setMethod(Request.Method.POST)
                    .setBodyType((byte) 1)
                    .setParams(postData)
                    .setHeaders(header)
                    .send(new RequestCallback() {
                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("fcm_sent", false);
                            editor.apply();
                            ErrorLogger.log("LOG", "dashboard send fcm token failure: " + errorMessage, G.logEnabled);
                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject, String contentAsString) {

                            ErrorLogger.log("LOG", "dashboard send fcm token success: " + contentAsString, G.logEnabled);

                            try {

                                // An empty response body leaves the flag as it was.
                                if (!contentAsString.equals("")) {

                                    SharedPreferences.Editor editor = preferences.edit();

                                    String responseModel;

                                    if (jsonObject.has("status")) {
                                        responseModel = jsonObject.getString("status");
                                    } else {
                                        responseModel = "";
                                    }

                                    // Only a "status" of exactly "Success" marks the token as
                                    // sent; a missing status counts as a failure.
                                    if (responseModel.equals("Success")) {
                                        editor.putBoolean("fcm_sent", true);
                                    } else {
                                        editor.putBoolean("fcm_sent", false);
                                        // If the error response has no "errorMessage", getString
                                        // throws and the catch block below records the failure.
                                        ErrorLogger.log("LOG", "dashboard send fcm token error: " + jsonObject.getString("errorMessage"), G.logEnabled);
                                    }
                                    editor.apply();
                                }

                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("fcm_sent", false);
                                editor.apply();
                                ErrorLogger.logException("LOG", "dashboard send fcm token exception: ", jsonException, G.logEnabled);
                            }

                        }
                    });
        }
    }

    /**
     * Fills the slots in order, one per service; null entries from getDashboardServices are
     * skipped without using a slot.
     */
    private void setupServiceLayouts() {

        // Shows one dashboard layout for every service
        String[] services = getDashboardServices();

        for (String service : services) {

            if (service == null) {
                continue;
            }

            // Example: ["Pin","Unknown","Bill"] puts Pin in layout1, tries layout2 for Unknown and
            // gives it back, then puts Bill in layout2.
            String layoutNumber = "layout" + serviceLayoutIndex;
            setupServiceLayout(layoutNumber, service);
            serviceLayoutIndex++;

        }
    }

    /**
     * Shows a dialog that asks for updating to new version
     * If the current version is below the minimum version, the update is forced
     * and the dialog has no cancel button
     */


    public void showUpdateDialog() {

        // updateEnabled is false after a back press, so a check still pending then shows nothing.
        if (updateEnabled) {

            // Not cancelable, so only the buttons close it; the download button reads forceUpdate
            // when tapped, after the lines below have set it.
            AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.downloadTitle))
                    .setMessage(getString(R.string.downloadText))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.downloadNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(G.downloadUrl, forceUpdate);
                        }
                    });

            // Example: installed 9 with minimum 10 forces the update and adds no "not now" button;
            // installed 10 adds it.
            if (G.getAppVersion() < G.minimumVersion) {
                forceUpdate = true;
            } else {
                forceUpdate = false;
                updateDialogBuilder.setNegativeButton(getString(R.string.notNow), null);
            }

            // Kept so onSaveInstanceState can tell whether it is showing.
            updateDialog = updateDialogBuilder.create();
            updateDialog.show();
        }

    }

    /**
     * Counts unread news and shows the number on the news badge; this method only ever shows the
     * badge, so onResume hides it first and a count of zero leaves it hidden.
     */
    public void updateNewsCount() {

        try {

            int count;

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {

                // Below Android 10 the count comes from a raw query for rows whose is_read is '0'.
                Cursor c = G.database.rawQuery("SELECT * FROM news WHERE is_read='0'", null);
                count = c.getCount();
                c.close();

            } else {

                // From Android 10 a Room database named "databases" is opened for each call and
                // closed after counting; main-thread queries are allowed because the count runs
                // directly in this call.
                final ChrDatabase database = Room.databaseBuilder(DashboardActivity.this, ChrDatabase.class, "databases")
                        .allowMainThreadQueries()
                        .build();

                count = database.newsDao().getPending().size();
                database.close();
            }

            if (count > 0) {
                newsCountView.setVisibility(View.VISIBLE);
                newsCountView.setText(String.valueOf(count));
            }

        } catch (Exception exception) {
            // Any failure only logs and leaves the badge as it was.
            exception.printStackTrace();
            ErrorLogger.logException("", "dashboard news exception: ", exception, G.logEnabled);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
     */
    protected void dialNumber(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

    @Override
    public void onBackPressed() {
        // super finishes the dashboard first; the exit state written after it is the same one
        // CloseAppClickListener writes.
        super.onBackPressed();

        SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("activeSection", "dashboard");
        editor.apply();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Clears the notification posted with id 0.
        notificationManager.cancel(0);

        G.sendEvent("exit", "dashboard");

        G.appRunning = false;
        // Keeps a delayed update check from showing its dialog after leaving.
        updateEnabled = false;
    }

    /**
     * Each branch compares the clicked view's id, so at most one matches; a view without a branch
     * only vibrates.
     */
    @Override
    public void onClick(View view) {

        Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        if (view.getId() == R.id.layFaq) {
            startActivity(new Intent(DashboardActivity.this, FaqActivity.class));
            G.dashboardVisible = false;
        }

        if (view.getId() == R.id.layNews) {
            startActivity(new Intent(DashboardActivity.this, NewsActivity.class));
            G.dashboardVisible = false;
        }

        if (view.getId() == R.id.laySupport) {
            startActivity(new Intent(DashboardActivity.this, CreateTicketActivity.class));
            G.dashboardVisible = false;
        }

        if (view.getId() == R.id.actionbarLogo) {
            // The drawer sits on the right edge, so the logo toggles that side.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }

        if (view.getId() == R.id.layRemainCharge) {
            showOperatorDialog();
        }


        if (view.getId() == R.id.layShareApp) {
            shareApp();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the shared purchase state and handles the launch intent, then restores saved
        // dialogs or runs the one-time startup check before building the service slots, drawer and
        // click handlers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        PurchaseResultActivity.stateHolder.reset();

        ActivityHelper.handleIntent(G.context, this, getIntent());

        finishTopActivity();

        disablePreferences = G.context.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        disablePreferencesEditor = disablePreferences.edit();

        // An "Exit" extra finishes and ends the process at once, so nothing after this runs.
        if (getIntent().getBooleanExtra("Exit", false)) {
            finish();
            System.exit(0);
        }

        // These flags come from onSaveInstanceState and bring back what was showing before the
        // activity was recreated.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean("save_dialog_state")) {
                showOperatorDialog();
            }

            // Set when the app was disabled at save time; the exit dialog comes back only if the
            // disable preference is still set.
            if (savedInstanceState.getBoolean("save_disable_state")) {

                if (G.isAppEnabled()) {
                    checkDownloadRequest();
                }

                if (disablePreferences.getBoolean("disable", false)) {
                    showExitDialog(disablePreferences.getString("error_message", ""));
                }
            }

            if (savedInstanceState.getBoolean("save_builder_state")) {

                if (G.isAppEnabled()) {
                    checkDownloadRequest();
                }

                // Marks startup as checked so the block below does not run the check again.
                G.startupChecked = true;
            }
        }


        // G.startupChecked is static and outlives the activity, so this check runs once per
        // process and not on every new dashboard.
        if (!G.startupChecked) {

            if (G.isAppEnabled()) {
                checkDownloadRequest();
            } else {
                showDisabledMessage();
            }

            G.startupChecked = true;
        }

        setupServiceLayouts();

        handleTicketIntent();

        clearSmsNotifications();

        drawerLayout = findViewById(R.id.drawerLayout);

        // onDrawerSlide is overridden empty, so sliding the drawer does no extra work through the
        // toggle.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.ic_drawer_right,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        newsCountView = findViewById(R.id.txtNewsCount);
        ticketCountView = findViewById(R.id.txtTicketCount);

        shareAppLayout = findViewById(R.id.layShareApp);
        shareDividerLayout = findViewById(R.id.layShareDiv);

        LinearLayout faqBtn = findViewById(R.id.layFaq);
        actionbarLogoLayout = findViewById(R.id.actionbarLogo);
        LinearLayout newsBtn = findViewById(R.id.layNews);
        ticketCountLayout = findViewById(R.id.layTicketCount);
        LinearLayout layRules = findViewById(R.id.layRules);
        LinearLayout layAboutUs = findViewById(R.id.layAboutUs);
        LinearLayout layUserInfoAll = findViewById(R.id.layUserInfo);
        LinearLayout supportBtn = findViewById(R.id.laySupport);
        LinearLayout layRemainCharge = findViewById(R.id.layRemainCharge);

        faqBtn.setOnClickListener(this);
        newsBtn.setOnClickListener(this);
        supportBtn.setOnClickListener(this);
        layUserInfoAll.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);

        actionbarLogoLayout.setOnClickListener(this);
        actionbarLogoLayout.setOnClickListener(this);
        layRemainCharge.setOnClickListener(this);

        // Runs after the share views are found, since it does nothing while they are null.
        updateShareVisibility();

        Runnable newsVisibilityTimer = new Runnable() {
            @Override
            public void run() {
                updateNewsCount();
            }
        };

        // The first news count runs half a second after creation.
        G.handler.postDelayed(newsVisibilityTimer, 500);

        final Vibrator vibrator = (Vibrator) G.context.getSystemService(Context.VIBRATOR_SERVICE);

        // Replaces the listener set from this class above, so the user info item opens
        // UserInfoActivity with "move" set to false.
        layUserInfoAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                Intent intent = new Intent(DashboardActivity.this, UserInfoActivity.class).putExtra
                        ("move", false);
                startActivity(intent);
                G.dashboardVisible = false;
            }
        });

        layAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
                G.dashboardVisible = false;
            }
        });

        layRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, RulesActivity.class));
                G.dashboardVisible = false;
            }
        });

        // Saved reports and the token post come last, after the views and listeners are in place.
        showSmsReports();
        sendFcmToken();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {

        super.onRequestPermissionsResult(requestCode, permissions, results);

        // A grant for request code 100 starts the download with the current forceUpdate value. An
        // interrupted request arrives with empty arrays and is ignored.
        if (requestCode == 100 && permissions.length > 0) {

            // Only the first permission of the request is checked.
            if (androidx.core.content.ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startDownload(G.downloadUrl, forceUpdate);
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        updateShareVisibility();

        // Once a forced update has been offered, resuming writes the exit state instead of
        // refreshing the badges.
        if (forceUpdate) {
            SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("activeSection", "dashboard");
            editor.apply();

            G.sendEvent("exit", "dashboard");
            G.appRunning = false;
        } else {
            updateTicketCount();
            // Hidden first because updateNewsCount only ever shows the badge; this clears a count
            // from before.
            newsCountView.setVisibility(View.GONE);
            updateNewsCount();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only dialogs that are showing are recorded, and the disabled state whose exit dialog
        // onCreate shows again; onCreate reads these flags back.
        savedInstanceState.putBoolean("save_disable_state", !G.isAppEnabled());
        if (operatorDialog != null) {
            if (operatorDialog.isShowing()) {
                savedInstanceState.putBoolean("save_dialog_state", true);
            }
        }
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                savedInstanceState.putBoolean("save_builder_state", true);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Converts a byte count to megabytes with one decimal in the default locale; for example
     * 1,572,864 becomes "1.5". Long arguments widen to float.
     */
    public String formatSize(float size) {
        String hrSize;

        float megabytes = size / 1024.0F / 1024.0F;
        hrSize = String.format("%.1f", megabytes);
        return hrSize;
    }


    protected void installApk() {

        String path = new File(G.currentActivity.getCacheDir(), "images") + "/" + G.latestVersion + ".apk";
        Uri uri;
        Intent install;

        // A file that fails the signature check never reaches the installer; the user sees only
        // the unknown-error toast.
        if (!isSignedAsThisApp(path)) {
            PurchaseResultActivity.showToast(getString(R.string.unknown_error));
            ErrorLogger.log("", "downloaded apk does not match the installed package", G.logEnabled);
            return;
        }

        // From Android 7 the installer receives a content URI from the FileProvider with a read
        // grant; older versions get the plain file URI with the package archive MIME type in a new
        // task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(G.context, "com.irancell_charge.app.fileprovider", new File(path));
            install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(uri);
            // setFlags replaces any existing flags, so only the read grant is set.
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
            install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(install);
    }

    /**
     * True only when the APK at the path parses, has this app's package name and carries the same
     * set of signing certificates as the installed app; any exception counts as false.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a missing or unparsable file.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            // Compared as sets, so order is ignored: installed {A} matches archive {A}, but
            // archive {A, B} or {B} does not.
            Set<Signature> installed = new HashSet<>(Arrays.asList(installedInfo.signatures));
            Set<Signature> archive = new HashSet<>(Arrays.asList(archiveInfo.signatures));
            return installed.equals(archive);
        } catch (Exception exception) {
            ErrorLogger.logException("", "apk signature check exception: ", exception, G.logEnabled);
            return false;
        }
    }

    /**
     * Builds a dialog with three operator rows, each showing a code, a label and the operator
     * image; tapping a row opens the dialer with that row's code and closes the dialog.
     */
    public void showOperatorDialog() {

        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(DashboardActivity.this, getApplicationContext());
        dialogBuilder.setCancelable(false);
        dialogBuilder.setType("noContent");
        dialogBuilder.setTitle(getResources().getString(R.string.choose_operator));
        dialogBuilder.setWidth(340);

        LinearLayout preMainLay, itemLay, divLay, mainLayoutContent;
        ChrTextView txtAction, txtCode;
        ImageView operatorImage;

        // The three arrays are read by the same index, so row i shows code i and image i.
        String[] txtActionList = new String[]{getResources().getString(R.string.code), getResources().getString(R.string.code), getResources().getString(R.string.code)};
        final String[] txtCodeList = new String[]{"*141*1#", "*140*11#", "*140#"};
        final int[] operatorList = {R.drawable.operator_mtn, R.drawable.operator_mci, R.drawable.operator_rtl};

        mainLayoutContent = new LinearLayout(this);
        mainLayoutContent.setOrientation(LinearLayout.VERTICAL);
        mainLayoutContent.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        // The count of 3 matches the length of each array above.
        for (int i = 0; i < 3; i++) {

            preMainLay = new LinearLayout(this);
            preMainLay.setOrientation(LinearLayout.VERTICAL);
            preMainLay.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            itemLay = new LinearLayout(this);
            itemLay.setOrientation(LinearLayout.HORIZONTAL);
            itemLay.setGravity(Gravity.CENTER);
            itemLay.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(60)
            ));

            txtCode = new ChrTextView(this);
            txtCode.setText(txtCodeList[i]);
            txtCode.setTextSize(20);
            txtCode.setTextColor(getResources().getColor(R.color.black));
            txtCode.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            txtCode.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
            ));

            txtAction = new ChrTextView(this);
            txtAction.setText(txtActionList[i]);
            txtAction.setTextSize(20);
            txtAction.setTextColor(getResources().getColor(R.color.black));
            txtAction.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            llp.setMargins(dpToPx(10), 0, dpToPx(15), 0);
            txtAction.setLayoutParams(llp);

            operatorImage = new ImageView(this);
            operatorImage.setImageResource(operatorList[i]);

            itemLay.addView(txtCode);
            itemLay.addView(txtAction);
            itemLay.addView(operatorImage);

            divLay = new LinearLayout(this);
            divLay.setOrientation(LinearLayout.VERTICAL);
            divLay.setBackgroundColor(getResources().getColor(R.color.divider));

            LinearLayout.LayoutParams llpdiv = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(1)
            );
            llpdiv.setMargins(0, dpToPx(8), 0, dpToPx(10));
            divLay.setLayoutParams(llpdiv);

            preMainLay.addView(itemLay);
            // A divider goes under every row except the last.
            if (i != 2) {
                preMainLay.addView(divLay);
            }

            mainLayoutContent.addView(preMainLay);

            itemLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout row = (LinearLayout) view;
                    // The code is read back from the row's first child, the text view added first.
                    TextView codeView = (TextView) row.getChildAt(0);

                    // A raw '#' would start a fragment in a tel URI, so each one becomes %23; for
                    // example "*140#" becomes "*140%23".
                    String code = codeView.getText().toString().replace("#", Uri.encode("#"));
                    dialNumber(code);
                    // operatorDialog is assigned from dialogBuilder.show() after the loop, so it is
                    // already set by the time a row can be clicked.
                    if (operatorDialog.isShowing()) {
                        operatorDialog.dismiss();
                    }
                }
            });

        }

        dialogBuilder.setCustomView(mainLayoutContent);
        dialogBuilder.setPadding(10, 2, 10, 10);
        // show() returns the dialog, which the row clicks and onSaveInstanceState use.
        operatorDialog = dialogBuilder.show();
    }

    /**
     * This dialog will appear when the user clicked on share button in drawer layout
     * to share the installed apk of the app
     */

    public void shareApp() {


        // Shares the installed APK from the package's publicSourceDir through a chooser titled
        // with the share label and the app name.
        try {

            PackageManager manager = getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(getPackageName(), 0);
            File file = new File(info.publicSourceDir);
            Intent it = new Intent();
            it.setAction(Intent.ACTION_SEND);
            it.setType("application/*");
            // From Android 7 a file URI may not leave the app, so the APK goes out through the
            // FileProvider, whose root-path entry in file_paths.xml covers the installed package.
            it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(G.context, "com.irancell_charge.app.fileprovider", file));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(it, getString(R.string.shareApp) + " " + G.appName));


        } catch (Exception e) {

            e.printStackTrace();
            // Any failure shows the unknown-error toast and is logged.
            PurchaseResultActivity.showToast(getString(R.string.unknown_error));
            ErrorLogger.logException("", "share app exception: ", e, G.logEnabled);
        }

    }


}
