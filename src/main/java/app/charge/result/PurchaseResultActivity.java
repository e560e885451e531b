/*
 * Shows a purchase result dialog and records the purchase that produced it. The response JSON is
 * flattened into parallel key and value lists. Those lists are reshaped into a label-to-value map
 * in a fixed display order and, when asked, saved to Room tables and, before Android 10, to a
 * legacy SQLite table. CustomDialogBuilder then shows the map with copy, call and download
 * actions. response, keys, values, resultKeys and nestingDepth are shared between the steps, so
 * buildResultMap must run before saveTransaction. Static action bar views and the lifecycle
 * callbacks keep G's session, idle-timeout and notification state.
 */
package app.charge.result;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.brineno.app.charge.OnClearFromRecentService;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.customview.ChrButton;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;
import app.purchase.AntivirusDao;
import app.purchase.AntivirusPurchase;
import app.purchase.BillDao;
import app.purchase.BillPurchase;
import app.purchase.GiftCardDao;
import app.purchase.GiftcardPurchase;
import app.purchase.InternetPackageDao;
import app.purchase.InternetPackagePurchase;
import app.purchase.PinDao;
import app.purchase.PinPurchase;
import app.purchase.TopupDao;
import app.purchase.TopupPurchase;
import helper.ActivityHelper;
import network.HttpRequestBuilder;
import network.RequestCallback;
import payment.PaymentView;

/**
 * The purchase helpers are instance methods that take an explicit Activity for their dialogs,
 * while the lifecycle callbacks below update G's global session flags.
 */
public class PurchaseResultActivity extends AppCompatActivity {
    /**
     * Static and assigned in onCreate; setupActionBar reads it, so onCreate must have run before
     * that call.
     */
    public static ActionBar actionBar;

    /**
     * These static view references are filled by setupActionBar from the inflated custom action
     * bar and stay null until it runs; being static, they point at the views of the latest call
     * for every instance.
     */
    public static ImageView trashIcon;
    public static ImageView backIcon;
    public static ImageView drawerIcon;
    public static ImageView logoImage;

    public static LinearLayout markLayout;
    public static LinearLayout trashLayout;
    public static LinearLayout actionbarLogoLayout;

    public static TextView backText;
    public static TextView closeText;
    public static TextView deleteText;
    public static TextView markAllText;
    public static TextView unmarkAllText;
    public static TextView logoText;
    public static TextView logoTimeText;

    public static RelativeLayout mainActionbar;

    /**
     * Purchase state shared by the screens; the home screen resets it when it is created.
     */
    public static final StateHolder stateHolder = new StateHolder();

    public static class StateHolder {
        public void reset() {
        }
    }

    /**
     * Cleared by each buildContentValues call, so a row holds only its own purchase's columns.
     */
    private final ContentValues contentValues = new ContentValues();
    /**
     * Made new by each buildResultMap call, so it holds only that result's entries.
     */
    private JSONObject resultMap = new JSONObject();
    /**
     * Display labels in the order buildResultMap added them, handed to the dialog through
     * getResultKeys. A label can appear twice when two source keys share one label, for example
     * price and amount.
     */
    private ArrayList<String> resultKeys;
    /**
     * Set in onCreate and reassigned in onResume and onStop; getUserPrefs returns whichever was
     * stored last.
     */
    private SharedPreferences prefs;
    /**
     * Recursion depth of flattenJson. Only a call at depth 0 starts new lists, and buildResultMap
     * sets it back to 0 after flattening so the next result begins empty.
     */
    private int nestingDepth = 0;
    /**
     * Incremented before each contact pick, so the first request uses 1 and each later one a new
     * code.
     */
    private int requestCode = 0;
    /**
     * Parallel lists filled by flattenJson: keys.get(i) is a leaf name and values.get(i) its
     * value. buildResultMap and buildContentValues both read them by index.
     */
    private ArrayList<String> keys;
    private ArrayList<Object> values;
    /**
     * Response passed to showPurchaseDialog; the save methods read status, date, refId and
     * products from it.
     */
    private JSONObject response;

