/*
 * Application subclass that fills process-wide static fields in onCreate: the application context,
 * resources, a main-thread handler, the profile preferences, the legacy SQLite database and the
 * config values. Screens read and write these public fields directly, and the static helpers build
 * on them, so a helper that reads context, resources or preferences fails if called before
 * onCreate. The helpers convert digits between Persian, Arabic-Indic and ASCII, group prices,
 * check phone numbers per operator code, look packages up in the loaded config, size dialogs,
 * measure the keyboard and turn a picked contact into a local number.
 */
package com.brineno.app.charge;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brineno.app.charge.activity.LoginActivity;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import app.dortaro.ErrorLogger;
import helper.ActivityHelper;

/**
 * The application class: shared state and helpers of every screen, set up in onCreate.
 */
public class G extends Application {

    /**
     * Application context set in onCreate; isOnline, readAsset, isValidPhone and most other
     * helpers read it, so they throw NullPointerException if run before onCreate.
     */
    public static Context context;
    /**
     * Holds the activity most recently created or resumed, through the callbacks registered in
     * onCreate; nothing here clears it.
     */
    public static Activity currentActivity;
    public static Activity lastActivity;
    public static Activity mainActivity;
    public static Resources resources;
    public static LayoutInflater inflater;
    public static Handler handler;
    public static SharedPreferences preferences;
    /**
     * Opened by markPermissionGranted from the charge.db helper.
     */
    public static SQLiteDatabase database;
    /**
     * Passed to every ErrorLogger call in this class.
     */
    public static boolean logEnabled = true;
    public static String appName = "";
    public static Drawable actionBarBackground;
    public static Typeface defaultTypeface;
    public static Typeface secondaryTypeface;
    /**
     * Read from the config by reloadData, 0 when the key is missing.
     */
    public static int latestVersion;
    public static int minimumVersion;
    public static String downloadUrl = "";
    public static String downloadDirectory;
    public static String defaultFcmToken = "";
    public static String siteUrl = "";
    public static String siteLinkText = "";
    public static String aboutUsHtml = "";
    /**
     * The config's products array, or null when the config has none; getPackageId walks it.
     */
    public static JSONArray productList;
    public static String dortaRoLastUpdate = "";
    public static String billId = "";
    public static String paymentId = "";
    public static boolean startupChecked;
    public static boolean notificationPending;
    public static boolean enterPending;
    public static boolean hasPendingAction;
    public static boolean resumeAfterLogin;
    public static boolean activityStopped;
    // Screen flags the screens write.
    public static boolean isActive;
    public static boolean appInForeground;
    public static boolean sessionActive;
    public static boolean dashboardVisible;
    public static boolean externalActionPending;
    public static boolean activityOpened;
    public static boolean appRunning;
    public static boolean activityActive;
    public static boolean isActivityActive;
    public static boolean messengerVisible;
    public static boolean reportOpen;
    public static boolean isTopUpPending;
    public static boolean activityOpen;
    public static boolean childActivityOpen;
    public static int selectedBillIndex;
    public static String fcmToken = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored first because markPermissionGranted and reloadData below both
        // depend on it.
        context = getApplicationContext();
        resources = getResources();
        inflater = LayoutInflater.from(context);
        handler = new Handler(Looper.getMainLooper());
        // The profile preferences file, which hasCompletedSetup and setInfoSaved read and write.
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        actionBarBackground = new ColorDrawable(resources.getColor(R.color.colorPrimary));
        defaultTypeface = Typeface.DEFAULT;
        secondaryTypeface = Typeface.DEFAULT;
        // Only the path of a folder under the cache directory is kept; nothing here creates the
        // folder.
        downloadDirectory = new File(getCacheDir(), "images").getPath();
        markPermissionGranted(context);
        reloadData();
        // Only the create and resume callbacks update currentActivity; the other callbacks do
        // nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                currentActivity = activity;
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The legacy database of the purchases and news.
     */
    static class LegacyDatabase extends SQLiteOpenHelper {
        LegacyDatabase(Context context) {
            // Version 1 of charge.db; onCreate below runs only when the file does not exist yet,
            // on the first getWritableDatabase call.
            super(context, "charge.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Five tables, each with an autoincrementing integer id; every other column is TEXT,
            // amounts and flags included.
            db.execSQL("CREATE TABLE pin (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, isOffline TEXT, tran_id TEXT, pin_product_name TEXT, unit_amount TEXT, date TEXT, pin_product_kind TEXT, count TEXT, pin TEXT, serial TEXT)");
            db.execSQL("CREATE TABLE topup (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, isOffline TEXT, tran_id TEXT, amount TEXT, cell_phone TEXT, date TEXT, operator TEXT)");
            db.execSQL("CREATE TABLE bill (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, isOffline TEXT, tran_id TEXT, ref_id TEXT, bill_amount TEXT, date TEXT, bill_type TEXT, bill_id TEXT, payment_id TEXT)");
            db.execSQL("CREATE TABLE internet_package (id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, isOffline TEXT, tran_id TEXT, package_name TEXT, amount TEXT, cell_phone TEXT, date TEXT, package_id TEXT)");
            db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, date TEXT, is_read TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Storage granted: (re)opens the legacy database.
     */
    public static void markPermissionGranted(Context ctx) {
        // A new helper is opened only when no database is held or the held one was closed, so
        // repeated calls reuse one connection.
        if (database == null || !database.isOpen()) {
            database = new LegacyDatabase(ctx.getApplicationContext()).getWritableDatabase();
        }
    }

    /**
     * Reloads the config (stored data, else the asset) into the values read from it.
     */
    public static void reloadData() {
        try {
            // A config text that does not parse throws here, before any field is set, so a bad
            // config keeps the previous values; the opt reads below never throw and fall back to
            // their defaults.
            JSONObject config = new JSONObject(ActivityHelper.readConfig(context));
            productList = config.optJSONArray("products");
            latestVersion = config.optInt("latestVersion", 0);
            minimumVersion = config.optInt("minimumVersion", 0);
            downloadUrl = config.optString("downloadUrl", "");
            siteUrl = config.optString("siteUrl", "");
            siteLinkText = config.optString("siteLinkText", "");
            aboutUsHtml = config.optString("aboutUsHtml", "");
        } catch (JSONException e) {
            ErrorLogger.logException("", "config exception: ", e, logEnabled);
        }
    }

    public static void runPendingAction() {
    }

    public static String readAsset(String path) {
        try {
            // The asset is copied in 4096-byte chunks and decoded as UTF-8; any failure is logged
            // and gives an empty string.
            InputStream in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            ErrorLogger.logException("", "asset exception: ", e, logEnabled);
            return "";
        }
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and that counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getProtocol() {
        return "https";
    }

    public static int getAppVersion() {
        try {
            // The versionCode of the installed package, or 0 if the lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isAppEnabled() {
        // The app counts as enabled unless the disable flag in disable_preferences is true.
        return !context.getSharedPreferences("disable_preferences", MODE_PRIVATE).getBoolean("disable", false);
    }

    public static boolean isAppInBackground(Context ctx) {
        // The answer is the activityStopped flag that screens set.
        return activityStopped;
    }

    /**
     * The user-state report ("enter"/"exit" of a section); no endpoint takes it, so it is logged.
     */
    public static void sendEvent(String event, String section) {
        ErrorLogger.log("", "user state: " + event + " " + section, logEnabled);
    }

    /**
     * Strips everything but digits and groups them by three with ",".
     */
    public static String formatPrice(String amount) {
        // Example: "1234567 T" becomes "1234567" after normalizing and stripping. A comma then
        // goes before each index i where the digits left, 7 − i, divide by 3, that is at i = 1 and
        // i = 4, giving "1,234,567". An input with no digits gives "".
        String digits = normalizeDigits(amount).replaceAll("[^0-9]", "");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * Example: "1,234 567" gives "1234567"; unlike formatPrice, any other non-digit characters are
     * kept.
     */
    public static String stripSeparators(String amount) {
        // A Persian locale's NumberFormat gives Persian digits grouped by U+066C.
        return normalizeDigits(amount).replace(",", "").replace("\u066C", "").replace(" ", "");
    }

    /**
     * Persian and Arabic-Indic digits to ASCII.
     */
    public static String normalizeDigits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each range holds ten consecutive code points, so the offset from its zero gives the
            // digit: U+06F5 minus U+06F0 is 5, which becomes '5'. Other characters pass through
            // unchanged.
            if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + c - '\u06F0');
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * ASCII digits to Persian digits.
     */
    public static String localizeText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The reverse offset: '7' becomes U+06F0 plus 7, the extended Arabic-Indic seven. Only
            // ASCII digits change.
            if (c >= '0' && c <= '9') {
                c = (char) ('\u06F0' + c - '0');
            }
            out.append(c);
        }
        return out.toString();
    }

    public static String translateOperator(String code) {
        // A Persian label for MCI or for RTL; any other code, MTN or an unknown one, gets the
        // third label.
        if (code.equals("MCI")) {
            return "همراه اول";
        } else if (code.equals("RTL")) {
            return "رایتل";
        }
        return "ایرانسل";
    }

    /**
     * The id of the internet package of operator op whose name is in the text; "" if none.
     * The packages are the config's, as reloadData loaded them.
     */
    public static String getPackageId(String packageText, String op) {
        try {
            // The search path is the product with key internetPackages, then
            // values.twoStepCategorizedFormat.<op>, then every kind, every category and its
            // package array. The first package, in JSON key order, whose name occurs anywhere in
            // packageText wins.
            for (int i = 0; i < productList.length(); i++) {
                JSONObject product = productList.getJSONObject(i);
                if (!product.getString("key").equals("internetPackages")) {
                    continue;
                }
                // A missing level, such as an op absent from the config, throws JSONException;
                // that ends the whole search, which then returns "".
                JSONObject kinds = product.getJSONObject("values").getJSONObject("twoStepCategorizedFormat").getJSONObject(op);
                Iterator<String> kindKeys = kinds.keys();
                while (kindKeys.hasNext()) {
                    JSONObject categories = kinds.getJSONObject(kindKeys.next());
                    Iterator<String> categoryKeys = categories.keys();
                    while (categoryKeys.hasNext()) {
                        JSONArray packages = categories.getJSONArray(categoryKeys.next());
                        for (int j = 0; j < packages.length(); j++) {
                            JSONObject item = packages.getJSONObject(j);
                            // This is a substring match: the text "Monthly 10GB" also matches a
                            // package named "10GB" if that one comes first.
                            if (packageText.contains(item.getString("name"))) {
                                return item.getString("id");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logException("", "package id exception: ", e, logEnabled);
        }
        return "";
    }

    public static void setupDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the dialog layout's own background and
            // corners show; the window spans the full width and is as tall as its content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard, so it hides a keyboard that is already shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Checks the number's prefix against the operator (MCI 091/099, MTN 090/093/094, RTL 092).
     */
    public static boolean isValidPhone(String phone, String operator, boolean showMsg) {
        // Example: "09121234567" with MCI has 11 characters and starts with 091, so it is valid;
        // any other operator code is checked only for length.
        boolean valid = phone.length() == 11;
        if (operator.equals("MCI")) {
            valid = valid && (phone.startsWith("091") || phone.startsWith("099"));
        } else if (operator.equals("MTN")) {
            valid = valid && (phone.startsWith("090") || phone.startsWith("093") || phone.startsWith("094"));
        } else if (operator.equals("RTL")) {
            valid = valid && phone.startsWith("092");
        }
        if (!valid && showMsg) {
            // The toast shows only for an invalid number and only when showMsg is set; the result
            // is returned either way.
            Toast.makeText(context, resources.getString(R.string.not_valid_phone), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    public static int getKeyboardHeight(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // Root height minus the bottom of the visible frame: a 2000-pixel root with the frame
        // ending at 1200 gives 800, and a negative difference gives 0.
        int height = root.getRootView().getHeight() - visible.bottom;
        return height > 0 ? height : 0;
    }

    /**
     * Ends the session written at login and opens the login screen for support.
     */
    public static void logout(Activity activity) {
        // Removes the login keys from user_identifier_variable and keeps any other entries in that
        // file, then opens the login screen with parent_activity set to support.
        context.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).edit()
                .remove("token").remove("uid").remove("is_login").remove("cellphone").remove("avatar_url").apply();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("parent_activity", "support");
        activity.startActivity(intent);
    }

    /**
     * Writes the number of a picked contact (a phone row or a contact) into the field.
     */
    public static void setPhoneFromContact(Activity activity, Intent data, EditText field) {
        // A cancelled pick, with no intent or no data URI, leaves the field untouched.
        if (data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String number = null;
        try {
            // A contact URI needs a second query, first its _ID and then the first phone row of
            // that contact; any other URI is read directly as a phone row.
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                Cursor contact = activity.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (contact != null && contact.moveToFirst()) {
                    String id = contact.getString(0);
                    Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                    if (phones != null && phones.moveToFirst()) {
                        number = phones.getString(0);
                    }
                    if (phones != null) phones.close();
                }
                if (contact != null) contact.close();
            } else {
                Cursor phone = activity.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (phone != null && phone.moveToFirst()) {
                    number = phone.getString(0);
                }
                if (phone != null) phone.close();
            }
        } catch (Exception e) {
            // A failed query is logged and leaves number null, so the field keeps its text.
            ErrorLogger.logException("", "contact exception: ", e, logEnabled);
        }
        if (number != null) {
            // Only digits and + are kept, then the country code becomes 0: "+98 912 345 6789"
            // becomes "09123456789", and a 12-digit "989123456789" becomes the same.
            number = normalizeDigits(number).replaceAll("[^0-9+]", "");
            if (number.startsWith("+98")) {
                number = "0" + number.substring(3);
            } else if (number.startsWith("98") && number.length() == 12) {
                number = "0" + number.substring(2);
            }
            field.setText(number);
        }
    }

    public static boolean hasCompletedSetup() {
        // Stays false until setInfoSaved(true) writes info_saved to the profile preferences.
        return preferences.getBoolean("info_saved", false);
    }

    public static void setInfoSaved(boolean saved) {
        preferences.edit().putBoolean("info_saved", saved).apply();
    }
}
