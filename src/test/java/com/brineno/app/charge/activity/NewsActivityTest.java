/*
 * Robolectric tests of the news screen through both of its storage paths: records added through
 * the Room DAO, and rows written by raw SQL into the legacy news table while SDK_INT is faked to
 * 28. Each test builds NewsActivity, taps a title, and checks the dialog that opens and the read
 * flag stored afterwards. The last test closes G.database so the legacy read fails, then follows
 * the permission request the screen starts instead.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.purchase.NewsRecord;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * Each call builds a new Room instance on the same database name, so a record inserted through
     * one instance is read back through another. Main-thread queries are allowed so the DAO can be
     * called straight from the test thread.
     */
    private static ChrDatabase db() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), ChrDatabase.class, "databases").allowMainThreadQueries().build();
    }

    /**
     * isRead is a string flag: the tests use "1" for a record already read and "0" for an unread
     * one that should show the marker.
     */
    private static NewsRecord news(String title, String content, String isRead) {
        NewsRecord record = new NewsRecord();
        record.title = title;
        record.content = content;
        record.date = "1403/01/01";
        record.isRead = isRead;
        return record;
    }

    /** Below SDK 29 NewsActivity reads the legacy table; the SDK level is faked for its onCreate. */
    private static NewsActivity startLegacy() {
        // The field is set before buildActivity so that onCreate sees 28. It is set to 35 in
        // finally so later steps get that level even when setup throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            return Robolectric.buildActivity(NewsActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogTitle)).getText().toString();
    }

    @Test
    public void roomListShowsUnreadMarkersAndOpensAnItemWithEmptyContent() {
        // The record inserted second is expected at index 0, so the list shows the newer insertion
        // first.
        db().newsDao().insertAll(news("old", "body", "1"), news("new|today", "", "0"));
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();

        LinearLayout list = activity.findViewById(R.id.layMain);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoList).getVisibility());
        View newest = list.getChildAt(0);
        assertEquals("new|today", ((TextView) newest.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.imgRead).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imgRead).getVisibility());

        // Opening the item must hide its marker at once and write the read state back, so no
        // unread record is left pending in Room.
        newest.findViewById(R.id.layoutNewsTitle).performClick();

        assertEquals(View.GONE, newest.findViewById(R.id.imgRead).getVisibility());
        // A title holding the separator reaches the dialog whole.
        assertEquals("new|today", dialogTitle());
        assertEquals(0, db().newsDao().getPending().size());
    }

    @Test
    public void legacyItemIsMarkedReadWhenOpened() {
        G.database.execSQL("INSERT INTO news (title, content, date, is_read) VALUES ('t|u', 'a|b', 'd', '0')");
        NewsActivity activity = startLegacy();

        LinearLayout list = activity.findViewById(R.id.layMain);
        list.getChildAt(0).findViewById(R.id.layoutNewsTitle).performClick();
        assertEquals("t|u", dialogTitle());

        // The flag is read back from the table itself, so the test checks the stored value and not
        // only the view.
        Cursor cursor = G.database.rawQuery("SELECT is_read FROM news", null);
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void unreadableTableAsksForTheStoragePermission() {
        // With the handle closed the legacy query fails, and the screen should offer access
        // instead of its empty-list text.
        G.database.close();
        NewsActivity activity = startLegacy();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPermission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoList).getVisibility());
        activity.findViewById(R.id.btnAccess).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), next.getComponent().getClassName());
        // These extras are the pair that PermissionsResultActivityTest uses to reopen the database
        // after a storage grant.
        assertEquals("simple_permission", next.getStringExtra("service"));
        assertEquals("news", next.getStringExtra("operator"));
    }
}