    /**
     * Maps each flattened key to a legacy table column for the given mode. purchaseKey[j] pairs
     * with purchaseValue[j], whose name, amount and type slots depend on the mode. Example: mode
     * "TopUpOnline", key "type" with value "CC-MCI" makes value "operator", so the operator column
     * gets "MCI"; key "price" goes to amount. Keys not in purchaseKey add nothing.
     */
    private void buildContentValues(String purchaseMode) {
        String[] purchaseKey = {"refId", "name", "price", "cellphone", "date", "type", "count", "pin",
                "serial", "billType", "billId", "paymentId", "status"};
        contentValues.clear();
        for (int i = 0; i < keys.size(); i++) {
            // value starts empty, so in Bill mode the type slot is "" and the key is skipped by
            // the empty check below. The same variable is reused to hold the matched column name.
            String nameKey = "package_name", key, value = "";
            // Modes are tested by substring in this order, so a mode containing both "Bill" and
            // "Pin" takes the Bill branch.
            if (purchaseMode.contains("Bill")) {
                if (keys.get(i).equals("name") || keys.get(i).equals("count")) {
                    continue;
                }
                key = "bill_amount";
            } else if (purchaseMode.contains("Pin")) {
                key = "unit_amount";
                value = "pin_product_kind";
                nameKey = "pin_product_name";
            } else if (purchaseMode.contains("TopUp")) {
                if (keys.get(i).equals("name") || keys.get(i).equals("count")) {
                    continue;
                }
                key = "amount";
                value = "operator";
            } else {
                // Any mode not matched above lands here. When it contains "IN", count is dropped,
                // and type goes to package_id.
                if (purchaseMode.contains("IN") && keys.get(i).equals("count")) {
                    continue;
                }
                key = "amount";
                value = "package_id";
            }
            String[] purchaseValue = {"tran_id", nameKey, key, "cell_phone", "date", value, "count",
                    "pin", "serial", "bill_type", "bill_id", "payment_id", "status"};
            for (int j = 0; j < purchaseKey.length; j++) {
                if (keys.get(i).equals(purchaseKey[j])) {
                    // value now holds the column name, and the branches below compare it to pick a
                    // conversion.
                    value = Arrays.asList(purchaseValue).get(j);
                    if (value.equals("package_id")) {
                        // package_id stores the id returned by getOperatorName, not the raw text.
                        contentValues.put(value, getOperatorName(values.get(i)));
                    } else if (value.equals("operator")) {
                        // Keeps the part after the first '-'; for example "CC-RTL!" gives "RTL!".
                        contentValues.put(value, values.get(i).toString().split("[-]")[1]);
                    } else if (value.equals("pin_product_name")) {
                        // Underscores and one fixed Persian phrase are removed from the product
                        // name before it is stored.
                        contentValues.put(value, values.get(i).toString().replace("_", "")
                                .replace("گیفت کارت", ""));
                    } else if (value.equals("tran_id")) {
                        // Bill rows store the reference under both tran_id and ref_id.
                        if (purchaseMode.contains("Bill")) {
                            contentValues.put(value, values.get(i).toString());
                            contentValues.put("ref_id", values.get(i).toString());
                        } else {
                            contentValues.put(value, values.get(i).toString());
                        }
                    } else if (!value.equals("")) {
                        contentValues.put(value, values.get(i).toString());
                    }
                    // A key matches at most one entry, so the scan stops at the first match.
                    break;
                }
            }
            // Sets Success only when the response carries no status.
            if (!contentValues.containsKey("status")) {
                contentValues.put("status", "Success");
            }
            // Runs once per key but writes the same value each time. "Online" anywhere in the mode
            // (case-sensitive) gives "0", and anything else gives "1".
            if (purchaseMode.contains("Online")) {
                contentValues.put("isOffline", "0");
            } else {
                contentValues.put("isOffline", "1");
            }
        }
    }

    /**
     * Builds the Room database on every call under the file name "databases" and closes it after
     * the save. The kind is matched case-insensitively; an unknown kind saves nothing.
     */
    private void saveToDatabase(String purchaseKind, String purchaseMode) {
        // allowMainThreadQueries lets the inserts run on the calling thread; without it Room
        // rejects database access on the main thread.
        ChrDatabase chrDatabase = Room.databaseBuilder(G.currentActivity, ChrDatabase.class, "databases").allowMainThreadQueries().build();
        // Lowercasing lets "TopUp" and "topup" hit the same case, and "internet_package" must
        // match with its underscore.
        switch (purchaseKind.toLowerCase()) {
            case "topup":
                saveTopUp(chrDatabase, purchaseMode);
                break;
            case "bill":
                saveBill(chrDatabase,purchaseMode);
                break;
            case "internet_package":
                saveInternetPackage(chrDatabase,purchaseMode);
                break;
            case "pin":
                savePin(chrDatabase,purchaseMode);
                break;
            case "antivirus":
                saveAntivirus(chrDatabase,purchaseMode);
                break;
            case "giftcard":
                saveGiftCard(chrDatabase,purchaseMode);
                break;
        }
        chrDatabase.close();

    }

    /**
     * Fixed display order for buildResultMap: a result's entries follow this list whatever order
     * the response had. Keys outside it, such as status or count, are never shown. Each call
     * builds a new list.
     */
    private ArrayList<String> getKeyNames() {
        String[] keyNames = {"billType", "bill_type", "billId", "bill_id", "paymentId", "payment_id",
                "pinProductKind", "pin_product_kind", "type", "operator", "name", "package_name",
                "cellphone", "cell_phone", "pin", "downloadUrl", "serial", "price", "amount", "unit_amount",
                "bill_amount", "refId", "tran_id", "purchaseKind", "isOffline", "date"};
        return new ArrayList<>(Arrays.asList(keyNames));
    }

