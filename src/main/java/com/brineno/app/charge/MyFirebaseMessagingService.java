/*
 * Handles incoming push messages and push token refreshes. onMessageReceived sends each message
 * with a data payload through handleNotificationMessage, which accepts either a JSON string under
 * "data" or flat keys. Either way the payload becomes an Intent, possibly after storing a news
 * item, and showNotification posts that Intent as a tappable notification. onNewToken stores the
 * new token in the "user_identifier_variable" preferences and, when a user or guest token is
 * saved, posts it to the server. The same preferences also hold the seen ticket ids, ticket_count
 * and the fcm_sent flag.
 */
package com.brineno.app.charge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.android.volley.Request;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.irancell_charge.app.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import network.RequestCallback;
import network.HttpRequestBuilder;

import app.dortaro.DateFormatter;
import app.dortaro.ErrorLogger;

import app.purchase.NewsRecord;
import app.purchase.NewsDao;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * notificationId is parsed as an int and used both as the PendingIntent request code and as
     * the notification id. Callers pass "0" except for messenger pushes, which pass the ticket id,
     * so every other message replaces the previous notification shown under id 0. A non-numeric id
     * makes parseInt throw NumberFormatException.
     */
    private void showNotification(Intent intent, String title, String shortTitle, String notificationId) {
        // One PendingIntent per notification id, updated to the latest intent shown under that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(notificationId), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(shortTitle)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.norification_bar))
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel id created here must
        // match the "Default" id given to the builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        // notify with an id that is already showing replaces that notification rather than adding
        // a second one.
        if (notificationManager != null)
            notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
    }

    /**
     * Adds the news fields to the intent as string extras. The id and type extras are added only
     * for the MovieDetails activity. When shouldSave is "1", the item is also stored and its ids
     * are added as extras.
     */
    private void fillNewsIntent(Intent intent, String activityName, String title, String shortTitle, String content, String shouldSave, String id, String type){
        // One formatted date string feeds the intent extra and every stored copy, so all of them
        // carry the same date.
        String dateString = DateFormatter.format(G.getTimestamp());

        intent.putExtra("date", dateString);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("need_saving", shouldSave);
        if(activityName.equals("MovieDetails")){
            intent.putExtra("id", id);
            intent.putExtra("type", type);
        }
        // If the target activity is already on the back stack, the activities above it are cleared
        // and it receives this intent instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Create a new map of values, where column names are the keys
        ContentValues newValues = new ContentValues();
        newValues.put("title", title);
        newValues.put("content", content);
        newValues.put("date", dateString);
        // is_read is stored as the string "0", which marks the item as unread.
        newValues.put("is_read", "0");

        // store in database
        if (shouldSave.equals("1")) {
            // Any failure in either store is caught and only logged, so the notification is still
            // shown, possibly without news_id and room_news_id.
            try {
                // Insert the new row, returning the primary key value of the new row
                String newRowId = "0";
                // Below Android Q the item also goes into the "news" table and news_id carries the
                // new row id. From Q on, news_id stays "0".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    newRowId = String.valueOf(G.database.insert("news", null, newValues));


                // A Room database named "databases" is opened for this one save and closed after
                // it. allowMainThreadQueries turns off Room's main-thread check, so the insert and
                // the query run synchronously here.
                ChrDatabase db = Room.databaseBuilder(this,
                        ChrDatabase.class, "databases").allowMainThreadQueries().build();

                NewsDao newsDao = db.newsDao();

                NewsRecord newsItem = new NewsRecord();
                newsItem.title = title;
                newsItem.content = content;
                newsItem.date = dateString;
                newsItem.isRead = "0";

                newsDao.insertAll(newsItem);

                intent.putExtra("news_id", newRowId);
                // room_news_id is the id of the first record getAll returns. Which record that is
                // depends on the DAO's query order.
                intent.putExtra("room_news_id", String.valueOf(newsDao.getAll().get(0).id));
                db.close();

            } catch (Exception e) {
                ErrorLogger.logException("","insert news to database exception messaging service: ", e, G.logEnabled);
            }
        }
    }

    /**
     * Adds the ticket id to the saved set of ids and raises ticket_count by one only when the id
     * is new. For example, with set {"5","7"} and count 2, id "7" gives 3-1=2 and leaves the set
     * unchanged, while id "9" gives 3 and set {"5","7","9"}.
     */
    private Intent buildTicketIntent(String ticketId) {
        Set<String> newSet, oldTicketIds;
        int newTicketCount;
        SharedPreferences prefs = G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        Set<String> defaultSet = new HashSet<String>();
        oldTicketIds = prefs.getStringSet("values", defaultSet);
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        newSet = new HashSet<String>(oldTicketIds);
        newTicketCount = prefs.getInt("ticket_count", 0) + 1;
        // an already known ticket does not raise the count
        for (String t : newSet) {
            if (ticketId.equals(t))
                newTicketCount -= 1;
        }
        newSet.add(ticketId);
        editor = prefs.edit();
        editor.putStringSet("values", newSet);
        editor.putInt("ticket_count", newTicketCount);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();


        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("ticket_id", ticketId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Finds the activity class by reflection: this class's package, then ".activity.", then
     * activityId, then "Activity". For example, "News" resolves to the NewsActivity in the
     * activity subpackage. An unknown name falls back to NewsActivity filled as plain news, so the
     * MovieDetails id and type extras are dropped.
     */
    private Intent buildActivityIntent(String activityId, String title, String shortTitle, String content, String shouldSave, String id, String type) {
        Intent intent;
        try {
            intent = new Intent(this, Class.forName(getClass().getPackage().getName() + ".activity." + activityId + "Activity"));
            fillNewsIntent(intent, activityId, title, shortTitle, content, shouldSave, id, type);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException("","open news exception: ", e, G.logEnabled);
            intent = new Intent(this, NewsActivity.class);
            fillNewsIntent(intent, "News", title, shortTitle, content, shouldSave, id, type);

        }
        return intent;
    }

    /**
     * Parses the JSON string under the "data" key. body and title become the notification text,
     * and action.type chooses the target: "openUrl" opens parameters.url in a view intent, and any
     * other type dispatches on parameters.activityName. A missing key throws JSONException, which
     * is logged, and no notification is posted.
     */
    private void handleDataMessage(RemoteMessage remoteMessage) {
        try {
            JSONObject json = new JSONObject(remoteMessage.getData().get("data"));

            String shortTitle = json.getString("body");
            String title = json.getString("title");

            JSONObject actionObject = json.getJSONObject("action");
            String actionType = actionObject.getString("type");
            JSONObject parametersObject = actionObject.getJSONObject("parameters");

            Intent intent;
            // Stays "0", the shared notification id, unless a messenger push replaces it with the
            // ticket id.
            String messageId = "0";

            JSONObject extraObject = null;
            if(actionType.equals("openUrl")){
                String url = parametersObject.getString("url");

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                // String.replace swaps every occurrence of "https", not only the leading scheme.
                url = url.replace("https", G.getProtocol());

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            else{
                String activityId = parametersObject.getString("activityName");
                if(parametersObject.has("extra"))
                    extraObject = parametersObject.getJSONObject("extra");

                switch (activityId) {
                    case "messenger":
                        // The ticket id doubles as the notification id, so it must parse as an int
                        // in showNotification.
                        messageId = parametersObject.getString("id");

                        intent = buildTicketIntent(messageId);

                        break;
                    case "news":
                        String content = parametersObject.getString("content");
                        String shouldSave = parametersObject.getString("shouldSave");

                        // Empty id and type are enough here, because fillNewsIntent adds them only
                        // for MovieDetails.
                        intent = buildActivityIntent("News", title, shortTitle, content, shouldSave, "", "");

                        break;
                    // Unlike buildActivityIntent, this case has no fallback. An unknown
                    // activityName throws ClassNotFoundException, which is caught below, and no
                    // notification is posted.
                    default:
                        // open the activity named in the payload
                        intent = new Intent(this, Class.forName(getClass().getPackage().getName() + ".activity." + activityId + "Activity"));

                        // Copies every key of extra into the intent as a string. title and content
                        // also fill a news row, which is saved only when extra has shouldSaving
                        // equal to "1".
                        if (extraObject != null) {
                            String dateString = DateFormatter.format(G.getTimestamp());

                            ContentValues newValues = new ContentValues();
                            newValues.put("is_read", "0");
                            newValues.put("date", dateString);

                            boolean shouldSaveNews = false;

                            for (int i = 0; i < extraObject.names().length(); ++i) {
                                String key = extraObject.names().getString(i);
                                // toString turns numbers and booleans into text, so shouldSaving
                                // arrives as "1" whether it was sent as a number or as a string.
                                String value = extraObject.get(extraObject.names().getString(i)).toString();

                                intent.putExtra(key, value);

                                if (key.equals("shouldSaving") && value.equals("1")) {
                                    shouldSaveNews = true;
                                }

                                if(key.equals("title") || key.equals("content")){
                                    newValues.put(key, value);
                                }
                            }

                            if (shouldSaveNews) {
                                try {
                                    // Insert the new row, returning the primary key value of the new row
                                    long newRowId = G.database.insert("news", null, newValues);

                                    intent.putExtra("news_id", newRowId + "");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorLogger.logException("","insert news to database exception messaging service: ", e, G.logEnabled);
                                }
                            }
                        }
                }
            }

            //show message on notification bar
            showNotification(intent, title, shortTitle, messageId);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorLogger.logException("","ticket push exception: ", e, G.logEnabled);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException("","class not found exception: ", e, G.logEnabled);
        }
    }

    /**
     * Accepts two payload shapes: a JSON string under "data", or flat keys where title, content
     * and need_saving must all be present. Any other payload is only logged.
     */
    private void handleNotificationMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().get("data") != null) {
            handleDataMessage(remoteMessage);

            // The log line is written whether or not handleDataMessage posted a notification.
            ErrorLogger.log("","send notification ticket push", G.logEnabled);
        } else if (remoteMessage.getData().get("title") != null
                && remoteMessage.getData().get("content") != null
                && remoteMessage.getData().get("need_saving") != null) {
            // Concatenating with "" turns a missing key into the text "null". For example, a
            // missing body gives shortTitle "null".
            String shortTitle = "" + remoteMessage.getData().get("body");
            String title = "" + remoteMessage.getData().get("title");
            String content = "" + remoteMessage.getData().get("content");
            String shouldSave = "" + remoteMessage.getData().get("need_saving");
            // A missing activity_name becomes "null", so the class lookup tries nullActivity,
            // fails and falls back to NewsActivity.
            String activityName = "" + remoteMessage.getData().get("activity_name");
            String movieType = "";
            String movieId = "";

            // id and type are kept only for MovieDetails, and only when both are present.
            if (activityName.equals("MovieDetails") && remoteMessage.getData().get("type") != null && remoteMessage.getData().get("id") != null) {
                movieId = "" + remoteMessage.getData().get("id");
                movieType = "" + remoteMessage.getData().get("type");
            }

            // content, not body, becomes the notification text below, and id "0" makes each such
            // message replace the previous one.
            Intent intent = buildActivityIntent(activityName, title, shortTitle, content, shouldSave, movieId, movieType);

            //show message on notification bar
            showNotification(intent, title, content, "0");
        } else {
            ErrorLogger.log("","undefined notification style", G.logEnabled);
        }
    }

    /**
     * Only messages with a non-empty data map are acted on. A notification payload is only logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            handleNotificationMessage(remoteMessage);
        }

        if (remoteMessage.getNotification() != null) {
            ErrorLogger.log("","Message Notification Body", G.logEnabled);
        }
    }

    /**
     * Saves the new token locally at once. It then sends the token to the server only when a user
     * token, or failing that a guest token, is stored, using that token as a bearer credential.
     * fcm_sent records whether the server confirmed the upload, and it is set to false when there
     * is nothing to send with.
     */
    private void registerToken(String fcmToken) {
        SharedPreferences prefs = G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", fcmToken);
        editor.apply();

        String token = prefs.getString("token", "");
        String guestToken = prefs.getString("guest_token", "");

        String authToken = "";
        boolean sendFcmToken;

        editor = prefs.edit();
        // A user token takes priority over a guest token.
        if (!token.equals("")) {
            authToken = token;
            sendFcmToken = true;
        } else if (!guestToken.equals("")) {
            authToken = guestToken;
            sendFcmToken = true;
        } else {
            sendFcmToken = false;
            editor.putBoolean("fcm_sent", false);
            editor.apply();
        }

        G.fcmToken = fcmToken;

        if (sendFcmToken) {
            String url = G.getProtocol() + "://service.example/api/updateFcmToken";

            HashMap<String, String> newValues = new HashMap<>();
            newValues.put("fcmToken", fcmToken);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + authToken);
            headers.put("Accept", "application/json");

            HttpRequestBuilder httpRequestBuilder =
                    new HttpRequestBuilder()
                            .setContext(this)
                            .setUrl(url)
                            .setMethod(Request.Method.POST)
                            .setBodyType((byte) 1)
                            .setParams(newValues)
                            .setHeaders(headers);
            // The callbacks write fcm_sent from the request's result, so the flag stays false
            // until a confirmed upload.
            httpRequestBuilder.send(new RequestCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(JSONObject response, String baseResponse) {
                    SharedPreferences.Editor editor;
                    try {
                        // An empty baseResponse leaves fcm_sent unchanged.
                        if (!baseResponse.equals("")) {
                            String status = "";
                            if (response.has("status")) {
                                status = response.getString("status");
                            }
                            editor = prefs.edit();
                            // Only an exact "Success" status sets the flag to true. A missing
                            // status stays "" and sets it to false.
                            if(status.equals("Success")){
                                editor.putBoolean("fcm_sent", true);
                            }
                            else{
                                editor.putBoolean("fcm_sent", false);
                                ErrorLogger.log("","send fcm token to server error", G.logEnabled);
                            }

                            editor.apply();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // A malformed response counts as a failed upload.
                        editor = prefs.edit();
                        editor.putBoolean("fcm_sent", false);
                        editor.apply();

                        ErrorLogger.logException("","send fcm token to server exception: ", e, G.logEnabled);
                    }
                }

                @Override
                public void onFailure(int errorCode, String baseResponse) {

                    // Any transport or server failure clears the flag, so a later upload can be
                    // detected as still pending.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("fcm_sent", false);
                    editor.apply();

                    ErrorLogger.log("","send fcm token to server failure: " + baseResponse, G.logEnabled);
                }
            });
        }
    }

    /**
     * Called when the messaging library issues a new token. registerToken both stores and uploads
     * it.
     */
    @Override
    public void onNewToken(final String token) {
        ErrorLogger.log("","Refreshed token", G.logEnabled);

        registerToken(token);
    }
}
