/*
 * Feeds RemoteMessage objects to a set-up MyFirebaseMessagingService and checks what it posts and
 * stores. Messages come in two shapes: flat data keys such as title, content, need_saving and
 * activity_name, or one "data" key holding JSON with an action. Each notification is found by id
 * and its tap intent is unwrapped and checked. Stored news is read both through Room and through
 * the raw G.database table, and the token tests read the "user_identifier_variable" preferences
 * and the stub server's fcm_tokens table.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.room.Room;

import com.brineno.app.charge.activity.AboutUsActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.FaqActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

import app.purchase.NewsRecord;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The shadow keeps each notification the service posts, keyed by its id.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes an even count of arguments, each key followed by its value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.example");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    /** Format A: the "data" key holds the JSON message. */
    private static RemoteMessage action(String type, String parameters) {
        // The type goes inside quotes as given and parameters goes in raw, so it must already be
        // JSON text; action("open", "{}") gives
        // {"title":"t","body":"b","action":{"type":"open","parameters":{}}}.
        return message("data", "{\"title\":\"t\",\"body\":\"b\",\"action\":{\"type\":\"" + type + "\",\"parameters\":" + parameters + "}}");
    }

    /** The intent that tapping notification {@code id} opens; it is on the "Default" channel and immutable. */
    private Intent tapped(int id) {
        Notification notification = notifications.getNotification(id);
        assertEquals("Default", notification.getChannelId());
        assertNotNull(((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Default"));
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        assertTrue((pending.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        return pending.getSavedIntent();
    }

    private static List<NewsRecord> roomNews() {
        // Opens the Room database file "databases" anew on each call, with main-thread queries
        // allowed so the test thread can read it.
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), ChrDatabase.class, "databases")
                .allowMainThreadQueries().build().newsDao().getAll();
    }

    @Test
    public void flatMessageIsSavedAndOpensTheNamedScreenWithTheRoomId() {
        service.onMessageReceived(message("title", "t", "content", "c", "need_saving", "1", "activity_name", "AboutUs"));

        // need_saving "1" stores one row, and the tap intent carries that row's id as
        // room_news_id.
        List<NewsRecord> rows = roomNews();
        assertEquals(1, rows.size());
        Intent intent = tapped(0);
        assertEquals(AboutUsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c", intent.getStringExtra("content"));
        assertEquals(String.valueOf(rows.get(0).id), intent.getStringExtra("room_news_id"));
        // The notification body is the content value, not the title.
        assertEquals("c", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void flatMessageWithoutAKnownScreenOpensNewsUnsaved() {
        service.onMessageReceived(message("title", "t", "content", "c", "need_saving", "0"));

        assertEquals(NewsActivity.class.getName(), tapped(0).getComponent().getClassName());
        // need_saving "0" leaves Room empty, and a missing activity_name falls back to
        // NewsActivity.
        assertEquals(0, roomNews().size());
    }

    @Test
    public void ticketMessagesCountEachTicketOnceAndOpenTheirOwnTicket() {
        service.onMessageReceived(action("open", "{\"activityName\":\"messenger\",\"id\":\"42\"}"));
        service.onMessageReceived(action("open", "{\"activityName\":\"messenger\",\"id\":\"42\"}"));
        service.onMessageReceived(action("open", "{\"activityName\":\"messenger\",\"id\":\"43\"}"));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        // Three messages name two tickets, 42 twice and 43 once; the count rises once per distinct
        // id, to 2.
        assertEquals(2, prefs.getInt("ticket_count", 0));
        // Ticket notifications are posted under their ticket id, so each ticket keeps its own
        // notification and tap intent.
        Intent intent = tapped(43);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("43", intent.getStringExtra("ticket_id"));
        assertEquals("42", tapped(42).getStringExtra("ticket_id"));
    }

    @Test
    public void openUrlOpensTheBrowser() {
        service.onMessageReceived(action("openUrl", "{\"url\":\"site.example/offer\"}"));

        Intent intent = tapped(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://site.example/offer", intent.getDataString());
    }

    @Test
    public void newsActionSavesTheNewsAndOpensItsOwnText() {
        service.onMessageReceived(action("open", "{\"activityName\":\"news\",\"content\":\"c1\",\"shouldSave\":\"1\"}"));
        service.onMessageReceived(action("open", "{\"activityName\":\"news\",\"content\":\"c2\",\"shouldSave\":\"1\"}"));

        // Both news messages post under id 0, so the later one replaces the first and the tap
        // carries c2; its room_news_id must equal the id of the first row getAll returns, while
        // both rows stay stored.
        Intent intent = tapped(0);
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c2", intent.getStringExtra("content"));
        assertEquals(String.valueOf(roomNews().get(0).id), intent.getStringExtra("room_news_id"));
        assertEquals(2, roomNews().size());
    }

    @Test
    public void namedScreenGetsTheExtrasAndTheSavedNewsRow() {
        service.onMessageReceived(action("open", "{\"activityName\":\"Faq\",\"extra\":{\"title\":\"t\",\"content\":\"c\",\"shouldSaving\":\"1\"}}"));

        Intent intent = tapped(0);
        assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c", intent.getStringExtra("content"));
        Cursor cursor = G.database.rawQuery("SELECT id FROM news WHERE content='c'", null);
        cursor.moveToFirst();
        // news_id is checked against the news table of G.database, not against Room.
        assertEquals(cursor.getString(0), intent.getStringExtra("news_id"));
        cursor.close();
    }

    @Test
    public void newTokenWithoutAnAccountIsOnlyStored() {
        service.onNewToken("fcm-1");

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        assertEquals("fcm-1", prefs.getString("fcm_token", ""));
        // With a default of true, this passes only if fcm_sent was written as false.
        assertEquals(false, prefs.getBoolean("fcm_sent", true));
    }

    @Test
    public void newTokenIsRegisteredWithTheServerForTheSignedInUser() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        // A token that the stub issues for a phone number marks the user as signed in.
        prefs.edit().putString("token", stub.server.issueToken("09121234567")).commit();
        service.onNewToken("fcm-2");

        // With a default of false, the wait ends only once the service has written fcm_sent as
        // true after the server call.
        StubServerRule.waitFor(() -> prefs.getBoolean("fcm_sent", false));
        assertTrue(stub.server.table("fcm_tokens").toString().contains("fcm-2"));
    }

    @Test
    public void unknownStyleShowsNothing() {
        service.onMessageReceived(message("kind", "other"));

        // A message with neither the flat keys nor a "data" key posts nothing.
        assertEquals(0, notifications.getAllNotifications().size());
    }
}