    /**
     * Several source keys share a label; for example price, bill_amount, unit_amount and amount
     * all give R.string.amount. An unknown key is returned unchanged as its own label.
     */
    private String getLocalizedLabel(String key) {
        switch (key) {
            case "price":
            case "bill_amount":
            case "unit_amount":
            case "amount":
                return G.resources.getString(R.string.amount);
            case "cellphone":
            case "cell_phone":
                return G.resources.getString(R.string.phone_number);
            case "pin":
                return G.resources.getString(R.string.pin);
            case "serial":
                return G.resources.getString(R.string.serial);
            case "refId":
            case "tran_id":
            case "ref_id":
                return G.resources.getString(R.string.ref_id);
            case "billId":
            case "bill_id":
                return G.resources.getString(R.string.bill_id);
            case "paymentId":
            case "payment_id":
                return G.resources.getString(R.string.payment_id);
            case "billType":
            case "bill_type":
                return G.resources.getString(R.string.bill_type);
            case "count":
                return G.resources.getString(R.string.count);
            case "name":
            case "operator":
            case "type":
            case "pinProductKind":
                return G.resources.getString(R.string.operator);
            case "purchaseKind":
                return G.resources.getString(R.string.type);
            case "downloadUrl":
                return G.resources.getString(R.string.download_url);
            case "package_name":
                return G.resources.getString(R.string.kind);
            case "date":
                return G.resources.getString(R.string.date);
            default:
                return key;
        }
    }

    /**
     * Overwrites report_list in the "sms" preferences with an empty JSON array string, and apply
     * writes it asynchronously. Offline saves of bill, internet package, pin and top-up call it;
     * antivirus and gift card saves do not.
     */
    private void clearReportList() {
        SharedPreferences.Editor editor = G.currentActivity.getSharedPreferences("sms", MODE_PRIVATE).edit();
        editor.putString("report_list", "[]");
        editor.apply();
    }

    /**
     * Static and uses the static actionBar, so onCreate must have assigned it first. Inflates the
     * custom bar with no parent and stores its child views in the static fields, so calling it
     * again replaces them.
     */
    public static void setupActionBar() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(G.actionBarBackground);
        LayoutInflater layoutInflater = (LayoutInflater) G.context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(view);
        trashIcon = view.findViewById(R.id.imgTrash);
        backIcon = view.findViewById(R.id.actionbarIcBack);
        drawerIcon = view.findViewById(R.id.actionbarIcDrawer);
        logoImage = view.findViewById(R.id.actionbarLogoImage);
        markLayout = view.findViewById(R.id.layoutMark);
        trashLayout = view.findViewById(R.id.layoutTrash);
        actionbarLogoLayout = view.findViewById(R.id.actionbarLogo);
        backText = view.findViewById(R.id.txtBack);
        closeText = view.findViewById(R.id.txtClose);
        deleteText = view.findViewById(R.id.txtDelete);
        markAllText = view.findViewById(R.id.txtMarkAll);
        unmarkAllText = view.findViewById(R.id.txtUnmarkAll);
        logoText = view.findViewById(R.id.actionbarLogoText);
        logoTimeText = view.findViewById(R.id.actionbarLogoTime);
        mainActionbar = view.findViewById(R.id.mainActionbar);

