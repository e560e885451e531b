package app.dortaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.DialogActivity;
import com.irancell_charge.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import helper.ActivityHelper;
import network.HttpRequestBuilder;
import network.RequestCallback;

/**
 * Places orders. An online order goes to the back-end, and its answer is shown by DialogActivity,
 * which also stores a successful one. An offline order (Builder) is dialled as a USSD code; its
 * result comes back by SMS.
 */
public class PurchaseService {

    /**
     * The purchase mode names PurchaseResultActivity tells the kinds apart by.
     */
    private static String getMode(String kind) {
        switch (kind) {
            case "topup":
                return "TopUp";
            case "internet_package":
                return "IN";
            case "bill":
                return "Bill";
            case "film":
                return "Film";
            default:
                return "Pin";
        }
    }

    /**
     * The table the purchase is stored in: a product bought as a pin goes to the table of its
     * kind, told by its id ("AN..." antivirus, as "AN-Avast-1U-Free", "GC..." gift card, as the pin reports
     * filter them).
     */
    private static String getTable(String kind, String productId) {
        if (kind.equals("pin") && productId != null && productId.startsWith("AN"))
            return "antivirus";
        if (kind.equals("pin") && productId != null && productId.startsWith("GC"))
            return "giftcard";
        return kind;
    }

    public static void order(final Activity activity, final String kind, ContentValues values) {
        Map<String, String> params = new HashMap<>();
        for (String key : values.keySet()) {
            params.put(key, values.getAsString(key));
        }
        params.put("kind", kind);
        // The order belongs to the signed-in user, as the film purchases list reads it back.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getString("token", ""));
        final Dialog waitDialog = ActivityHelper.createLoadingDialog(activity);
        waitDialog.show();
        new HttpRequestBuilder()
                .setContext(G.context)
                .setUrl(G.getProtocol() + "://shop-service.example/services/v3/EasyCharge/order")
                .setMethod(Request.Method.POST)
                .setBodyType((byte) 1)
                .setTimeout(20)
                .setParams(params)
                .setHeaders(headers)
                .send(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, String content) {
                        waitDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(content);
                            Intent intent = new Intent(activity, DialogActivity.class);
                            intent.putExtra("status", response.getString("status"));
                            intent.putExtra("json", content);
                            intent.putExtra("purchase_kind", getMode(kind) + "-Online");
                            intent.putExtra("table_name", getTable(kind, params.get("productId")));
                            intent.putExtra("error_message", response.optString("errorMessage"));
                            activity.startActivity(intent);
                        } catch (JSONException e) {
                            ErrorLogger.logException("", "purchase exception: ", e, G.logEnabled);
                            Toast.makeText(G.context, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        waitDialog.dismiss();
                        ErrorLogger.log("", "purchase fail: " + message, G.logEnabled);
                        Toast.makeText(G.context, G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The offline order: each call dials the order's USSD code at once.
     */
    public static class Builder {

        public Builder topup(String phone, String operator, String price) {
            return dial("1", operator, phone, price);
        }

        public Builder internetPackage(String operator, String phone, String price) {
            return dial("2", operator, phone, price);
        }

        public Builder pin(String phone, String operator, String price) {
            return dial("3", operator, phone, price);
        }

        public Builder bill(String operator, String phone, int amount) {
            return dial("4", operator, phone, String.valueOf(amount));
        }

        private Builder dial(String... parts) {
            String code = G.resources.getString(R.string.offline_purchase_code) + TextUtils.join("*", parts) + "#";
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + code.replace("#", Uri.encode("#"))));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.context.startActivity(intent);
            return this;
        }
    }

    /**
     * A film or an episode: one cart item, bought online.
     */
    public static class PurchaseRequest {

        public void purchase(String id, String type, String cartItemId, String cellphone, String email, String extra) {
            ContentValues values = new ContentValues();
            values.put("productId", id);
            values.put("productType", type);
            values.put("cartItemId", cartItemId);
            values.put("cellphone", cellphone);
            values.put("email", email);
            values.put("extra", extra);
            order(G.currentActivity, "film", values);
        }
    }
}
