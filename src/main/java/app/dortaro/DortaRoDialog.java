/*
 * Builds and wires a dialog for looking up driving fines by barcode. It fetches a last-update
 * label, loads a captcha image, and on submit posts the barcode and captcha to a web service, then
 * lists the returned bills in a second dialog whose rows open BillActivity. Each of the three
 * requests shows a wait dialog before sending and dismisses it first thing in its callback; the
 * JSON "status" field then chooses between success handling and a toast of "errorMessage". State
 * lives in static fields, so createDortaRoDialog must run before the package-level helpers that
 * read the inputs and webservice id it sets. A captcha loads in two steps: the service returns an
 * image URL, which CaptchaLoader then downloads off the main thread.
 */
package app.dortaro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;
import com.irancell_charge.app.R;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import network.HttpRequestBuilder;
import network.RequestCallback;

/**
 * All state is static and shared by every instance of the dialog. Each createDortaRoDialog call
 * replaces the input fields and the web service id, so callbacks always act on the latest dialog's
 * views.
 */
public class DortaRoDialog {
    /**
     * Overwritten from edtBarcode on each createDortaRoDialog call; read by validateInput and by
     * the inquiry click handler when it builds the "barcode" parameter.
     */
    public static EditText barcodeInput;
    /**
     * Cleared by loadCaptcha before every new captcha request, so a code typed for an old image is
     * never sent with a new one.
     */
    private static EditText captchaInput;
    /**
     * The captcha load and the inquiry both store their wait dialog here. Each show dismisses and
     * replaces the reference that the later dismiss calls use.
     */
    private static Dialog inquiryWaitDialog;
    /**
     * Set only by createLastUpdateWait and dismissed by both callbacks of the last-update request.
     */
    private static Dialog lastUpdateWaitDialog;

    /**
     * Read from string resources on every createDortaRoDialog call and sent as "webserviceId" in
     * all three requests.
     */
    private static String webserviceId;

    /**
     * The package-level accessors and wrappers from here down are what the anonymous listeners and
     * request callbacks call, reaching private state and helpers through the class name.
     */
    static String getWebserviceId() {
        return webserviceId;
    }

    static Dialog getLastUpdateWaitDialog() {
        return lastUpdateWaitDialog;
    }
    static Dialog getInquiryWaitDialog() {
        return inquiryWaitDialog;
    }
    static EditText getCaptchaInput() {
        return captchaInput;
    }

    static void showLastUpdateWait() {
        createLastUpdateWait();
    }
    static void showInquiryWait() {
        createInquiryWait();
    }
    static boolean canInquire() {
        return validateInput();
    }
    static void refreshCaptcha(ImageView captchaImageView) {
        loadCaptcha(captchaImageView);
    }

    /**
     * Shows a title-less wait dialog on G.currentActivity right away; unlike createInquiryWait, it
     * overwrites the field without dismissing an earlier instance.
     */
    private static void createLastUpdateWait() {
        lastUpdateWaitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        lastUpdateWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel and outside-touch cancel both off, back presses and taps do nothing, so only
        // the request callbacks close this dialog.
        lastUpdateWaitDialog.setCancelable(false);
        lastUpdateWaitDialog.setCanceledOnTouchOutside(false);

        lastUpdateWaitDialog.setContentView(R.layout.dialog_wait);
        lastUpdateWaitDialog.show();
    }

    private static void createInquiryWait() {
        // Captcha loads and inquiries can overlap, for example a failed inquiry calls
        // refreshCaptcha, which posts another load that shows a wait dialog. Dismissing the old
        // one first keeps an unreferenced dialog from staying on screen.
        if (inquiryWaitDialog != null)
            inquiryWaitDialog.dismiss();
        inquiryWaitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        inquiryWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inquiryWaitDialog.setCancelable(false);
        inquiryWaitDialog.setCanceledOnTouchOutside(false);

        inquiryWaitDialog.setContentView(R.layout.dialog_wait);
        inquiryWaitDialog.show();
    }

