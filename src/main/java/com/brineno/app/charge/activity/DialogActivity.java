/*
 * Shows one result dialog for the extras it was started with and finishes itself when that dialog
 * is dismissed or cancelled. A "status" of "Success" gives a purchase dialog built from the passed
 * JSON. Any other status gives an error dialog with the passed message. With no extras, or when
 * the purchase JSON fails to parse, no dialog exists and the activity finishes at once.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogActivity extends PurchaseResultActivity {

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the session flag on entry, as the app's other exits do.
        G.sessionActive = false;
        // A touch outside the activity's window also finishes it.
        setFinishOnTouchOutside(true);
        // The dialog is built by this activity itself, so its clipboard copy and toasts have a
        // real context.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(DialogActivity.this, getApplicationContext());
            String status = extras.getString("status");
            // Only the exact string "Success" selects the purchase dialog.
            if (status.equals("Success")) {
                String json = extras.getString("json");
                String purchaseKind = extras.getString("purchase_kind");
                String tableName = extras.getString("table_name");
                boolean shouldSave, showBuyAgain;
                try {
                    // "film" purchases are not saved; only "pin" and "topup" get the buy-again view.
                    shouldSave = !tableName.equals("film");
                    showBuyAgain = tableName.equals("pin") || tableName.equals("topup");
                    // A JSON parse failure leaves the dialog null, so the null check below
                    // finishes the activity.
                    dialog = showPurchaseDialog(DialogActivity.this, new JSONObject(json), tableName, purchaseKind, shouldSave, showBuyAgain, false);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    ErrorLogger.logException("", "on create exception: ", ex, G.logEnabled);
                }
            } else {
                String errorMessage = extras.getString("error_message");
                String errorGuide = G.resources.getString(R.string.error_guide);
                dialogBuilder.setType("errorDialog");
                dialogBuilder.setErrorContent(errorMessage, errorGuide);
                // Error dialog width of 300, in whatever unit CustomDialogBuilder applies.
                dialogBuilder.setWidth(300);
                dialog = dialogBuilder.show();
            }
        }
        // Both the dismiss and cancel listeners finish the activity, so closing the dialog either
        // way closes this screen too.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only finishes when no dialog exists; with a dialog showing, the activity survives
        // pausing and waits for it to close.
        if (dialog == null)
            finish();
    }

}
