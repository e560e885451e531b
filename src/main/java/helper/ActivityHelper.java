/*
 * Static helpers for the screens, with no state except a fixed genre map filled once when the
 * class loads. handleIntent marks a news item read in two stores, the global database and a Room
 * database, before showing the item in a dialog. A failure in either store is logged and does not
 * stop the dialog. readConfig prefers the config saved in shared preferences and falls back to a
 * bundled asset.
 */
package helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import app.dortaro.CustomDialogBuilder;
import app.dortaro.ErrorLogger;

/**
 * Helpers shared by the screens: the launching intent's news item, the config, JSON arrays.
 */
public class ActivityHelper {

    /**
     * Maps a genre key to its display title; getGenreTitle returns any key not listed here
     * unchanged.
     */
    private static final Map<String, String> GENRES = new HashMap<>();

    static {
        GENRES.put("action", "اکشن");
        GENRES.put("adventure", "ماجراجویی");
        GENRES.put("animation", "انیمیشن");
        GENRES.put("comedy", "کمدی");
        GENRES.put("crime", "جنایی");
        GENRES.put("documentary", "مستند");
        GENRES.put("drama", "درام");
        GENRES.put("family", "خانوادگی");
        GENRES.put("fantasy", "فانتزی");
        GENRES.put("history", "تاریخی");
        GENRES.put("horror", "ترسناک");
        GENRES.put("romance", "عاشقانه");
        GENRES.put("scifi", "علمی تخیلی");
        GENRES.put("thriller", "هیجان انگیز");
        GENRES.put("war", "جنگی");
    }

    /**
     * Shows the news item an intent carries (title and content) and marks it read; a plain
     * launch intent does nothing.
     */
    public static void handleIntent(Context context, Activity activity, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Both title and content are required; an intent without them returns before any database
        // work.
        if (extras == null || extras.getString("title") == null || extras.getString("content") == null) {
            return;
        }
        String newsId = extras.getString("news_id");
        if (newsId != null) {
            try {
                // The id is bound as a query argument rather than written into the SQL text.
                G.database.execSQL("UPDATE news SET is_read='1' WHERE id=?", new Object[]{newsId});
            } catch (Exception e) {
                ErrorLogger.logException("", "mark news read exception: ", e, G.logEnabled);
            }
        }
        String roomNewsId = extras.getString("room_news_id");
        if (roomNewsId != null) {
            try {
                // Opens a separate Room instance on the database file "databases" just for this
                // update and closes it afterwards; main-thread queries are allowed because the
                // update runs synchronously on the caller's thread.
                ChrDatabase database = Room.databaseBuilder(context, ChrDatabase.class, "databases").allowMainThreadQueries().build();
                database.getOpenHelper().getWritableDatabase().execSQL("UPDATE news SET is_read='1' WHERE id=?", new Object[]{roomNewsId});
                database.close();
            } catch (Exception e) {
                ErrorLogger.logException("", "mark room news read exception: ", e, G.logEnabled);
            }
        }
        // Shown after both updates, whether or not they succeeded; the date defaults to empty when
        // the extra is missing.
        new CustomDialogBuilder(activity, context)
                .setType("simpleDialog")
                .setTitle(extras.getString("title"))
                .setMessage(extras.getString("date", ""), extras.getString("content"))
                .show();
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        // Elements keep their order, and getString turns non-string values into text, so [1, true]
        // becomes {"1", "true"}.
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public static String getGenreTitle(Context context, String key) {
        // Example: "drama" gives its mapped title, while an unknown key, or null, returns the key
        // itself.
        String title = GENRES.get(key);
        return title == null ? key : title;
    }

    /**
     * Returned without being shown; because it cannot be cancelled, back presses and outside taps
     * leave it up until the caller dismisses it.
     */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wait);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The config JSON: the stored one, else the bundled asset.
     */
    public static String readConfig(Context context) {
        // An absent value reads as empty, so a missing config and an empty one both fall back to
        // the asset.
        String data = context.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).getString("data", "");
        if (data.equals("")) {
            data = G.readAsset("assumptions/applicationInitializeDataNew.json");
        }
        return data;
    }
}
