/*
 * Robolectric tests drive the support flow, CreateTicketActivity and MessengerActivity, against
 * the in-process server held by StubServerRule. They cover ticket creation, the empty-title check,
 * logout on a rejected token, paging of messages, sending and closing, support replies and avatar
 * caching. The helpers must run in order: signIn seeds stub.server and the
 * "user_identifier_variable" preferences, then createTicket fills and submits the form. newTicket
 * waits for the hand-off to the messenger and posts extra messages through messenger, while
 * content and findButtons read values out of inflated view trees by child position.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.StubServerRule;
import com.irancell_charge.app.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountEndpoints;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import app.charge.result.PurchaseResultActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Each test gets its own stub.server, whose tables, files and issued tokens are what the
     * screens talk to.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** Signs the phone in as the stand-in does at verification (user record, avatar, token). */
    private void signIn(String phone, String uid) throws Exception {
        // The uid links this user to the avatar file name here and to the "avatars/<uid>.png"
        // cache file checked in senderAvatarIsDownloadedAndCached.
        stub.server.table("users").add(new JSONObject().put("cellphone", phone).put("uid", uid));
        // The relative path resolves against the working directory of the test run, so tests must
        // run from the module root.
        stub.server.addFile("avatar_" + uid + ".png", Files.readAllBytes(Paths.get("src/main/res/drawable/user_avatar.png")));
        // commit() writes synchronously, so the activity built right after already finds the token
        // and phone.
        G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit()
                .putString("token", stub.server.issueToken(phone)).putString("cellphone", phone).commit();
    }

    private CreateTicketActivity createTicket(String title, String message) {
        // setup() takes the activity through create, start and resume, so its click listeners are
        // wired before the fields are filled.
        CreateTicketActivity activity = Robolectric.buildActivity(CreateTicketActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.edtMessage)).setText(message);
        // Title validation answers at once, but the create request finishes later, so callers wait
        // on isFinishing before reading the next intent.
        activity.findViewById(R.id.layoutCreate).performClick();
        return activity;
    }

    /**
     * Creates a ticket whose first message is "پیام 1", then opens its messenger only when more
     * messages are asked for and sends "پیام 2" up to "پیام <messages>". For messages == 1 the
     * loop never runs, so the null messenger is never touched. The result is the "ticket_id" extra
     * that the create screen passes on.
     */
    private String newTicket(String title, int messages) {
        CreateTicketActivity activity = createTicket(title, "پیام 1");
        // The next activity has been started only once the create screen is finishing, so reading
        // the intent any earlier would find none.
        StubServerRule.waitFor(activity::isFinishing);
        String ticketId = shadowOf(activity).getNextStartedActivity().getStringExtra("ticket_id");
        MessengerActivity messenger = messages > 1 ? messenger(ticketId) : null;
        for (int i = 2; i <= messages; i++) {
            EditText input = messenger.findViewById(R.id.edtMessage);
            input.setText("پیام " + i);
            messenger.findViewById(R.id.imgSendMessage).performClick();
            // The next message is typed only after the field has been emptied, which the test
            // takes as the end of the previous send; with 12 messages this keeps "پیام n" as the
            // nth on the server.
            StubServerRule.waitFor(() -> input.length() == 0);
        }
        return ticketId;
    }

    /**
     * Builds the same intent shape the create screen sends, with empty status and message extras,
     * so the messenger can be opened for any existing ticket id.
     */
    private MessengerActivity messenger(String ticketId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessengerActivity.class)
                .putExtra("ticket_id", ticketId).putExtra("ticket_status", "").putExtra("message", "");
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
        // The first page is asked for 50 ms after the screen opens.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * Child 1 of a user's bubble row is its body and child 1 of the body is the message text; any
     * change to the bubble layout changes these indices.
     */
    private static String content(LinearLayout bubbleRow) {
        ViewGroup body = (ViewGroup) ((ViewGroup) bubbleRow).getChildAt(1);
        return ((TextView) body.getChildAt(1)).getText().toString();
    }

    @Test
    public void ticketIsCreatedAndOpensItsMessenger() throws Exception {
        signIn("09121230001", "101");
        CreateTicketActivity activity = createTicket("شارژ نرسید", "مبلغ کم شد");
        StubServerRule.waitFor(activity::isFinishing);
        // getNextStartedActivity also removes the intent from the queue, so it can be read only
        // once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("ticket_status"));
        assertEquals(activity.getString(R.string.ticket_message), next.getStringExtra("message"));
    }

    @Test
    public void emptyTitleIsAskedFor() throws Exception {
        signIn("09121230002", "102");
        CreateTicketActivity activity = createTicket("", "متن");
        // The empty title is refused before any request, so the toast can be checked right after
        // the click and the screen stays open.
        assertEquals(activity.getString(R.string.fill_title), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownUserIsLoggedOut() {
        // No signIn here, so the server does not know this token and answers as for an unknown
        // user.
        G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        CreateTicketActivity activity = createTicket("عنوان", "متن");
        // The screen opens LoginActivity instead of finishing, so the wait is on the
        // started-activity queue rather than isFinishing.
        StubServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("support", next.getStringExtra("parent_activity"));
        // Besides the redirect, the rejected token must be gone from the preferences.
        assertFalse(G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void messagesShowNewestLowestAndOlderPageLoadsAtTheTop() throws Exception {
        signIn("09121230003", "103");
        // Twelve messages: the first page shows 10 of them, which leaves 2 older ones for the
        // scroll at the top.
        String ticketId = newTicket("صفحه ها", 12);
        // Two unread tickets, this one and "99", with a count of 2; opening this ticket must leave
        // only "99" and a count of 1.
        G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit()
                .putStringSet("values", new HashSet<>(Arrays.asList(ticketId, "99"))).putInt("ticket_count", 2).commit();
        MessengerActivity activity = messenger(ticketId);
        LinearLayout list = activity.findViewById(R.id.layoutMessage);
        StubServerRule.waitFor(() -> list.getChildCount() == 10);
        // The title and creation time are read through static views held by
        // PurchaseResultActivity.
        assertEquals("صفحه ها", PurchaseResultActivity.logoText.getText().toString());
        assertTrue(PurchaseResultActivity.logoTimeText.getText().toString().startsWith("ایجاد شده در "));
        // The newest message sits lowest, at index 9, and the oldest on the first page is "پیام
        // 3", since 12 - 10 + 1 = 3.
        assertEquals("پیام 12", content((LinearLayout) list.getChildAt(9)));
        assertEquals("پیام 3", content((LinearLayout) list.getChildAt(0)));
        // The ticket badge drops by this ticket.
        assertEquals(new HashSet<>(Arrays.asList("99")), G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getStringSet("values", null));
        assertEquals(1, G.context.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getInt("ticket_count", 0));

        // Scrolling away and back to 0 makes the screen see the top being reached, which asks for
        // the older page. Its 2 messages are put above the 10 already shown, so "پیام 1" ends at
        // index 0 of 12.
        activity.findViewById(R.id.scrollTicket).scrollTo(0, 1);
        activity.findViewById(R.id.scrollTicket).scrollTo(0, 0);
        StubServerRule.waitFor(() -> list.getChildCount() == 12);
        assertEquals("پیام 1", content((LinearLayout) list.getChildAt(0)));
    }

    @Test
    public void sentMessageIsAddedAndTicketCloses() throws Exception {
        signIn("09121230004", "104");
        String ticketId = newTicket("بستن", 1);
        MessengerActivity activity = messenger(ticketId);
        LinearLayout list = activity.findViewById(R.id.layoutMessage);
        // Only the ticket's opening message is on the first page.
        StubServerRule.waitFor(() -> list.getChildCount() == 1);
        ((EditText) activity.findViewById(R.id.edtMessage)).setText("پیام دوم");
        activity.findViewById(R.id.imgSendMessage).performClick();
        StubServerRule.waitFor(() -> list.getChildCount() == 2);
        assertEquals("پیام دوم", content((LinearLayout) list.getChildAt(1)));

        // The close action is also reached through a static view on PurchaseResultActivity, and it
        // asks for confirmation in a dialog.
        PurchaseResultActivity.closeText.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's button row is found by its shape rather than by id, and its second child is
        // the one that confirms.
        ViewGroup buttons = findButtons(confirm.getWindow().getDecorView());
        buttons.getChildAt(1).performClick();
        assertFalse(confirm.isShowing());
        StubServerRule.waitFor(activity::isFinishing);
        // The test takes ticket id n to be row n - 1 of the server's "tickets" table.
        assertEquals("بسته شده", stub.server.table("tickets").get(Integer.parseInt(ticketId) - 1).getString("status"));
    }

    @Test
    public void supportsReplyShowsOnTheOtherSideAndTheMessageIsSeen() throws Exception {
        signIn("09121230006", "106");
        String ticketId = newTicket("پاسخ", 1);
        // The reply is stored before the messenger opens, so the first page already holds both
        // messages.
        AccountEndpoints.reply(stub.server, ticketId, "پاسخ پشتیبانی");
        LinearLayout list = messenger(ticketId).findViewById(R.id.layoutMessage);
        StubServerRule.waitFor(() -> list.getChildCount() == 2);
        // Support messages keep their body at child 0 of the row, while the user's keep it at
        // child 1 (see content), which is how the two sides are told apart.
        ViewGroup reply = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("پاسخ پشتیبانی", ((TextView) reply.getChildAt(1)).getText().toString());
        // In the user's bubble, child 2 of the body holds the status icon; after support has
        // answered it must show double_tick.
        ImageView tick = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(2)).getChildAt(0);
        assertEquals(R.drawable.double_tick, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void senderAvatarIsDownloadedAndCached() throws Exception {
        signIn("09121230005", "105");
        String ticketId = newTicket("عکس", 1);
        // The cache file is named after uid 105 from signIn.
        File cached = new File(G.context.getCacheDir(), "avatars/105.png");
        MessengerActivity activity = messenger(ticketId);
        LinearLayout list = activity.findViewById(R.id.layoutMessage);
        StubServerRule.waitFor(() -> list.getChildCount() == 1);
        assertTrue(cached.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first, pre-order search for the first LinearLayout with exactly two children whose
     * second is a TextView, or null when none exists. Any earlier layout of that shape in the
     * dialog would be returned instead of the button row.
     */
    private static ViewGroup findButtons(View view) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 2
                && ((LinearLayout) view).getChildAt(1) instanceof TextView) {
            return (ViewGroup) view;
        }
        // The loop condition also checks the type, so a leaf view ends the search with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = findButtons(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