        logoText.setText(G.appName);
    }

    public static Intent openUrl(String kind, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("https", G.getProtocol())));
        if (kind.equals("nonActivity"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        G.currentActivity.startActivity(intent);
        return intent;
    }

    /**
     * Turns a code into a string resource name by lowercasing it and replacing '!' with "_amazing"
     * or '#' with "_perpetual"; "MTN!" gives mtn_amazing and "MTN#" gives mtn_perpetual. Only the
     * first marker branch found applies. getIdentifier returns 0 for an unknown name, and
     * getString(0) throws Resources.NotFoundException.
     */
    private String getLocalizedString(String input) {
        int identifier;
        if (input.contains("!")) {
            identifier = G.resources.getIdentifier(input.toLowerCase().replace("!", "_amazing"), "string", G.context.getPackageName());
        } else if (input.contains("#")) {
            identifier = G.resources.getIdentifier(input.toLowerCase().replace("#", "_perpetual"), "string", G.context.getPackageName());
        } else {
            identifier = G.resources.getIdentifier(input.toLowerCase(), "string", G.context.getPackageName());
        }
        return G.resources.getString(identifier);
    }

    /**
     * Picks a code from the text: mtn by default, or mci or rtl when one of two fixed Persian
     * names appears, with the first check winning. G.getPackageId turns the text and the code into
     * the stored id.
     */
    private String getOperatorName(Object input) {
        String op = "mtn";
        if (input.toString().contains("همراه اول")) {
            op = "mci";
        } else if (input.toString().contains("رایتل")) {
            op = "rtl";
        }
        return G.getPackageId(input.toString(), op);
    }

    /**
     * Inserts one row. If status is not "Success", the row holds only the status. A JSONException
     * such as a missing key skips the insert entirely, because insertAll comes after the reads in
     * the same try. Only the first details entry's pin and serial are kept.
     */
    private void saveAntivirus(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            AntivirusDao antivirusDao = chrDatabase.antivirusDao();
            AntivirusPurchase item = new AntivirusPurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray pinList = products.getJSONArray("details");
                item.dateTime = response.getString("date");
                item.refId = response.getString("refId");
                item.pinCode = pinList.getJSONObject(0).getString("pin");
                item.serial = pinList.getJSONObject(0).getString("serial");
                // The amount is formatted by G.formatPrice, and a fixed Persian currency suffix is
                // appended.
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                item.count = products.getString("count");
                item.type = products.getString("type");
                item.name = products.getString("name");
                // purchaseType gets one of two fixed Persian labels, chosen by whether the mode
                // contains "Offline".
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            antivirusDao.insertAll(item);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save antivirus exception: ", e, G.logEnabled);
        }
    }

    /**
     * details is read as an object here, not an array. An offline save also clears the SMS report
     * list, but only after the insert has run without a JSONException.
     */
    private void saveBill(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            BillDao billDao = chrDatabase.billDao();
            BillPurchase item = new BillPurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject billList = products.getJSONObject("details");
                item.dateTime = response.getString("date");
                item.refId = response.getString("refId");
                item.billId = billList.getString("billId");
                item.type = billList.getString("billType");
                item.paymentId = billList.getString("paymentId");
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            billDao.insertAll(item);
            if (purchaseMode.contains("Offline")) {
                clearReportList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save bill exception: ", e, G.logEnabled);
        }
    }

    /**
     * Same reads as the antivirus save but into the gift card table, and the report list is never
     * cleared.
     */
    private void saveGiftCard(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            GiftCardDao giftCardDao = chrDatabase.giftcardDao();
            GiftcardPurchase item = new GiftcardPurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray pinList = products.getJSONArray("details");
                item.dateTime = response.getString("date");
                item.refId = response.getString("refId");
                item.pinCode = pinList.getJSONObject(0).getString("pin");
                item.serial = pinList.getJSONObject(0).getString("serial");
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                item.type = products.getString("type");
                item.count = products.getString("count");
                item.name = products.getString("name");
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            giftCardDao.insertAll(item);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save gift card exception: ", e, G.logEnabled);
        }
    }

    /**
     * packageType is the trimmed part after the first '-' of name. packageId comes from
     * getOperatorName on the same name. An offline save clears the report list after the insert.
     */
    private void saveInternetPackage(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            InternetPackageDao internetPackageDao = chrDatabase.internetPackageDao();
            InternetPackagePurchase item = new InternetPackagePurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject pinList = products.getJSONObject("details");
                item.dateTime = response.getString("date");
                item.refId = response.getString("refId");
                item.cellphone = pinList.getString("cellphone");
                item.packageType = products.getString("name").split("-")[1].trim();
                item.packageId = getOperatorName(products.getString("name"));
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            internetPackageDao.insertAll(item);
            if (purchaseMode.contains("Offline")) {
                clearReportList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save internet package exception: ", e, G.logEnabled);
        }
    }

    /**
     * operator is G.translateOperator applied to the part after '-' in type; for example "CC-MTN"
     * passes "MTN". Only the first details entry is kept, and an offline save clears the report
     * list.
     */
    private void savePin(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            PinDao pinDao = chrDatabase.pinDao();
            PinPurchase item = new PinPurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONArray pinList = products.getJSONArray("details");
                item.date = response.getString("date");
                item.refId = response.getString("refId");
                item.pin = pinList.getJSONObject(0).getString("pin");
                item.serial = pinList.getJSONObject(0).getString("serial");
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                item.count = products.getString("count");
                item.operator = G.translateOperator(products.getString("type").split("-")[1]);
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            pinDao.insertAll(item);
            if (purchaseMode.contains("Offline")) {
                clearReportList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save pin exception: ", e, G.logEnabled);
        }
    }

    /**
     * The part of type after the first '-', trimmed, selects a fixed Persian label by exact match.
     * "MTN" and any code not listed fall to the default label.
     */
    private void saveTopUp(ChrDatabase chrDatabase, String purchaseMode) {
        try {
            TopupDao topupDao = chrDatabase.topupDao();
            TopupPurchase item = new TopupPurchase();
            item.status = response.getString("status");
            if (item.status.equals("Success")) {
                JSONObject products = response.getJSONObject("products");
                JSONObject topUpList = products.getJSONObject("details");
                item.date = response.getString("date");
                item.refId = response.getString("refId");
                item.cellphone = topUpList.getString("cellphone");
                item.amount = G.formatPrice(products.getString("price")) + " تومان";
                String type = products.getString("type").split("-")[1].trim();
                switch (type) {
                    case "MCI":
                        type = "همراه اول";
                        break;
                    case "MTN!":
                        type = "ایرانسل شگفت انگیز";
                        break;
                    case "MTN#":
                        type = "ایرانسل دائمی";
                        break;
                    case "RTL":
                        type = "رایتل";
                        break;
                    case "RTL!":
                        type = "رایتل شورانگیز";
                        break;
                    default:
                        type = "ایرانسل";
                        break;
                }
                item.operator = type;
                if (purchaseMode.contains("Offline")) {
                    item.purchaseType = "بدون اینترنت";
                } else {
                    item.purchaseType = "با اینترنت";
                }
            }
            topupDao.insertAll(item);
            if (purchaseMode.contains("Offline")) {
                clearReportList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("", "save top up exception: ", e, G.logEnabled);
        }
    }

    /**
     * Depth-first flatten: each leaf value is appended with its own key, the keys of nested
     * objects and arrays are dropped, and empty strings are skipped.
     * {"status":"Success","products":{"price":"5000","details":[{"pin":"12","serial":"9"}]}}
     * yields keys status, price, pin, serial. A leaf name repeated at different levels appears
     * more than once.
     */
    private void flattenJson(JSONObject json) {
        if (nestingDepth == 0) {
            keys = new ArrayList<>();
            values = new ArrayList<>();
        }
        nestingDepth++;
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    // The recursive call shares keys and values; nestingDepth is already above 0,
                    // so the lists are not replaced.
                    flattenJson((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    for (int j = 0; j < jsonArray.length(); j++) {
                        // Array elements must be objects. A non-object makes getJSONObject throw,
                        // the catch below logs it, and the rest of that array is skipped while the
                        // remaining keys go on.
                        flattenJson(jsonArray.getJSONObject(j));
                    }
                } else if (!((value instanceof String) && value.equals(""))) {
                    keys.add(key);
                    values.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorLogger.logException("HELPER", "set json exception: ", e, G.logEnabled);
            }
        }
    }

    /**
     * Posts to G.handler instead of showing directly, so the toast is built on that handler's
     * thread; text is captured by the Runnable.
     */
    public static void showToast(String text) {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(G.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adding 0.5 before truncation rounds to nearest: 45dp at density 2.75 is 123.75 + 0.5 =
     * 124.25, which gives 124.
     */
    public int dpToPx(int dp) {
        Resources resources = G.resources;
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * The clip label is G.appName. Any exception is logged and swallowed, so callers continue
     * whether or not the copy worked.
     */
    public void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(G.appName, text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException("", "clipboard exception: ", e, G.logEnabled);
        }
    }

    /**
     * The message depends on the simple class name of G.currentActivity: UserInfoActivity gets the
     * operator text, and any other screen gets the SIM card text. The dialog is non-cancelable,
     * and no button is added here.
     */
    public void showSimDialog() {
        String simCard = G.currentActivity.getClass().getSimpleName().equals("UserInfoActivity") ?
                G.resources.getString(R.string.choose_sim_operator) :
                G.resources.getString(R.string.choose_sim_card);
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, getApplicationContext())
                .setType("simpleDialog")
                .setTitleColor(Color.parseColor("#ff9000"))
                .setTitle(getString(R.string.attention));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("", simCard);
        dialogBuilder.show();

    }

    /**
     * The dialog is non-cancelable, so the red button is the only way out. It is 45dp tall, with
     * 15dp side margins and 10dp vertical margins.
     */
    public void showExitDialog(String message) {
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, getApplicationContext())
                .setType("simpleDialog")
                .setTitleColor(Color.RED)
                .setTitle(getString(R.string.attention));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("", message);
        final ChrButton btnClosePage = new ChrButton(this);
        btnClosePage.setText(getString(R.string.closeApp));
        btnClosePage.setTextColor(getResources().getColor(R.color.white));
        btnClosePage.setBackgroundColor(Color.RED);
        btnClosePage.setTextSize(18f);
        LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
        params.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
        btnClosePage.setLayoutParams(params);
        dialogBuilder.setCustomView(btnClosePage);
        final Dialog dialogExitPage = dialogBuilder.show();
        // The listener is attached after show() because it needs the returned Dialog to dismiss.
        btnClosePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExitPage.dismiss();
                // CLEAR_TOP with the "Exit" extra hands the exit to DashboardActivity.
                Intent intent = new Intent(G.currentActivity, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Finishes G.lastActivity when it is set and does nothing when it is null.
     */
    public void finishTopActivity() {
        if (G.lastActivity != null)
            G.lastActivity.finish();
    }

    public ArrayList<String> getResultKeys() {
        return this.resultKeys;
    }

    /**
     * requestCode is bumped before each pick, so each result returns with its own code. The picker
     * starts only when resolveActivity finds a handler; otherwise nothing happens. Errors are
     * toasted, sent silently to ACRA and logged.
     */
    public void pickContact() {
        try {
            requestCode++;
            Intent pickContact = new Intent(Intent.ACTION_PICK);
            pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            if (pickContact.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickContact, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.unknown_error));
            ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
            ACRA.getErrorReporter().handleSilentException(e);
            ErrorLogger.logException("", "load from contact exception: ", e, G.logEnabled);
        }
    }

    /**
     * Before Android 10 (Q), the row also goes to the legacy SQLite table named by dataBaseKey,
     * with antivirus and gift card folded into "pin". saveToDatabase gets the key as given, so on
     * every version antivirus and gift card go to their own Room tables. buildContentValues reads
     * the keys and values lists, so buildResultMap must have run first.
     */
    public void saveTransaction(String dataBaseKey, String purchaseMode) {
        // purchaseKind keeps the kind from before the legacy remap.
        String purchaseKind = dataBaseKey;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (dataBaseKey.equals("antivirus") || dataBaseKey.equals("giftcard"))
                dataBaseKey = "pin";
            buildContentValues(purchaseMode);
            // A failed legacy insert is logged, and the Room save below still runs.
            try {
                G.database.insert(dataBaseKey, null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logException("HELPER", "saving " + dataBaseKey + " to database exception: ", e, G.logEnabled);
            }
        }
        saveToDatabase(purchaseKind, purchaseMode);
    }

    /**
     * Glide loads url into imageView with the application-wide G.context.
     */
    public void loadImage(ImageView imageView, String url) {
        Glide.with(G.context)
                .load(url)
                .into(imageView);
    }

    /**
     * Antivirus and gift card are displayed like pin. Bill sets an image key and film a link key;
     * other kinds get a PaymentView only when showBuyAgain is true.
     */
    public Dialog showPurchaseDialog(Activity activity, JSONObject response, String transKind, String purchaseMode, boolean saveTrans, boolean showBuyAgain, boolean showPinDigit) {
        // Stored first because the save methods read this field.
        this.response = response;
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(activity, G.context);
        // Must run before saveTransaction, because it fills the keys and values that
        // buildContentValues reads. It also copies any pin to the clipboard as a side effect.
        JSONObject transactionInfo = buildResultMap(response, purchaseMode);
        if (saveTrans) {
            saveTransaction(transKind, purchaseMode);
        }
        // The same folding as the legacy path in saveTransaction, used here only to pick the
        // dialog layout and the PaymentView kind.
        String dataBaseKey = transKind;
        if (dataBaseKey.equals("antivirus") || dataBaseKey.equals("giftcard"))
            dataBaseKey = "pin";
        dialogBuilder.setKeys(getResultKeys());
        dialogBuilder.setItems(transactionInfo);
        switch (dataBaseKey) {
            case "bill":
                dialogBuilder.setImageKey("نوع قبض");
                break;
            case "film":
                dialogBuilder.setLinkKey("لینک دانلود");
                break;
            default:
                if (showBuyAgain) {
                    PaymentView viewPayment = new PaymentView(activity);
                    viewPayment.setup(activity, dataBaseKey, transactionInfo);
                    dialogBuilder.setCustomView(viewPayment);
                }
        }
        dialogBuilder.setCopyKey("رمز");
        dialogBuilder.setType("purchaseDialog");
        // Icons and value views are looked up after show(), by the Persian display labels.
        Dialog purchaseDialog = dialogBuilder.show();
        dialogBuilder.setKeyIcon(R.drawable.toman, "مبلغ");
        // The phone icon goes on the pin row only when the map has no entry under the Persian
        // label checked here.
        if (!transactionInfo.has("نوع")) {
            dialogBuilder.setKeyIcon(R.drawable.ic_phone, "رمز");
        }
        final View codeView = dialogBuilder.getValueView("رمز");
        View linkView = dialogBuilder.getValueView("لینک دانلود");
        // Present only when the map had a download link row.
        if (linkView != null) {
            LinearLayout downloadLayout = (LinearLayout) linkView.getParent();
            // The listener goes on the row's first child, whose tag holds the URL. "https" in it
            // is replaced with G.getProtocol() before the GET request.
            downloadLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog loadingDialog = ActivityHelper.createLoadingDialog(G.currentActivity);
                    loadingDialog.show();
                    String url = v.getTag().toString().replace("https", G.getProtocol());
                    HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder();
                    httpRequestBuilder.setContext(G.context)
                            .setUrl(url)
                            .setMethod(Request.Method.GET)
                            .setBodyType((byte) 1)
                            .send(new RequestCallback() {
                                @Override
                                public void onFailure(int errorCode, String errorMessage) {
                                    loadingDialog.dismiss();
                                    ErrorLogger.log("", "download film fail: " + errorMessage, G.logEnabled);
                                }

                                @Override
                                public void onSuccess(JSONObject json, String content) {
                                    loadingDialog.dismiss();
                                    ErrorLogger.log("", "download film content: " + content, G.logEnabled);
                                    // Empty content, or a body without status, does nothing beyond
                                    // closing the loading dialog. Status "Success" opens
                                    // downloadUrl in a new task, and any other status toasts
                                    // errorMessage.
                                    if (!content.equals("")) {
                                        try {
                                            JSONObject response = new JSONObject(content);
                                            if (response.has("status")) {
                                                if (response.getString("status").equals("Success")) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(response.getString("downloadUrl")));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    activity.startActivity(intent);
                                                } else {
                                                    String toastMessage = response.getString("errorMessage");
                                                    Toast.makeText(G.currentActivity, toastMessage, Toast.LENGTH_LONG).show();
                                                    ErrorLogger.log("", "download film error message: " + toastMessage, G.logEnabled);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ErrorLogger.logException("", "download film exception: ", e, G.logEnabled);
                                        }
                                    }
                                }

                                @Override
                                public void onStart() {

                                }
                            });
                }
            });
        }
        if (codeView != null) {
            codeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks a fixed hierarchy: the clicked view's parent row, its second child (a
                    // HorizontalScrollView), that view's first LinearLayout, and that layout's
                    // first TextView, which holds the pin. Any change to CustomDialogBuilder's row
                    // layout breaks these casts.
                    LinearLayout layout = (LinearLayout) v.getParent();
                    HorizontalScrollView scrollView = (HorizontalScrollView) layout.getChildAt(1);
                    layout = (LinearLayout) scrollView.getChildAt(0);
                    TextView textView = (TextView) layout.getChildAt(0);
                    String pinNumber = textView.getText().toString();
                    // '#' is encoded as %23 because in a URI it would start a fragment; for
                    // example "*141*12#" becomes tel:*141*12%23.
                    String callNumber = "tel:" + pinNumber.replace("#", Uri.encode("#"));
                    // Without CALL_PHONE an explanation shows and PermissionsResultActivity opens,
                    // which gets the raw pin text as "operator". With it, ACTION_CALL dials directly.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        CustomDialogBuilder permissionDialogBuilder = new CustomDialogBuilder(activity, G.context).setType("simpleDialog")
                                .setTitle(G.resources.getString(R.string.attention));
                        permissionDialogBuilder.setCancelable(false);
                        permissionDialogBuilder.setMessage("", G.resources.getString(R.string.call_permission_description));
                        LinearLayout dialogLayout = (LinearLayout) G.inflater.inflate(R.layout.view_understand, null);
                        Button closeBtn = dialogLayout.findViewById(R.id.btnUnderstand);
                        permissionDialogBuilder.setCustomView(dialogLayout);
                        final Dialog sectionDialog = permissionDialogBuilder.show();
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sectionDialog.dismiss();
                                Intent i = new Intent(G.context, PermissionsResultActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("service", "operatorsServices");
                                i.putExtra("operator", pinNumber);
                                activity.startActivity(i);
                            }
                        });
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(callNumber));
                        activity.startActivity(intent);
                    }
                }
            });
        }
        return purchaseDialog;
    }

    /**
     * Flattens the response, adds a purchaseKind entry when a mode is given, then walks
     * getKeyNames in order. For each matching flattened key it writes a localized label and a
     * display value into a new map and records the label in resultKeys. Keys outside getKeyNames
     * are dropped. A key present twice is handled twice: with a shared label, the later value wins
     * in the map while resultKeys holds the label twice.
     */
    public JSONObject buildResultMap(JSONObject response, String purchaseMode) {
        flattenJson(response);
        // Reset right after flattening so the next call starts with new lists.
        nestingDepth = 0;
        resultKeys = new ArrayList<>();
        resultMap = new JSONObject();
        // An empty mode adds no purchaseKind row, and it also changes where the pin case looks up
        // the kind.
        if (!purchaseMode.equals("")) {
            keys.add("purchaseKind");
            if (purchaseMode.contains("Online")) {
                values.add(G.resources.getString(R.string.online));
            } else {
                values.add(G.resources.getString(R.string.offline));
            }
        }
        for (int j = 0; j < getKeyNames().size(); j++) {
            for (int i = 0; i < keys.size(); i++) {
                if (getKeyNames().get(j).equals(keys.get(i))) {
                    try {
                        switch (keys.get(i)) {
                            case "isOffline":
                                // Only "0" counts as online; any other value shows offline.
                                if (values.get(i).toString().equals("0")) {
                                    resultMap.put(G.resources.getString(R.string.type), G.resources.getString(R.string.online));
                                } else {
                                    resultMap.put(G.resources.getString(R.string.type), G.resources.getString(R.string.offline));
                                }
                                resultKeys.add(G.resources.getString(R.string.type));
                                break;
                            case "price":
                            case "bill_amount":
                            case "unit_amount":
                            case "amount":
                                String amount = G.formatPrice(values.get(i).toString());
                                resultMap.put(getLocalizedLabel(keys.get(i)), amount);
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                            case "bill_type":
                            case "billType":
                                // The drawable name is "bill" plus the value, so billType "2"
                                // looks up bill2. The map stores the resource id, which is 0 when
                                // no such drawable exists.
                                int drawableId = G.resources.getIdentifier("bill"
                                                + values.get(i).toString(),
                                        "drawable",
                                        G.context.getPackageName());
                                resultMap.put(getLocalizedLabel(keys.get(i)), drawableId);
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                            case "pin_product_kind":
                                // When an operator code is present, the part after the first '-',
                                // lowercased, is used as a string resource name; "PIN-MTN" gives
                                // mtn. Otherwise the kind label shows the value of
                                // pin_product_name, and the raw key is also put in the map without
                                // a resultKeys entry.
                                if (values.get(i).toString().contains("MCI")
                                        || values.get(i).toString().contains("MTN")
                                        || values.get(i).toString().contains("RTL")) {
                                    String operatorCode = G.resources.getString(G.resources.getIdentifier(values.get(i).toString().split("[-]")[1].toLowerCase(),
                                            "string", G.context.getPackageName()));
                                    resultMap.put(getLocalizedLabel("operator"), operatorCode);
                                    resultKeys.add(getLocalizedLabel("operator"));
                                } else {
                                    int index = keys.indexOf("pin_product_name");
                                    resultMap.put(G.resources.getString(R.string.kind), values.get(index));
                                    resultKeys.add(G.resources.getString(R.string.kind));
                                    resultMap.put(keys.get(i), values.get(i));
                                }
                                break;
                            case "name":
                                // && binds tighter than ||, so the first branch runs when the mode
                                // has neither "IN" nor "Pin", or when the name contains a fixed
                                // Persian word. That branch shows the name only for Film modes;
                                // other names show under the kind label.
                                if (!purchaseMode.contains("IN") && !purchaseMode.contains("Pin")
                                        || values.get(i).toString().contains("شارژ")) {
                                    if (purchaseMode.contains("Film")) {
                                        resultMap.put(G.resources.getString(R.string.film_name), values.get(i));
                                        resultKeys.add(G.resources.getString(R.string.film_name));
                                    }
                                } else {
                                    resultMap.put(G.resources.getString(R.string.kind), values.get(i));
                                    resultKeys.add(G.resources.getString(R.string.kind));
                                }
                                break;
                            case "type":
                                // Shown only for top-ups or for types containing "CC". The part
                                // after the first '-' goes through getLocalizedString, so
                                // "CC-MTN!" gives the mtn_amazing string.
                                if (purchaseMode.contains("TopUp") || values.get(i).toString().contains("CC")) {
                                    resultMap.put(getLocalizedLabel(keys.get(i)), getLocalizedString(values.get(i).toString().split("[-]")[1]));
                                    resultKeys.add(getLocalizedLabel(keys.get(i)));
                                }
                                break;
                            case "operator":
                                resultMap.put(getLocalizedLabel(keys.get(i)), getLocalizedString(values.get(i).toString().toLowerCase()));
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                            case "downloadUrl":
                                // The button text and the URL are stored joined by a comma in one
                                // value.
                                resultMap.put(getLocalizedLabel(keys.get(i)), G.resources.getString(R.string.download_film) + "," + values.get(i));
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                            case "pin":
                                String pin = values.get(i).toString();
                                int pinKindIndex;
                                // The kind comes from pin_product_kind for an empty mode and from
                                // type otherwise. Both lookups index the flattened lists, so that
                                // key must exist.
                                if (purchaseMode.equals("")) {
                                    pinKindIndex = keys.indexOf("pin_product_kind");
                                } else {
                                    pinKindIndex = keys.indexOf("type");
                                }
                                String pinKind = values.get(pinKindIndex).toString();
                                ErrorLogger.log("", "pin kind: " + pinKind, G.logEnabled);
                                ErrorLogger.log("", "pin code index: " + pinKindIndex, G.logEnabled);
                                // wrap the pin in the operator's USSD charge code
                                if (pinKind.contains("MCI")) {
                                    pin = "*140*#" + pin + "#";
                                }
                                if (pinKind.contains("MTN")) {
                                    pin = "*141*" + pin + "#";
                                }
                                if (pinKind.contains("RTL")) {
                                    pin = "*141*" + pin + "#";
                                }
                                // Building the map copies the pin and shows a toast each time a
                                // pin row is processed.
                                copyToClipboard(pin);
                                Toast.makeText(G.context, G.resources.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();
                                resultMap.put(getLocalizedLabel(keys.get(i)), pin);
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                            default:
                                resultMap.put(getLocalizedLabel(keys.get(i)), values.get(i));
                                resultKeys.add(getLocalizedLabel(keys.get(i)));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ErrorLogger.logException("HELPER", "sort jason exception: ", e, G.logEnabled);
                    }
                }
            }
        }
        return resultMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.activityStopped = false;
        Intent reminder = new Intent(getBaseContext(), OnClearFromRecentService.class);
        startService(reminder);
        prefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_activity_mode", false);
        editor.putInt("wait_time", 120000);
        editor.putString("activeSection", "");
        editor.apply();
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onDestroy() {
        // Marks the global activity state as stopped before the superclass tears down.
        G.activityStopped = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The screen state is read now and read again when the delayed check runs.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        // The delayed check is scheduled when the app is backgrounded, the screen is off, or
        // wait_time exceeds 120000 ms. The last case is false for the value onCreate and onResume
        // store.
        if (G.isAppInBackground(this) || !screenOn || prefs.getInt("wait_time", 120000) > 120000) {
            final Runnable startNewActivity = new Runnable() {
                @Override
                public void run() {
                    // Re-checks the same conditions after the delay, reading wait_time through
                    // getUserPrefs. Only if one of them still holds does it send "exit" and end
                    // the session. It uses G.currentActivity, which may be a different screen by
                    // then.
                    if (G.isAppInBackground(G.currentActivity) || !powerManager.isScreenOn() || getUserPrefs(PurchaseResultActivity.this).getInt("wait_time", 120000) > 120000) {
                        G.sendEvent("exit", "");
                        G.sessionActive = false;
                    }
                }
            };
            // The delay equals the stored wait_time, 120000 ms by default.
            G.handler.postDelayed(startNewActivity, prefs.getInt("wait_time", 120000));
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes G.currentActivity and the idle defaults on each return. The editor's puts are
        // applied together after the pending action and the enter event are handled.
        G.currentActivity = this;
        G.activityStopped = false;
        prefs = G.context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_activity_mode", false);
        editor.putInt("wait_time", 120000);
        editor.putString("activeSection", "");
        // The flag is cleared only after runPendingAction returns.
        if (G.hasPendingAction) {
            G.runPendingAction();
            G.hasPendingAction = false;
        }
        if (G.enterPending) {
            G.sendEvent("enter", "");
            G.enterPending = false;
        }
        editor.apply();
        // Locks portrait through G.currentActivity, which is this activity at this point.
        G.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        prefs = G.context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        G.activityStopped = true;
        // After one second the notification flag toggles. If it was set, notification 0 is
        // cancelled and the flag cleared; otherwise it is set, so the check after the next stop
        // cancels.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (G.notificationPending) {
                    NotificationManager nMgr = (
                            NotificationManager)
                            getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    nMgr.cancel(0);
                    G.notificationPending = false;
                } else {
                    G.notificationPending = true;
                }
            }
        }, 1000);
        super.onStop();
    }

    /**
     * Static accessor for the prefs field, used by the onPause runnable. It returns whatever
     * onCreate, onResume or onStop stored last.
     */
    static SharedPreferences getUserPrefs(PurchaseResultActivity activity) {
        return activity.prefs;
    }

}