    /**
     * Returns the inquiry dialog without calling show on it itself. Building it starts the
     * last-update fetch, if needed, and the first captcha load.
     */
    public static Dialog createDortaRoDialog(Context context) {

        // Reset on each call, so every later request uses the value current at the latest dialog
        // creation.
        webserviceId = G.resources.getString(R.string.WebserviceID);

        // Make dialog
        final Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the wait dialogs, this one closes on back or an outside tap.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Set dialog layout
        dialog.setContentView(R.layout.dialog_car_fine_inquiry);
        G.setupDialog(dialog);

        // Find the dialog's ui components
        barcodeInput = (EditText) dialog.findViewById(R.id.edtBarcode);
        captchaInput = (EditText) dialog.findViewById(R.id.edtCaptcha);
        barcodeInput.requestFocus();
        G.showKeyboard(G.currentActivity);

        Button inquiryButton = (Button) dialog.findViewById(R.id.btnInquiry);
        LinearLayout layoutScan = (LinearLayout) dialog.findViewById(R.id.layoutScan);
        ImageView renewButton = (ImageView) dialog.findViewById(R.id.imgRenew);

        TextView lastUpdateTextView = (TextView) dialog.findViewById(R.id.txtLastUpdate);


        // Final so the listeners and callbacks can capture it; every refresh from this dialog
        // redraws this same image view.
        final ImageView captchaImageView = (ImageView) dialog.findViewById(R.id.imgCaptcha);

        layoutScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Asks an external scanner app for CODE_128 barcodes; its result returns to
                    // G.currentActivity under request code 100.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "CODE_128");
                    intent.putExtra("SCAN_FORMATS", "CODE_128");
                    G.currentActivity.startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(G.context, G.resources.getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        G.currentActivity.startActivity(marketIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(G.context, G.resources.getString(R.string.no_market_on_device), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // An empty cached value triggers a fetch. The fetched text only fills the label and is not
        // written back to G.dortaRoLastUpdate, so each new dialog fetches again while the cache
        // stays empty.
        if (G.dortaRoLastUpdate.equals("")) {
            if (G.isOnline()) {
                // The runnable runs after 500 ms on the looper of the thread that builds the
                // dialog, so the wait dialog and request start once that delay has passed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        DortaRoDialog.showLastUpdateWait();

                        // The scheme comes from G.getProtocol, and the rest of the address is
                        // fixed.
                        String url = G.getProtocol() + "://reseller.example/services/v3/EasyCharge/drivingBillLastUpdate";
                        HashMap<String, String> params = new HashMap<>();
                        params.put("webserviceId", DortaRoDialog.getWebserviceId());

                        // Sent as a POST with body type 1 and the single webserviceId parameter;
                        // the callback below handles the reply.
                        new HttpRequestBuilder().setContext(G.currentActivity).setUrl(url).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setTimeout(20).send(new RequestCallback() {

                            @Override
                            public void onFailure(int i, String s) {
                                // On failure the label keeps its layout text and the cache stays
                                // empty.
                                DortaRoDialog.getLastUpdateWaitDialog().dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                                ErrorLogger.log("", "car fine last update failure: " + s, G.logEnabled);
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject, String s) {

                                DortaRoDialog.getLastUpdateWaitDialog().dismiss();

                                ErrorLogger.log("", "car fine last update response: " + s, G.logEnabled);

                                try {
                                    JSONObject jo = new JSONObject(s);
                                    // Defaulting to "" sends a reply without "status" to the else
                                    // branch, where getString("errorMessage") throws if that key
                                    // is missing too, which ends in the catch with the app_error
                                    // toast.
                                    String status = "";
                                    if (jo.has("status")) {
                                        status = jo.getString("status");
                                    }
                                    if (status.equals("Success")) {
                                        // Only a "Success" reply changes the label, and its text
                                        // goes through G.localizeText first.
                                        lastUpdateTextView.setText(G.localizeText(jo.getString("lastUpdate")));
                                    }
                                    else {
                                        String errorMessage = jo.getString("errorMessage");
                                        Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                        ErrorLogger.log("", "car fine last update error message: " + errorMessage, G.logEnabled);
                                    }
                                }
                                catch (Exception e) {
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    ErrorLogger.logException("", "car fine last update exception: ", e, G.logEnabled);
                                }

                            }
                        });

                    }
                }, 500L);
            }
            else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
        else {
            // A cached value skips the network entirely and is shown as stored, without
            // G.localizeText.
            lastUpdateTextView.setText(G.dortaRoLastUpdate);
        }

        // Runs on every creation whatever the last-update branch did. Both fetches can be pending
        // within the same 500 ms, and since they use different wait-dialog fields, two wait
        // dialogs may stack.
        loadCaptcha(captchaImageView);

        // The renew icon clears the typed code and requests a new captcha image for this dialog.
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DortaRoDialog.getCaptchaInput().setText("");
                DortaRoDialog.refreshCaptcha(captchaImageView);
            }
        });

        inquiryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Validation runs before the connectivity check, so invalid input shows its own
                // toast even when offline.
                if (DortaRoDialog.canInquire()) {
                    if (G.isOnline()) {
                        DortaRoDialog.showInquiryWait();

                        String url = G.getProtocol() + "://reseller.example/services/v3/EasyCharge/getDrivingBill";
                        HashMap<String, String> params = new HashMap<>();
                        params.put("webserviceId", DortaRoDialog.getWebserviceId());
                        // Barcode and captcha are sent as typed, with no trimming.
                        params.put("barcode", DortaRoDialog.barcodeInput.getText().toString());
                        params.put("captchaCode", DortaRoDialog.getCaptchaInput().getText().toString());

                        new HttpRequestBuilder().setContext(G.currentActivity).setUrl(url).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setTimeout(20).send(new RequestCallback() {

                            @Override
                            public void onFailure(int i, String s) {
                                // A transport failure still loads a fresh captcha, and loadCaptcha
                                // clears the captcha field. The same happens for a rejected reply
                                // and a parse exception below.
                                DortaRoDialog.getInquiryWaitDialog().dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                                ErrorLogger.log("", "car fine inquiry failure: " + s, G.logEnabled);

                                DortaRoDialog.refreshCaptcha(captchaImageView);
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject, String s) {

                                DortaRoDialog.getInquiryWaitDialog().dismiss();

                                ErrorLogger.log("", "inquiry car fine response: " + s, G.logEnabled);

                                try {
                                    JSONObject jo = new JSONObject(s);
                                    String status = "";
                                    if (jo.has("status")) {
                                        status = jo.getString("status");
                                    }
                                    if (status.equals("Success")) {

                                        // The first bill's "plaque" fills the header; an empty
                                        // array makes getJSONObject(0) throw, which goes to the
                                        // catch block.
                                        JSONArray billsInfo = jo.getJSONArray("billsInfo");

                                        String plaque = billsInfo.getJSONObject(0).getString("plaque");
                                        // The plaque is split on single spaces and needs at least
                                        // four parts, the fourth being six or more characters
                                        // long, or the code below throws into the catch.
                                        String[] array = plaque.split(" ");

                                        // The result dialog is built on G.currentActivity and,
                                        // unlike the wait dialogs, keeps default cancel behavior.
                                        final Dialog dialogCast = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                                        dialogCast.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialogCast.setContentView(R.layout.dialog_car_fine);

                                        TextView txtPlaque = (TextView) dialogCast.findViewById(R.id.txtPlaque);
                                        TextView txtIr = (TextView) dialogCast.findViewById(R.id.txtIr);

                                        LinearLayout layMain = (LinearLayout) dialogCast.findViewById(R.id.layMain);

                                        // Worked case: for array[3] "123456", plaque2 is "56" and
                                        // plaque3 is "4".
                                        String plaque2 = array[3].substring(4, 6);
                                        String plaque3 = array[3].substring(3, 4);
                                        String plaque1 = array[3];

                                        // Continuing the case, plaque1.substring(0, 3) is "123",
                                        // so the header reads "123 4 56"; the third part of the
                                        // split fills txtIr.
                                        txtPlaque.setText(plaque1.substring(0, 3) + " " + plaque3 + " " + plaque2);
                                        txtIr.setText(array[2]);

                                        // One inflated row per bill, appended to layMain in the
                                        // array's order, so the row index equals the bill's index
                                        // in billsInfo.
                                        for (int i = 0; i < billsInfo.length(); i++) {

                                            JSONObject j = billsInfo.getJSONObject(i);

                                            String type = j.getString("type");
                                            String city = j.getString("city");
                                            String amount = j.getString("amount");
                                            String bill_id = j.getString("bill_id");
                                            String datetime = j.getString("datetime");
                                            String location = j.getString("location");
                                            String payment_id = j.getString("payment_id");
                                            String description = j.getString("description");

                                            int totalCount = Integer.parseInt(jo.getString("totalCount"));

                                            // Inflated with a null parent, so the row gets no
                                            // parent layout params; the next lines set
                                            // match-parent width and wrap-content height before it
                                            // is added.
                                            View v = G.inflater.inflate(R.layout.view_car_fine, null);
                                            LinearLayout layoutDortaRo = null;

                                            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            v.setLayoutParams(params);

                                            layoutDortaRo = (LinearLayout) v.findViewById(R.id.layoutDortaRo);

                                            TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
                                            TextView txtFineKind = (TextView) v.findViewById(R.id.txtFineKind);
                                            TextView txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
                                            TextView txtFineType = (TextView) v.findViewById(R.id.txtFineType);
                                            TextView txtFineCityLocState = (TextView) v.findViewById(R.id.txtFineLocation);

                                            txtFineType.setText(type);
                                            txtFineKind.setText(description);
                                            txtDateTime.setText(G.localizeText(datetime));
                                            txtFineCityLocState.setText(city + " - " + location + " - " + type);

                                            // Drops the last character of amount before
                                            // formatting, so "125000" becomes "12500"; an empty
                                            // amount throws and ends in the catch block.
                                            txtAmount.setText(G.localizeText(G.formatPrice(amount.substring(0, amount.length() - 1))));

                                            // Tag holds bill id, payment id and the fine's index
                                            layoutDortaRo.setTag(bill_id + "|" + payment_id + "|" + i);
                                            layoutDortaRo.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    // split takes a regex, and "[|]" matches a literal
                                                    // bar; "B1|P7|2" yields ["B1", "P7", "2"].
                                                    String[] array = ((String) v.getTag()).split("[|]");

                                                    // These G fields are set before BillActivity starts,
                                                    // which is where the chosen bill's ids and index are
                                                    // available to later code.
                                                    G.selectedBillIndex = Integer.parseInt(array[2]);

                                                    G.billId = array[0];

                                                    G.paymentId = array[1];

                                                    Intent intent = new Intent(G.currentActivity, BillActivity.class);
                                                    G.currentActivity.startActivity(intent);
                                                    // Only the result dialog is dismissed here; the
                                                    // inquiry dialog was already dismissed when the
                                                    // results were shown.
                                                    dialogCast.dismiss();
                                                }
                                            });

                                            layMain.addView(v);
                                        }

                                        // The input dialog closes only on success. On a rejected
                                        // reply it stays open with a fresh captcha so the user can
                                        // retry.
                                        dialogCast.show();
                                        dialog.dismiss();
                                    }
                                    else {
                                        String errorMessage = jo.getString("errorMessage");
                                        Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                        ErrorLogger.log("", "inquiry car fine error: " + errorMessage, G.logEnabled);

                                        DortaRoDialog.refreshCaptcha(captchaImageView);
                                    }
                                }
                                catch (Exception e) {
                                    // Any exception from parsing, indexing or row building lands
                                    // here. The partly built result dialog is never shown because
                                    // show is called only after the loop.
                                    DortaRoDialog.getInquiryWaitDialog().dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    ErrorLogger.logException("", "car fine inquiry exception: ", e, G.logEnabled);

                                    DortaRoDialog.refreshCaptcha(captchaImageView);
                                }
                            }
                        });

                    } else {
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * This precondition needs createDortaRoDialog to have run first, or the static fields are null
     * and length() throws. The checks run in order and only the first failure is shown. It passes
     * with a barcode of 8 or more characters and a non-empty captcha.
     */
    private static boolean validateInput() {
        // EditText.length() counts characters in the field, so "1234567" has length 7 and shows
        // less_than_eight_number.
        if (barcodeInput.length() == 0) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_barcode), Toast.LENGTH_LONG).show();
            return false;
        } else if (barcodeInput.length() < 8) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.less_than_eight_number), Toast.LENGTH_LONG).show();
            return false;
        } else if (captchaInput.length() == 0) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_captcha), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Clears the captcha field, then, if online, posts the captcha request after 500 ms. On
     * "Success" the returned URL goes to a new CaptchaLoader; otherwise a toast shows the reason.
     */
    private static void loadCaptcha(final ImageView captchaImageView) {
        captchaInput.setText("");
        if (G.isOnline()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Uses the inquiry wait-dialog slot, which createInquiryWait dismisses before
                    // replacing, so a captcha load and an inquiry never leave two of these dialogs
                    // open.
                    DortaRoDialog.showInquiryWait();

                    String url = G.getProtocol() + "://reseller.example/services/v3/EasyCharge/getDrivingBillCaptcha";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("webserviceId", DortaRoDialog.getWebserviceId());

                    new HttpRequestBuilder().setContext(G.currentActivity).setUrl(url).setMethod(Request.Method.POST).setBodyType((byte) 1).setParams(params).setTimeout(20).send(new RequestCallback() {

                        @Override
                        public void onFailure(int i, String s) {
                            DortaRoDialog.getInquiryWaitDialog().dismiss();
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                            ErrorLogger.log("", "car fine captcha  failure: " + s, G.logEnabled);
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject, String response) {

                            DortaRoDialog.getInquiryWaitDialog().dismiss();

                            ErrorLogger.log("", "car fine captcha response: " + response, G.logEnabled);

                            try {
                                JSONObject jo = new JSONObject(response);
                                String status = "";
                                if (jo.has("status")) {
                                    status = jo.getString("status");
                                }
                                if (status.equals("Success")) {
                                    String imgUrl = jo.getString("captchaImageUrl");
                                    // A new AsyncTask is made for each load, as an AsyncTask can
                                    // execute only once. The view it updates is the one passed to
                                    // loadCaptcha.
                                    new CaptchaLoader(captchaImageView).execute(imgUrl);
                                }
                                else {
                                    String errorMessage = jo.getString("errorMessage");
                                    Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                    ErrorLogger.log("", "car fine captcha error message: " + errorMessage, G.logEnabled);
                                }
                            }
                            catch (Exception e) {
                                DortaRoDialog.getInquiryWaitDialog().dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.raahvar_out_of_access), Toast.LENGTH_LONG).show();
                                ErrorLogger.logException("", "car fine captcha exception: ", e, G.logEnabled);
                            }
                        }
                    });

                }
            }, 500L);
        } else {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    // Downloads the captcha image and shows it in the given view
    private static class CaptchaLoader extends AsyncTask<String, Void, Bitmap> {

        /**
         * The view captured at construction that onPostExecute fills.
         */
        ImageView imageView;

        public CaptchaLoader(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Runs on a background thread and uses only the first URL. Any exception is logged and
         * leaves the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // decodeStream returns null when the downloaded bytes are not a decodable image.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logException("", "car fine load captcha image from url exception: ", e, G.logEnabled);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the image view instead of keeping the
            // old captcha.
            imageView.setImageBitmap(result);
        }
    }
}
