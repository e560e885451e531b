/*
 * Handles a tap on the download dialog's cancel control. Without confirmation it stops the running
 * download and closes the progress dialog. With confirmation it first asks whether to close the
 * app, and only the positive answer stops the download, writes the exit state and finishes the
 * dashboard. The dashboard's downloadCancelled flag is the state shared with the download failure
 * callback, which reads it to pick its toast.
 */
package com.brineno.app.charge.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.irancell_charge.app.R;

import app.dortaro.FileDownloader;

class CloseAppClickListener implements View.OnClickListener {

    final DashboardActivity activity;
    /**
     * When true, a tap asks before acting and then ends the app; the dashboard passes its
     * forceUpdate value here, so a forced update cannot be stopped without leaving.
     */
    final boolean showConfirm;
    final LinearLayout cancelLayout;
    final FileDownloader fileDownloader;
    final Dialog progressDialog;

    CloseAppClickListener(DashboardActivity activity, boolean showConfirm, LinearLayout cancelLayout, FileDownloader fileDownloader, Dialog progressDialog) {
        this.activity = activity;
        this.showConfirm = showConfirm;
        this.cancelLayout = cancelLayout;
        this.fileDownloader = fileDownloader;
        this.progressDialog = progressDialog;
    }

    private void closeDialog(boolean closeApp) {

        // Set before the downloader is cancelled, so a failure reported for the cancelled download
        // shows the cancellation toast instead of the unknown-error one.
        activity.downloadCancelled = true;

        // Disabled so that a second tap cannot repeat the cancel.
        cancelLayout.setEnabled(false);

        fileDownloader.cancel();
        progressDialog.cancel();

        // Closing the app writes the same exit state as onBackPressed: active section "dashboard",
        // an "exit" event, and G.appRunning false, and then finishes the dashboard as back does.
        if (closeApp) {

            SharedPreferences sharedPreferences = activity.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("activeSection", "dashboard");
            editor.apply();

            G.sendEvent("exit", "dashboard");

            G.appRunning = false;

            activity.finish();

        }
    }

    @Override
    public void onClick(View view) {

        // Choosing the negative button does nothing, so the download and its progress dialog keep
        // running.
        if (showConfirm) {

            new AlertDialog.Builder(G.currentActivity)
                    .setTitle(activity.getString(R.string.closeApp))
                    .setMessage(activity.getString(R.string.AppWillBeClosed))
                    .setPositiveButton(activity.getString(R.string.closeApp), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeDialog(true);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.continueApp), null).create().show();

        } else {
            closeDialog(false);
        }

    }
}
