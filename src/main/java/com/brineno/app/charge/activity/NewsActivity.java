/*
 * Shows the stored news as a list of tappable rows and passes both the launching intent and each
 * tapped row to ActivityHelper.handleIntent. onCreate sets up the action bar, then loadNews picks
 * a source by API level: a raw query on G.database below Android 10, or the Room newsDao on newer
 * versions. Both loaders build the same row view, show an unread marker for is_read "0", and hide
 * the empty-list text once a row exists. If the raw query path throws, a permission panel replaces
 * the list, and its button opens PermissionsResultActivity. The back key and the action-bar logo
 * both clear G.appInForeground and finish the screen.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.room.Room;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import app.purchase.NewsRecord;
import app.dortaro.ErrorLogger;
import app.charge.result.PurchaseResultActivity;
import helper.ActivityHelper;

import java.util.List;

public class NewsActivity
  extends PurchaseResultActivity
{
  /**
   * Shows the no_news_yet text; each loader hides it as soon as one row is added, so it stays
   * visible when there are no records.
   */
  private TextView noListText;
  private LinearLayout newsContainer;
  /**
   * Points only at the marker of the most recently built row; the click handlers use their own
   * captured copy instead.
   */
  private ImageView readIcon;
  /**
   * Shown only when the raw-query path throws, together with accessButton.
   */
  private LinearLayout permissionLayout;
  private Button accessButton;

  /**
   * Clears the foreground flag before leaving. Below API 23 it also starts DashboardActivity with
   * FLAG_ACTIVITY_CLEAR_TOP, so an existing dashboard comes back instead of a new one being stacked.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    G.appInForeground = false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Intent intent = new Intent(this, DashboardActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
    finish();
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_news);

    // Any exception from setup, from either loader or from intent handling ends up in this catch.
    // It is printed and logged, and the activity stays open with whatever views were built so far.
    try {
      setupActionBar();
      finishTopActivity();

      this.noListText = (TextView)findViewById(R.id.txtNoList);
      this.newsContainer = (LinearLayout)findViewById(R.id.layMain);
      this.permissionLayout = (LinearLayout)findViewById(R.id.layoutPermission);
      this.accessButton = (Button)findViewById(R.id.btnAccess);
      this.noListText.setText(R.string.no_news_yet);

      logoText.setText(G.resources.getString(R.string.news));
      drawerIcon.setVisibility(View.GONE);
      backIcon.setVisibility(View.VISIBLE);
      // Tapping the logo does what onBackPressed does, after a 30 ms vibration, but without
      // calling super.onBackPressed.
      actionbarLogoLayout.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view) {
              ((Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30L);
              G.appInForeground = false;
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent intent = new Intent(NewsActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NewsActivity.this.startActivity(intent);
              }
              NewsActivity.this.finish();
            }
          });

      // The list is built before the launching intent is handed to ActivityHelper.handleIntent.
      loadNews();
      handleIncomingIntent();
    } catch (Exception exception) {
      exception.printStackTrace();

      ErrorLogger.logException("", "news exception: ", exception, G.logEnabled);
    }
  }

  // Android 10 and later read the news from Room, older versions from the raw SQLite table.
  private void loadNews() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      loadNewsFromCursor();
    } else {
      loadNewsFromRoom();
    }
  }

  private void loadNewsFromCursor() {
    Cursor cursor = null;
    try {
      // Newest first: rows come in descending id order, so the highest id is added at the top of
      // newsContainer.
      cursor = G.database.rawQuery("SELECT * FROM news ORDER BY id DESC", null);
      // An empty result skips the loop and leaves the empty-list text showing.
      while (cursor.moveToNext()) {
        this.noListText.setVisibility(View.GONE);

        int id = cursor.getInt(cursor.getColumnIndex("id"));
        final String date = cursor.getString(cursor.getColumnIndex("date"));
        String isRead = cursor.getString(cursor.getColumnIndex("is_read"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String content = cursor.getString(cursor.getColumnIndex("content"));

        LinearLayout linearLayout = (LinearLayout)G.inflater.inflate(R.layout.view_news, null);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout titleLayout = (LinearLayout)linearLayout.findViewById(R.id.layoutNewsTitle);
        TextView textView = (TextView)linearLayout.findViewById(R.id.txtTitle);
        this.readIcon = (ImageView)linearLayout.findViewById(R.id.imgRead);
        // readIcon is overwritten by the next row, so this row's icon is captured here; without
        // the copy every tap would hide the last row's marker.
        final ImageView itemReadIcon = this.readIcon;
        textView.setText(title);

        // Only "0" shows the unread marker and only "1" hides it; any other value leaves the icon
        // as the layout inflates it.
        switch (isRead) {
          case "0":
            this.readIcon.setVisibility(View.VISIBLE);
            break;
          case "1":
            this.readIcon.setVisibility(View.GONE);
            break;
        }

        // The tag carries id|date|title|content; the click handler takes the id from it and the
        // other fields as read, since title and content may hold the separator.
        String tag = id + "|" + date + "|" + title + "|" + content;
        titleLayout.setTag(tag);

        titleLayout.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                // The limit of 4 keeps any separators in the content inside the last part, so
                // parts[0] is the id. For id 7, date d, title a and content b|c, the tag 7|d|a|b|c
                // splits into 7, d, a and b|c.
                String[] parts = ((String)view.getTag()).split("[|]", 4);

                Intent intent = new Intent();
                intent.putExtra("date", date);
                intent.putExtra("title", title);
                intent.putExtra("news_id", parts[0]);
                // news_id and room_news_id carry the same id, whichever loader built the row.
                intent.putExtra("room_news_id", parts[0]);
                intent.putExtra("content", content);

                // Only the on-screen marker is hidden here; no read flag is written in this
                // handler.
                itemReadIcon.setVisibility(View.GONE);

                ActivityHelper.handleIntent(G.context, NewsActivity.this, intent);
              }
            });

        this.newsContainer.addView(linearLayout);
      }
      cursor.close();
    } catch (Exception exception) {
      // A failure in the query or in row building lands here. The cursor is closed, the empty text
      // is hidden and the permission panel is shown, so any rows added before the failure stay
      // above it.
      if (cursor != null) cursor.close();
      this.noListText.setVisibility(View.GONE);
      this.permissionLayout.setVisibility(View.VISIBLE);

      this.accessButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view) {
              // The permission screen opens only while storage access is not granted.
              if (G.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                NewsActivity.this.openPermissionScreen(10);
              }
            }
          });
      ErrorLogger.logException("", "get news list exception: ", exception, G.logEnabled);
    }
  }

  private void loadNewsFromRoom() {
    // Room is opened on every load with main-thread queries allowed, so getAll runs on the UI
    // thread; it is closed once the list is read.
    ChrDatabase chrDatabase = Room.databaseBuilder(this, ChrDatabase.class, "databases").allowMainThreadQueries().build();
    // getAll fixes the order of the rows; they are added to the container in list order.
    List<NewsRecord> list = chrDatabase.newsDao().getAll();
    chrDatabase.close();
    // An empty list adds nothing and the no-news text stays visible. Unlike the cursor path,
    // failures here are not caught locally and go to the catch in onCreate.
    for (int i = 0; i < list.size(); i++) {
      this.noListText.setVisibility(View.GONE);

      NewsRecord newsRecord = list.get(i);

      LinearLayout linearLayout = (LinearLayout)G.inflater.inflate(R.layout.view_news, null);
      linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      LinearLayout titleLayout = (LinearLayout)linearLayout.findViewById(R.id.layoutNewsTitle);
      TextView textView = (TextView)linearLayout.findViewById(R.id.txtTitle);
      this.readIcon = (ImageView)linearLayout.findViewById(R.id.imgRead);
      // Same per-row capture as in the cursor path, so each tap hides its own marker.
      final ImageView itemReadIcon = this.readIcon;
      textView.setText(newsRecord.title);

      switch (newsRecord.isRead) {
        case "0":
          this.readIcon.setVisibility(View.VISIBLE);
          break;
        case "1":
          this.readIcon.setVisibility(View.GONE);
          break;
      }

      // The tag carries id|date|title|content; as above, only the id is taken from it.
      final String tag = newsRecord.id + "|" + newsRecord.date + "|" + newsRecord.title + "|" + newsRecord.content;
      titleLayout.setTag(tag);
      titleLayout.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              String[] parts = ((String)view.getTag()).split("[|]", 4);

              Intent intent = new Intent();
              intent.putExtra("date", newsRecord.date);
              intent.putExtra("title", newsRecord.title);
              intent.putExtra("news_id", parts[0]);
              intent.putExtra("room_news_id", parts[0]);
              intent.putExtra("content", newsRecord.content);

              itemReadIcon.setVisibility(View.GONE);

              ActivityHelper.handleIntent(G.context, NewsActivity.this, intent);
            }
          });

      this.newsContainer.addView(linearLayout);
    }
  }

  private void handleIncomingIntent() {
    // Hands the intent that launched this screen to ActivityHelper.handleIntent, the same call
    // each row makes with its own built intent.
    ActivityHelper.handleIntent(G.context, this, getIntent());
  }

  /**
   * Starts PermissionsResultActivity in a new task, with service simple_permission and operator
   * news as its extras.
   */
  private void openPermissionScreen(int requestCode) {
    Intent intent = new Intent(G.context, PermissionsResultActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("service", "simple_permission");
    intent.putExtra("operator", "news");
    startActivity(intent);
  }

  @Override
  protected void onResume() {
    // Set before super.onResume, so G.currentActivity points at this screen for the rest of the
    // resume.
    G.currentActivity = this;
    super.onResume();
  }
}
