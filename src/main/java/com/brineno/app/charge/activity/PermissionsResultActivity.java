/*
 * Asks the user for the runtime permissions that the "service" extra calls for, then acts on the
 * answer. onResume stores the instance in the static currentActivity, resets two preference
 * values, copies the intent extras into fields and calls one of the static request methods, each
 * with its own request code from 100 to 104. onRequestPermissionsResult switches on that code,
 * shows an allowed or denied toast, and may start a phone call or pass the fields to
 * submitService. It finishes the activity in every handled case. The static request methods rely
 * on onResume having set currentActivity before they run.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.dortaro.PurchaseService;

public class PermissionsResultActivity extends Activity {

    /**
     * Copied from the launching intent's extras in onResume. operator is the dial string for
     * request 100 and a marker ("storage_permission", "dial") for requests 101 and 103.
     */
    private String service, operator, phoneNumber, price;
    /**
     * Read with getInt, so it is 0 when the extra is absent; only the bill branch of submitService
     * reads it.
     */
    private int amount;

    /**
     * Reassigned on each onResume and read by the static request methods and the toasts, so it
     * refers to the last resumed instance.
     */
    private static Activity currentActivity;


    /**
     * Picks a PurchaseService.Builder call by service. The calls take phoneNumber and operator in
     * different orders, and bill passes the int amount instead of price. A service that matches no
     * case leaves the builder untouched.
     */
    private void submitService() {

        PurchaseService.Builder builder = new PurchaseService.Builder();
        switch (service) {
            case "topup":
                builder.topup(phoneNumber, operator, price);
                break;
            case "internetPackage":
                builder.internetPackage(operator, phoneNumber, price);
                break;
            case "pin":
                builder.pin(phoneNumber, operator, price);
                break;
            case "bill":
                builder.bill(operator, phoneNumber, amount);
                break;
        }

    }


    /**
     * Grant state is read again through checkSelfPermission rather than from grantResults.
     * permissions is read by index, so it must keep the order that the matching request method
     * used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                if (ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    // Each '#' in operator is percent-encoded first, because a raw '#' would start
                    // the URI fragment; for example "*141#" becomes "tel:*141%23".
                    String telUri = "tel:" + operator.replace("#", Uri.encode("#"));

                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telUri));
                    // Started from currentActivity with request code 1; finish() below still runs
                    // straight after.
                    currentActivity.startActivityForResult(intent, 1);

                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

                finish();
                break;
            case 101:

                if (ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();

                    G.markPermissionGranted(G.context);
                    G.reloadData();


                    // Only a storage request that came with operator "storage_permission" also
                    // recreates the main activity.
                    if (operator != null && operator.equals("storage_permission")) {
                        G.mainActivity.recreate();
                    }

                } else {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }


                finish();
                break;
            case 102:

                // Requested as WRITE_EXTERNAL_STORAGE and RECEIVE_SMS; if either is refused, the
                // denied toast shows and the two G calls are skipped.
                if (ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(G.context, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();

                    G.markPermissionGranted(G.context);
                    G.reloadData();

                } else {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }


                finish();
                break;
            case 103:
                if (ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(G.context, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();


                    // "dial" calls phoneNumber at once; any other operator value sends the stored
                    // fields to submitService.
                    if (operator.equals("dial"))
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                    else
                        submitService();


                } else {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }

                finish();
                break;
            // Reached only from requestSmsPermissions on Android 10 and later, where RECEIVE_SMS
            // is requested alone; this branch only shows a toast.
            case 104:

                if (ContextCompat.checkSelfPermission(G.context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }


                finish();
                break;
        }
    }

    /**
     * Runs on every resume, so the preference writes and the permission request repeat each time
     * the activity comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        G.isActivityActive = false;
        // Sets user_activity_mode to false and wait_time to 120000 in the user_identifier_variable
        // file; apply() saves them without blocking.
        SharedPreferences.Editor prefEditor = currentActivity.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("user_activity_mode", false);
        prefEditor.putInt("wait_time", 120000);
        prefEditor.apply();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            service = bundle.getString("service");
            operator = bundle.getString("operator");
            phoneNumber = bundle.getString("phoneNumber");
            price = bundle.getString("price");
            amount = bundle.getInt("amount");


            // the requested service decides which permissions are asked for
            switch (service) {
                case "report":
                    requestSmsPermissions();
                    break;
                case "operatorsServices":
                    requestCallPermission();
                    break;
                case "simple_permission":
                    requestStoragePermission();
                    break;
                // Any other service, including the four purchase types in submitService, asks for
                // call and SMS under 103, which later continues the purchase.
                default:
                    requestCallAndSmsPermissions();
                    break;
            }
        }
    }

    /**
     * Like the other request methods, it is static and uses currentActivity, so it needs a resumed
     * instance first.
     */
    public static void requestStoragePermission() {
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    public static void requestSmsPermissions() {
        // Below Android 10 (Q), storage write and RECEIVE_SMS go together under 102; from Q on,
        // only RECEIVE_SMS is requested under 104. This keeps the permissions array the shape that
        // the result handler indexes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS}, 102);
        else
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.RECEIVE_SMS}, 104);
    }

    public static void requestCallPermission() {
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 100);
    }

    public static void requestCallAndSmsPermissions() {
        ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS}, 103);
    }

}
