/*
 * Shows the saved purchase history of one product type as a vertical list of inflated rows. The
 * film report instead pages its purchases in from a server. onCreate reads the table names, filter
 * and title from the intent extras and wires the action-bar and selection controls, then either
 * calls loadList or starts the paged film requests. loadList reads raw SQLite tables below Android
 * 10 and Room DAOs from Android 10 on; either way mainLayout is refilled, itemCount counts the
 * rows, selectedIds is rebuilt and each row's details are cached as JSON for the tap dialog.
 * Selection is driven by the shared flags selectionMode and checkAll, which the loaders read, so
 * every flag change is followed by loadList to take effect.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.room.Room;

import com.android.volley.Request;

import app.charge.result.PurchaseResultActivity;

import com.brineno.app.charge.G;
import com.brineno.app.charge.roomHelper.ChrDatabase;
import com.irancell_charge.app.R;

import network.HttpRequestBuilder;
import network.RequestCallback;

import app.dortaro.ErrorLogger;

import app.purchase.AntivirusPurchase;
import app.purchase.BillPurchase;
import app.purchase.GiftcardPurchase;
import app.purchase.InternetPackagePurchase;
import app.purchase.PinPurchase;
import app.purchase.TopupPurchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action-bar views and trash-bar controls used below (logoText, trashIcon, trashLayout,
 * markAllText, unmarkAllText, deleteText, backText, markLayout) are not declared in this class and
 * come through PurchaseResultActivity, as do setupActionBar, showPurchaseDialog and dpToPx.
 */
public class ListActivity extends PurchaseResultActivity
{
    /**
     * Holds mainLayout's rows; it is hidden for an empty report, and the film report watches its
     * scroll position to fetch further pages.
     */
    private ScrollView scrollView;
    /**
     * waitLayout is the bottom spinner for a pending film page, pleaseWaitLayout the full wait
     * panel shown before the first page arrives, and the two error panels each carry their own
     * retry button.
     */
    private LinearLayout waitLayout,mainLayout,pleaseWaitLayout,connectionErrorLayout,noInternetLayout;
    /**
     * tryAgainButton belongs to connectionErrorLayout and btnTryAgain to noInternetLayout; their
     * click listeners are set again on each failure, replacing the previous one.
     */
    private Button tryAgainButton,btnTryAgain;
    /**
     * pageNumber is the next film page to request; it starts at 1 and advances only when a page
     * brings at least one purchase. itemCount is the number of rows the last local load added,
     * reset to 0 at the start of each load.
     */
    private int pageNumber=1,itemCount=0;
    /**
     * Detail JSON for each local row under the key "json" plus the row id, read back by that row's
     * click listener; nothing here removes entries, and a reload overwrites the same keys.
     */
    private JSONObject itemCache=new JSONObject();
    private Vibrator vibrator;
    /**
     * tableName drives the legacy SQL, the bill checks and the dialog type; daoTableName picks the
     * Room DAO; whereClause filters the legacy pin table and picks its icon source; reportName is
     * the title and selects the film path.
     */
    private String tableName,daoTableName,whereClause,reportName;
    /**
     * selectionMode swaps product icons for checkboxes; checkAll is read only in selection mode,
     * where it starts every checkbox ticked and preloads selectedIds with every listed id.
     */
    private boolean checkAll=false,selectionMode=false;
    /**
     * Row ids ticked for deletion, in the order they were ticked; replaced with a new empty list
     * at the start of every local load.
     */
    private ArrayList<Integer> selectedIds;
    private TextView noBuyText;
    private TextView needInternetText;
    /**
     * Page count from the last successful film response. It stays 0 until then, so the scroll
     * check pageNumber<=totalPages (1<=0) asks for nothing before the first page has arrived.
     */
    private int totalPages;

    @Override
    public void onBackPressed()
    {
        // The back key and the title tap both clear G.reportOpen before the activity finishes.
        super.onBackPressed();
        G.reportOpen=false;
        finish();
    }

    /**
     * The steps run in a fixed order: layout and action bar first, then extras, view lookups and
     * listeners, and last the first load. The loaders and the empty-state checks use the names and
     * views set up before them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupActionBar();
        // The extras must supply report_name and table_name, since both are dereferenced below;
        // with no extras all four names stay null.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null)
        {
            tableName=bundle.getString("table_name");
            daoTableName=bundle.getString("dao_table_name");
            whereClause=bundle.getString("where");
            reportName=bundle.getString("report_name");
        }
        // Gives the 30 ms pulse used by the tap handlers below; the delete handler does not
        // vibrate.
        vibrator=(Vibrator)G.context.getSystemService(Context.VIBRATOR_SERVICE);
        logoText.setText(reportName);
        // On this screen the drawer icon gives way to a back arrow and a trash control.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashIcon.setVisibility(View.VISIBLE);
        // Tapping the title area leaves the report just as the back key does, with a short
        // vibration first.
        actionbarLogoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30);
                G.reportOpen=false;
                finish();
            }
        });
        // The same views serve both the local lists and the film report.
        scrollView=(ScrollView)findViewById(R.id.scroll);
        waitLayout=(LinearLayout)findViewById(R.id.layWait);
        mainLayout=(LinearLayout)findViewById(R.id.layoutMain);
        pleaseWaitLayout=(LinearLayout)findViewById(R.id.layPleaseWait);
        LinearLayout rootLayout=(LinearLayout)findViewById(R.id.layoutRoot);
        connectionErrorLayout=(LinearLayout)findViewById(R.id.layConnectionError);
        noInternetLayout=(LinearLayout)findViewById(R.id.layNoInternetAccess);
        tryAgainButton=(Button)findViewById(R.id.tryAgain);
        btnTryAgain=(Button) findViewById(R.id.btnTryAgain);
        noBuyText=(TextView)findViewById(R.id.txtNoBuyYet);
        needInternetText=(TextView)findViewById(R.id.txtNeedInternetAccess);
        //screen size class; on screens larger than normal the action texts are moved into the trash bar
        int screenSize=G.context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
        // Enters selection mode. The list is reloaded with checkboxes, and the title is swapped
        // for the trash bar only if the list has rows. loadList must run before the itemCount
        // check, because it recounts the rows.
        trashIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectionMode=true;
                checkAll=false;
                ListActivity.this.loadList();
                if(itemCount>0)
                {
                    vibrator.vibrate(30);
                    actionbarLogoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);
                    // Each moved control gets an equal share of the trash bar's width (width 0,
                    // weight 1) and a 10 pixel left margin.
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1
                    );
                    lp.setMargins(10,0,0,0);
                    if(screenSize>Configuration.SCREENLAYOUT_SIZE_NORMAL)
                    {
                        //remove all and add to linearlayout when screen size is large:
                        LinearLayout lay=(LinearLayout)markLayout.getParent();
                        // Each control is detached from its current parent first, since a view
                        // that still has a parent cannot be added to another. From the second
                        // entry on, that parent is trashLayout itself, so the control is only
                        // re-added.
                        lay.removeView(markLayout);
                        trashLayout.addView(markLayout,lp);
                        lay=(LinearLayout)deleteText.getParent();
                        lay.removeView(deleteText);
                        trashLayout.addView(deleteText,lp);
                        lay=(LinearLayout)backText.getParent();
                        lay.removeView(backText);
                        trashLayout.addView(backText,lp);
                    }
                }
                // Clearing the background drops the selector drawable while in selection mode;
                // backText puts R.drawable.selector back.
                trashIcon.setBackgroundResource(0);
            }
        });
        // Mark-all swaps itself for unmark-all and reloads with every box ticked, which also fills
        // selectedIds with every listed id.
        markAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30);
                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);
                selectionMode=true;
                checkAll=true;
                ListActivity.this.loadList();
            }
        });
        // Unmark-all reloads with every box clear, so the fresh load leaves selectedIds empty.
        unmarkAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                selectionMode=true;
                checkAll=false;
                ListActivity.this.loadList();
            }
        });
        // Deletes every ticked row, then reloads in selection mode with all boxes clear.
        // selectedIds is read by index during the loop and only replaced by the reload afterwards,
        // so its size and order stay fixed while deleting.
        deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // For example with selectedIds [7, 3], deleteItem(0) removes id 7 and
                // deleteItem(1) removes id 3; with nothing ticked the loop does nothing and the
                // list is just redrawn.
                for(int i=0;i<selectedIds.size();i++)
                    deleteItem(i);
                selectionMode=true;
                checkAll=false;
                ListActivity.this.loadList();
                // With nothing left, the trash bar and trash icon are hidden and the empty state
                // is shown, so selection mode cannot be entered again on this screen.
                if(itemCount==0)
                {
                    trashLayout.setVisibility(View.GONE);
                    trashIcon.setVisibility(View.GONE);
                    // As for an empty report: title and back control, and the no-purchase text.
                    actionbarLogoLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    noBuyText.setVisibility(View.VISIBLE);
                    // Bill tables get their own empty-state text; other tables keep the text the
                    // view already has.
                    if(tableName.contains("bill"))
                        noBuyText.setText(getResources().getString(R.string.no_pay_yet));
                }
                else
                {
                    // Rows remain and all boxes are clear again, so mark-all is offered once more.
                    markAllText.setVisibility(View.VISIBLE);
                    unmarkAllText.setVisibility(View.GONE);
                }
            }
        });

        // Leaves selection mode: title bar back, trash selector restored, both flags reset and the
        // list redrawn with product icons.
        backText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30);
                actionbarLogoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                trashIcon.setBackgroundResource(R.drawable.selector);
                selectionMode=false;
                checkAll=false;
                ListActivity.this.loadList();
            }
        });
        // The film report has no local table. It is fetched from the server page by page, and its
        // trash control is hidden.
        if(reportName.equals(G.resources.getString(R.string.film_report)))
        {
            scrollView.setVisibility(View.GONE);
            trashIcon.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            loadMovieReport();
            // Scroll events come through the view tree observer; each one checks whether the
            // bottom of the content has been reached.
            ViewTreeObserver treeObserver=scrollView.getViewTreeObserver();
            treeObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    //load the next page once the list is scrolled to its bottom
                    int scrollY=scrollView.getScrollY();
                    // Paging stops once pageNumber passes totalPages. With totalPages 3, pages 1
                    // to 3 are fetched and pageNumber 4 ends it.
                    if(pageNumber<=totalPages)
                    {
                        // Largest possible scroll offset: content bottom minus visible height. For
                        // content 2400 px tall in an 800 px view it is 1600, so any scrollY of
                        // 1600 or more counts as the bottom.
                        int scrollBound=scrollView.getChildAt(0).getBottom()-scrollView.getHeight();
                        // waitLayout shows while a page request is pending; every answer hides
                        // it. Scroll events meanwhile post no second request.
                        if(scrollBound<=scrollY&&waitLayout.getVisibility()!=View.VISIBLE)
                        {
                            waitLayout.setVisibility(View.VISIBLE);
                            // The request for pageNumber is posted 2000 ms later.
                            G.handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadMovieReport();
                                }
                            },2000);
                        }
                    }
                }
            });
        }
        else
        {
            // Local reports load at once; itemCount is then 0 when no row was listed, which
            // selects the empty state.
            loadList();
            if(itemCount==0)
            {
                scrollView.setVisibility(View.GONE);
                trashIcon.setVisibility(View.GONE);
                noBuyText.setVisibility(View.VISIBLE);
                if(tableName.contains("bill"))
                    noBuyText.setText(getResources().getString(R.string.no_pay_yet));
            }
            else
                scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the storage by platform level: below Android 10 (Q) the raw SQLite table named by
     * tableName, from Q on the Room DAO named by daoTableName. Both paths leave itemCount,
     * selectedIds and mainLayout in the same shape, so callers need not know which one ran.
     */
    private void loadList()
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
            loadLegacyList();
        else
            loadLocalListByType();
    }

    private void loadLocalListByType()
    {
        // Resets the count, the selection and the list before dispatching, because each type
        // loader only appends.
        itemCount=0;
        selectedIds=new ArrayList<>();
        mainLayout.removeAllViews();
        // A daoTableName outside these six cases loads nothing, leaving the list empty with
        // itemCount 0.
        switch(daoTableName)
        {
            case "pin":
                loadPinList();
                break;
            case "antivirus":
                loadAntivirusList();
                break;
            case "internet_package":
                loadInternetPackageList();
                break;
            case "topup":
                loadTopupList();
                break;
            case "bill":
                loadBillList();
                break;
            case "giftcard":
                loadGiftcardList();
                break;
        }
    }

    /**
     * Removes the row at position item of selectedIds. Below Android 10 it is deleted from the
     * SQLite table and then from Room as well; from Android 10 on only Room is touched.
     */
    private void deleteItem(int item)
    {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
            deleteFromSqlite(item);
        deleteFromDatabase(item);
    }

    /**
     * Opens a Room instance named "databases" for this single delete and closes it afterwards;
     * allowMainThreadQueries lets the delete run on the calling UI thread.
     */
    private void deleteFromDatabase(int item)
    {
        /* delete data from room database */
        ChrDatabase chrDatabase=Room.databaseBuilder(
                this
                ,ChrDatabase.class
                ,"databases"
        ).allowMainThreadQueries().build();
        // The DAO is picked by daoTableName; any other name deletes nothing but still closes the
        // database.
        switch (daoTableName)
        {
            case "pin":
                chrDatabase.pinDao().deleteById(selectedIds.get(item));
                break;
            case "topup":
                chrDatabase.topupDao().deleteById(selectedIds.get(item));
                break;
            case "bill":
                chrDatabase.billDao().deleteById(selectedIds.get(item));
                break;
            case "antivirus":
                chrDatabase.antivirusDao().deleteById(selectedIds.get(item));
                break;
            case "internet_package":
                chrDatabase.internetPackageDao().deleteById(selectedIds.get(item));
                break;
            case "giftcard":
                chrDatabase.giftcardDao().deleteById(selectedIds.get(item));
                break;
        }
        chrDatabase.close();
    }

    /**
     * Deletes by id from tableName. For the pin table the LIKE filter is added, so only a row that
     * also matches whereClause is removed; whereClause is inserted as it stands and must already
     * be a complete SQL operand, quotes included.
     */
    private void deleteFromSqlite(int item)
    {
        try
        {
            if(tableName.equals("pin"))
            {
                G.database.execSQL("DELETE FROM "+tableName+" WHERE pin_product_kind LIKE "+whereClause
                        +" AND id="+selectedIds.get(item));
            }
            else
            {
                G.database.execSQL("DELETE FROM "+tableName+" WHERE id="+selectedIds.get(item));
            }
        }
        catch(Exception ex)
        {
            // A failure is logged and not rethrown, so deleteItem still goes on to the Room
            // delete.
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "update "+tableName+" table exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Reads tableName newest first (ORDER BY id DESC) and builds one row view per record. Which
     * cursor columns fill which text views is decided once, from purchaseParams, before any record
     * is read.
     */
    private void loadLegacyList()
    {
        itemCount=0;
        Cursor cursor=null;
        try
        {
            selectedIds=new ArrayList<>();
            // Only the pin table is filtered by whereClause, which lets one table serve several
            // pin reports.
            if(tableName.equals("pin"))
            {
                cursor=G.database.rawQuery("SELECT * FROM "+tableName
                        +" WHERE pin_product_kind LIKE "+whereClause+" ORDER BY id DESC", null);
            }
            else
            {
                cursor=G.database.rawQuery("SELECT * FROM "+tableName+" ORDER BY id DESC", null);
            }
            final ArrayList<String> columnNames=new ArrayList<>();
            final ArrayList<String> neededColumnNames=new ArrayList<>();
            String[] currentColumns=cursor.getColumnNames();
            // Candidate display columns in priority order. Those present in the table, kept in
            // this order, become columnNames, and the row views take them by position.
            String[] purchaseParams=new String[]
                    {
                            "cell_phone",
                            "bill_id",
                            "payment_id",
                            "pin",
                            "date",
                            "amount",
                            "unit_amount",
                            "bill_amount"
                    };
            ArrayList<String> currentCols=new ArrayList<>(Arrays
                    .asList(currentColumns));
            ArrayList<String> neededColumns=new ArrayList<>(Arrays
                    .asList(purchaseParams));
            // The outer loop runs over the candidates, so their order wins over the table's column
            // order. A bill table with columns id, bill_id, payment_id, bill_type, date and
            // bill_amount gives columnNames [bill_id, payment_id, date, bill_amount].
            for(int i=0;i<neededColumns.size();i++)
            {
                for(int j=0;j<currentCols.size();j++)
                {
                    if(neededColumns.get(i).equals(currentCols.get(j)))
                    {
                        // For internet_package the amount slot is renamed to package_name, so the
                        // price position shows the package text. The cursor must then have a
                        // package_name column, since it is looked up by that name; cell_phone,
                        // date, amount become [cell_phone, date, package_name].
                        if(tableName.equals("internet_package"))
                        {
                            if(neededColumns.get(i).equals("amount"))
                            {
                                neededColumns.set(i,"package_name");
                            }
                        }
                        columnNames.add(neededColumns.get(i));
                        // Only neededColumnNames.get(0) is read below, as the caption for the
                        // first value.
                        neededColumnNames.add(getLocalizedLabel(neededColumns.get(i)));
                        break;
                    }
                }
            }
            mainLayout.removeAllViews();
            // Each record becomes one row, added in cursor order and so newest first.
            while(cursor.moveToNext())
            {
                // Every column of the record, not only the displayed ones, goes into the detail
                // JSON as a string.
                JSONObject object=new JSONObject();
                for(int i=0;i<currentCols.size();i++)
                {
                    object.put(currentCols.get(i),
                            cursor.getString(cursor.getColumnIndex(
                                    currentCols.get(i)
                            )));
                }
                // The row id is the cache key, the view id and the tag; the click listener
                // recovers it through view.getId().
                final int id=cursor.getInt(cursor.getColumnIndex("id"));
                itemCache.put("json"+id,object);
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtPro=(TextView)layCp.findViewById(R.id.txtProduct);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView img=(ImageView)layCp.findViewById(R.id.imgTooman);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                LinearLayout layProduct=(LinearLayout)layCp.findViewById(R.id.layProductCenter);
                layCp.setId(cursor.getInt(cursor.getColumnIndex("id")));
                layCp.setTag(cursor.getInt(cursor.getColumnIndex("id")));
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            // getString turns the cached object into JSON text and new JSONObject
                            // parses it back, so the dialog works on a separate copy and the cache
                            // entry stays as it was.
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }
                        catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException(
                                    "",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                // Values are taken by position: columnNames[0] is the caption value, bill tables
                // take the next one as the product line, then come the date slot and the amount
                // slot. A topup table with cell_phone, date and amount uses indexes 0, 1 and 2;
                // the bill example above uses 0 to 3.
                txtName.setText(
                        cursor.getString(cursor.getColumnIndex(
                                columnNames.get(0)
                        ))
                );
                txtUnit.setText(neededColumnNames.get(0));
                // counter walks columnNames by position, so a table needs at least three matched
                // columns, and a bill table four.
                int counter=1;
                if(tableName.equals("bill"))
                {
                    layProduct.setVisibility(View.VISIBLE);
                    txtPro.setText(
                            cursor.getString(cursor.getColumnIndex(
                                    columnNames.get(counter)
                            ))
                    );
                    ++counter;
                }
                txtValue.setText(
                        cursor.getString(cursor.getColumnIndex(
                                columnNames.get(counter)
                        ))
                );
                ++counter;
                if(tableName.equals("internet_package"))
                {
                    // The imgTooman view is hidden because this slot holds package text rather
                    // than an amount.
                    img.setVisibility(View.GONE);
                    String value=cursor.getString(cursor.getColumnIndex(
                            columnNames.get(counter)
                    ));
                    // Keeps only the text before the first hyphen, then deletes four fixed words
                    // from it.
                    value=value.split("[-]")[0];
                    value=value.replace("اینترنت","")
                            .replace("ایرانسل","")
                            .replace("همراه اول","")
                            .replace("رایتل","");
                    txtAmount.setText(value);
                }
                else
                {
                    // Other tables show the amount slot through G.formatPrice.
                    String val=cursor.getString(cursor.getColumnIndex(
                            columnNames.get(counter)
                    ));
                    txtAmount.setText(G.formatPrice(val));
                }
                if(selectionMode)
                {
                    // In selection mode the checkbox takes the product icon's place.
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(id);
                    // setChecked runs before the listener is attached, so the starting state does
                    // not pass through onCheckedChanged; selectedIds is updated for it directly
                    // instead.
                    check.setChecked(checkAll);
                    if(checkAll)
                        selectedIds.add(id);
                    else
                        selectedIds.remove(Integer.valueOf(id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            // Keeps the mark and unmark controls in step: with nothing ticked
                            // mark-all shows, with every listed row ticked unmark-all shows, and
                            // anything in between leaves them as they are. With itemCount 3,
                            // ticking the third box brings the size to 3 and shows unmark-all.
                            if(b)
                                selectedIds.add(id);
                            else
                                selectedIds.remove(Integer.valueOf(id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                    // The icon source depends on the table: substring match for internet packages,
                    // a drawable named after the operator or bill type for topup and bill, and for
                    // pin tables either an operator drawable or a cached image file.
                    switch(tableName)
                    {
                        case "internet_package":
                            String operator=cursor.getString(cursor.getColumnIndex("package_name"));
                            // The package text is matched by substring; text that matches neither
                            // of the first two checks gets operator_mtn.
                            if(operator.contains("همراه اول"))
                                product.setImageResource(R.drawable.operator_mci);
                            else if(operator.contains("رایتل"))
                                product.setImageResource(R.drawable.operator_rtl);
                            else
                                product.setImageResource(R.drawable.operator_mtn);
                            break;
                        case "topup":
                            // The operator is lower-cased, "wimax" is mapped to "mtn" and '!' and
                            // '#' are removed, so "MTN#" becomes the drawable name operator_mtn.
                            operator=cursor.getString(cursor.getColumnIndex("operator"))
                                    .toLowerCase();
                            if(operator.equals("wimax"))
                                operator="mtn";
                            product.setImageResource(G.resources.getIdentifier(
                                    "operator_"+operator.replace("!","").replace("#",""),
                                    "drawable",
                                    G.context.getPackageName()
                            ));
                            break;
                        case "bill":
                            // bill_type is lower-cased and appended to "bill", so a type "Water"
                            // looks up the drawable billwater.
                            String billType=cursor.getString(cursor.getColumnIndex("bill_type"));
                            billType=billType.toLowerCase();
                            product.setImageResource(G.resources.getIdentifier(
                                    "bill"+billType,
                                    "drawable",
                                    G.context.getPackageName()
                            ));
                            break;
                        default:
                            // Reports filtered with a "CC" pattern take the operator drawable from
                            // the second hyphen field, so "CC-RTL-20000" gives operator_rtl. Other
                            // pin kinds use that field as a shared-preferences key whose value
                            // names an image in the cache.
                            if(whereClause.contains("CC"))
                            {
                                operator=cursor.getString(cursor.getColumnIndex("pin_product_kind"));
                                // pin_product_kind needs at least two hyphen-separated fields, or
                                // index 1 throws; the catch below logs it and keeps the rows
                                // already added.
                                operator=operator.split("[-]")[1].toLowerCase();
                                String res="operator_"+operator
                                        .replace("!","")
                                        .replace("#","");
                                product.setImageResource(G.resources.getIdentifier(
                                        res,
                                        "drawable",
                                        G.context.getPackageName()
                                ));
                            }
                            else
                            {
                                String value=cursor.getString(cursor.getColumnIndex("pin_product_kind"));
                                value=value.split("[-]")[1].toLowerCase();
                                SharedPreferences preferences=G.context.
                                        getSharedPreferences("share_preferences",MODE_PRIVATE);
                                String imageName=preferences.getString(value,"");
                                Bitmap bitmap=loadProductImage(imageName);
                                product.setImageBitmap(bitmap);

                            }
                    }
                    // The icon slot is a fixed 64 dp wide with a 5 dp left margin, both sized
                    // through dpToPx.
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                            dpToPx(64),
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    int margin=dpToPx(5);
                    lp.setMargins(margin,0,0,0);
                    product.setLayoutParams(lp);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
            // The cursor is closed after every row has been built, or when building fails.
            cursor.close();
        }
        catch(Exception ex)
        {
            // The cursor is closed on failure too. Rows added before the failing record stay in
            // mainLayout, and itemCount counts them.
            if(cursor!=null)
                cursor.close();
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    tableName+" reports exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Lists the Room antivirus purchases with status Success in the order the DAO returns them.
     * The product image comes from the image cache through a preference key, and the details are
     * cached with the same key set the giftcard list uses.
     */
    private void loadAntivirusList()
    {
        try
        {
            List<AntivirusPurchase> purchaseList=null;

            /* get local antivirus purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            // The database is opened only to read the whole list and is closed before any view is
            // built.
            purchaseList=chrDatabase.antivirusDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                AntivirusPurchase av=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(av.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                // The caption uses the pin label, as in the giftcard and pin lists.
                txtUnit.setText(getResources().getString(R.string.pin));
                txtName.setText(av.name);
                txtValue.setText(av.dateTime);
                txtAmount.setText(av.amount);
                // type needs at least one hyphen: "CC-MCI-10000" gives the key "mci".
                // Without a hyphen, [1] throws ArrayIndexOutOfBoundsException, which the
                // JSONException catch below does not handle.
                String value=av.type.split("[-]")[1].toLowerCase();
                SharedPreferences preferences=G.context.getSharedPreferences("share_preferences",MODE_PRIVATE);
                String imageName=preferences.getString(value,"");
                Bitmap bitmap=loadProductImage(imageName);
                product.setImageBitmap(bitmap);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                object.put("id",av.id);
                object.put("status",av.status);
                object.put("tran_id",av.refId);
                object.put("unit_amount",av.amount);
                object.put("pin_product_name",av.name);
                object.put("serial",av.serial);
                object.put("count",av.count);
                object.put("date",av.dateTime);
                String resultSource="1";
                // equals is called on purchaseType, so it must be set on every listed row.
                if(av.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                object.put("pin_product_kind",av.type);
                object.put("isOffline",resultSource);
                itemCache.put("json"+av.id,object);
                layCp.setId(av.id);
                layCp.setTag(av.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException(
                                    "",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                // Selection works as in the other loaders: the starting state is set before the
                // listener is attached, and selectedIds follows the boxes afterwards.
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(av.id);
                    check.setChecked(checkAll);
                    if(checkAll)
                        selectedIds.add(av.id);
                    else
                        selectedIds.remove(Integer.valueOf(av.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(av.id);
                            else
                                selectedIds.remove(Integer.valueOf(av.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            // itemCount counts only the listed Success rows, so "all ticked" means
                            // every visible row.
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read antivirus list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Lists the Room bill purchases with status Success: bill id as caption, payment id on the
     * product line, the amount as the value and a bill drawable as the icon.
     */
    private void loadBillList()
    {
        try
        {
            List<BillPurchase> purchaseList=null;

            /* get local bill purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            purchaseList=chrDatabase.billDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                BillPurchase bp=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(bp.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtPro=(TextView)layCp.findViewById(R.id.txtProduct);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                LinearLayout layProduct=(LinearLayout)layCp.findViewById(R.id.layProductCenter);
                String billType=bp.type;
                // type is used as stored here, so the drawable name must match its case. The
                // legacy list lower-cases it first.
                int icon=G.resources.getIdentifier(
                        "bill"+billType,
                        "drawable",
                        G.context.getPackageName()
                );
                // The product line is shown only for bills, as in the legacy list.
                layProduct.setVisibility(View.VISIBLE);
                txtUnit.setText(getResources().getString(R.string.bill_id));
                txtName.setText(bp.billId);
                txtValue.setText(bp.dateTime);
                txtAmount.setText(bp.amount);
                txtPro.setText(bp.paymentId);
                product.setImageResource(icon);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                // The detail keys use the same names as the legacy display columns (bill_id,
                // payment_id, bill_amount), plus bill_type.
                object.put("id",bp.id);
                object.put("status",bp.status);
                object.put("tran_id",bp.refId);
                // ref_id and tran_id both carry refId.
                object.put("ref_id",bp.refId);
                object.put("bill_amount",bp.amount);
                object.put("bill_type",bp.type);
                object.put("bill_id",bp.billId);
                object.put("payment_id",bp.paymentId);
                object.put("date",bp.dateTime);
                String resultSource="1";
                // purchaseType decides isOffline as in the other loaders; "0" only for the fixed
                // text.
                if(bp.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                object.put("isOffline",resultSource);
                itemCache.put("json"+bp.id,object);
                layCp.setId(bp.id);
                layCp.setTag(bp.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException(
                                    "",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(bp.id);
                    check.setChecked(checkAll);
                    // With checkAll set, every listed bill id is preloaded into selectedIds as its
                    // box is shown ticked.
                    if(checkAll)
                        selectedIds.add(bp.id);
                    else
                        selectedIds.remove(Integer.valueOf(bp.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(bp.id);
                            else
                                selectedIds.remove(Integer.valueOf(bp.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read bill list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Decodes cacheDir/images/<item>.jpg into a Bitmap. A missing file throws
     * FileNotFoundException, an IOException, so the method logs it and returns null, and
     * setImageBitmap(null) then shows no image; decodeStream also returns null for data it cannot
     * decode.
     */
    private Bitmap loadProductImage(String item)
    {
        try
        {
            File filePath = new File(G.context.getCacheDir(),"images");
            File file = new File(filePath,item+".jpg");
            FileInputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        }catch(IOException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "load product image from internal storage exception: ",
                    ex,
                    G.logEnabled
            );
            return null;
        }
    }

    /**
     * Lists the Room giftcard purchases with status Success. It follows the antivirus list step
     * for step, with the same display fields, image lookup and detail keys, reading the giftcard
     * DAO instead.
     */
    private void loadGiftcardList()
    {
        try
        {
            List<GiftcardPurchase> purchaseList=null;

            /* get local giftcard purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            purchaseList=chrDatabase.giftcardDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                GiftcardPurchase gift=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(gift.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                txtUnit.setText(getResources().getString(R.string.pin));
                txtName.setText(gift.name);
                txtValue.setText(gift.dateTime);
                txtAmount.setText(gift.amount);
                // gift.type needs a second hyphen field; its lower-cased value is the preference
                // key naming the cached image, so "GC-ABC-5" gives the key "abc".
                String value=gift.type.split("[-]")[1].toLowerCase();
                SharedPreferences preferences=G.context.getSharedPreferences("share_preferences",MODE_PRIVATE);
                String imageName=preferences.getString(value,"");
                Bitmap bitmap=loadProductImage(imageName);
                product.setImageBitmap(bitmap);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                object.put("id",gift.id);
                object.put("status",gift.status);
                object.put("tran_id",gift.refId);
                object.put("unit_amount",gift.amount);
                object.put("pin_product_name",gift.name);
                object.put("serial",gift.serial);
                object.put("count",gift.count);
                object.put("date",gift.dateTime);
                // isOffline starts at "1" and becomes "0" only for the one purchaseType text.
                String resultSource="1";
                if(gift.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                object.put("pin_product_kind",gift.type);
                object.put("isOffline",resultSource);
                itemCache.put("json"+gift.id,object);
                layCp.setId(gift.id);
                layCp.setTag(gift.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException(
                                    "",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(gift.id);
                    check.setChecked(checkAll);
                    // With checkAll set, every listed giftcard id goes into selectedIds as its box
                    // is shown ticked.
                    if(checkAll)
                        selectedIds.add(gift.id);
                    else
                        selectedIds.remove(Integer.valueOf(gift.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(gift.id);
                            else
                                selectedIds.remove(Integer.valueOf(gift.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read giftcard list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Lists the Room internet-package purchases with status Success. The cellphone is the caption,
     * the package text is the value and the icon comes from substring matching on packageType.
     */
    private void loadInternetPackageList()
    {
        try
        {
            List<InternetPackagePurchase> purchaseList=null;

            /* get local internet package purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            purchaseList=chrDatabase.internetPackageDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                InternetPackagePurchase ip=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(ip.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView img=(ImageView)layCp.findViewById(R.id.imgTooman);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                String operator=ip.packageType;
                int icon=R.drawable.operator_mtn;
                if(operator.contains("همراه اول"))
                    icon=R.drawable.operator_mci;
                else if(operator.contains("رایتل"))
                    icon=R.drawable.operator_rtl;
                // The imgTooman view is hidden because the value shown is package text rather than
                // an amount, as in the legacy list.
                img.setVisibility(View.GONE);
                txtUnit.setText(getResources().getString(R.string.cell_phone));
                txtName.setText(ip.cellphone);
                txtValue.setText(ip.dateTime);
                txtAmount.setText(ip.packageType);
                product.setImageResource(icon);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                object.put("id",ip.id);
                object.put("status",ip.status);
                object.put("tran_id",ip.refId);
                // The detail keys amount and package_name match the names the legacy list produces
                // for this table.
                object.put("amount",ip.amount);
                object.put("package_id",ip.packageId);
                object.put("package_name",ip.packageType);
                object.put("date",ip.dateTime);
                String resultSource="1";
                if(ip.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                object.put("isOffline",resultSource);
                itemCache.put("json"+ip.id,object);
                layCp.setId(ip.id);
                layCp.setTag(ip.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException("",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(ip.id);
                    check.setChecked(checkAll);
                    // With checkAll set, every listed package purchase id goes into selectedIds as
                    // its box is shown ticked.
                    if(checkAll)
                        selectedIds.add(ip.id);
                    else
                        selectedIds.remove(Integer.valueOf(ip.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(ip.id);
                            else
                                selectedIds.remove(Integer.valueOf(ip.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read internet package list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Lists the Room pin purchases with status Success: the pin code as caption, date and amount,
     * and an operator icon. It also rebuilds a pin kind string for the detail dialog.
     */
    private void loadPinList()
    {
        try
        {
            List<PinPurchase> purchaseList=null;

            /* get local pin purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            purchaseList=chrDatabase.pinDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                PinPurchase pi=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(pi.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                String operator=pi.operator;
                // The icon is picked by substring of operator. Anything else gets operator_mtn.
                int icon=R.drawable.operator_mtn;
                if(operator.contains("همراه اول"))
                    icon=R.drawable.operator_mci;
                else if(operator.contains("رایتل"))
                    icon=R.drawable.operator_rtl;
                txtUnit.setText(getResources().getString(R.string.pin));
                txtName.setText(pi.pin);
                txtValue.setText(pi.date);
                txtAmount.setText(pi.amount);
                product.setImageResource(icon);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                object.put("id",pi.id);
                object.put("status",pi.status);
                object.put("tran_id",pi.refId);
                object.put("unit_amount",pi.amount);
                // pin_product_name is always empty here. serial is set only when non-empty, so the
                // dialog finds no serial key for a pin without one; pi.serial must not be null.
                object.put("pin_product_name","");
                if(!pi.serial.equals(""))
                    object.put("serial",pi.serial);
                object.put("pin",pi.pin);
                object.put("count",pi.count);
                object.put("date",pi.date);
                String pin;
                // Builds a pin kind in the CC-XXX-amount form from the operator text and amount.
                // The amount loses its commas and the fixed suffix word and is trimmed, so
                // "20,000" followed by that word gives "CC-RTL-20000" for the second operator
                // text. Only exact matches pick MCI or RTL; anything else gives MTN.
                switch(pi.operator)
                {
                    case "همراه اول":
                        pin="CC-MCI-"+pi.amount.replace(",","")
                                .replace("تومان","").trim();
                        break;
                    case "رایتل":
                        pin="CC-RTL-"+pi.amount.replace(",","")
                                .replace("تومان","").trim();
                        break;
                    default:
                        pin="CC-MTN-"+pi.amount.replace(",","")
                                .replace("تومان","").trim();
                        break;
                }
                String resultSource="1";
                if(pi.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                object.put("pin_product_kind",pin);
                object.put("isOffline",resultSource);
                itemCache.put("json"+pi.id,object);
                layCp.setId(pi.id);
                layCp.setTag(pi.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException("",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(pi.id);
                    check.setChecked(checkAll);
                    // With checkAll set, every listed pin id goes into selectedIds as its box is
                    // shown ticked.
                    if(checkAll)
                        selectedIds.add(pi.id);
                    else
                        selectedIds.remove(Integer.valueOf(pi.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(pi.id);
                            else
                                selectedIds.remove(Integer.valueOf(pi.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read pin list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Lists the Room topup purchases with status Success: the cellphone as caption, date and
     * amount, and an operator icon. The detail JSON stores a short operator code in place of the
     * operator text.
     */
    private void loadTopupList()
    {
        try
        {
            List<TopupPurchase> purchaseList=null;

            /* get local topup purchase list to show */
            ChrDatabase chrDatabase=Room.databaseBuilder(
                    this
                    ,ChrDatabase.class
                    ,"databases"
            ).allowMainThreadQueries().build();
            purchaseList=chrDatabase.topupDao().getAll();
            chrDatabase.close();
            for(int i=0;i<purchaseList.size();i++)
            {
                TopupPurchase tu=purchaseList.get(i);
                // A row saved for a failed purchase holds only its status and is not listed.
                if(!"Success".equals(tu.status))
                    continue;
                LinearLayout layCp=(LinearLayout)G.inflater.inflate(R.layout.view_purchase_list,null);
                TextView txtValue=(TextView)layCp.findViewById(R.id.txtDate);
                TextView txtName=(TextView)layCp.findViewById(R.id.txtName);
                TextView txtAmount=(TextView)layCp.findViewById(R.id.txtPrice);
                TextView txtUnit=(TextView)layCp.findViewById(R.id.txtNamePreview);
                ImageView product=(ImageView)layCp.findViewById(R.id.imgProduct);
                CheckBox check=(CheckBox)layCp.findViewById(R.id.chkDelete);
                String operator=tu.operator;
                // The icon is picked by substring of operator. Anything else gets
                // operator_mtn.
                int icon=R.drawable.operator_mtn;
                if(operator.contains("همراه اول"))
                    icon=R.drawable.operator_mci;
                else if(operator.contains("رایتل"))
                    icon=R.drawable.operator_rtl;
                txtUnit.setText(getResources().getString(R.string.cell_phone));
                txtName.setText(tu.cellphone);
                txtValue.setText(tu.date);
                txtAmount.setText(tu.amount);
                product.setImageResource(icon);
                /* prepare item cache for show details */
                JSONObject object=new JSONObject();
                object.put("id",tu.id);
                object.put("status",tu.status);
                object.put("tran_id",tu.refId);
                // The detail keys amount and cell_phone match the names of the legacy topup
                // display columns.
                object.put("amount",tu.amount);
                object.put("cell_phone",tu.cellphone);
                object.put("date",tu.date);
                String pin;
                // Only an exact text match counts; any other operator maps to "MTN". The '!'
                // and '#' suffixes keep the variants apart in the cached object, and the legacy
                // icon lookup strips them.
                switch(tu.operator)
                {
                    case "همراه اول":
                        pin="MCI";
                        break;
                    case "ایرانسل شگفت انگیز":
                        pin="MTN!";
                        break;
                    case "ایرانسل دائمی":
                        pin="MTN#";
                        break;
                    case "رایتل":
                        pin="RTL";
                        break;
                    case "رایتل شورانگیز":
                        pin="RTL!";
                        break;
                    default:
                        pin="MTN";
                        break;
                }
                String resultSource="1";
                if(tu.purchaseType.equals("با اینترنت"))
                    resultSource="0";
                // The operator key holds the code chosen above, not tu.operator itself.
                object.put("operator",pin);
                object.put("isOffline",resultSource);
                itemCache.put("json"+tu.id,object);
                layCp.setId(tu.id);
                layCp.setTag(tu.id);
                layCp.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            JSONObject object;
                            object=new JSONObject(itemCache.
                                    getString("json"+view.getId()));
                            showPurchaseDialog(
                                    ListActivity.this,
                                    object,
                                    tableName,
                                    "",
                                    false,
                                    true,
                                    true
                            );
                        }catch(JSONException ex)
                        {
                            ex.printStackTrace();
                            ErrorLogger.logException("",
                                    tableName+" report content details exception: ",
                                    ex,
                                    G.logEnabled
                            );
                        }
                    }
                });
                if(selectionMode)
                {
                    product.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    check.setTag(tu.id);
                    check.setChecked(checkAll);
                    // With checkAll set, every listed topup id goes into selectedIds as its box is
                    // shown ticked.
                    if(checkAll)
                        selectedIds.add(tu.id);
                    else
                        selectedIds.remove(Integer.valueOf(tu.id));
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,boolean b)
                        {
                            if(b)
                                selectedIds.add(tu.id);
                            else
                                selectedIds.remove(Integer.valueOf(tu.id));
                            if(selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }
                            if(selectedIds.size()==itemCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    check.setVisibility(View.GONE);
                    product.setVisibility(View.VISIBLE);
                }
                mainLayout.addView(layCp);
                ++itemCount;
            }
        }catch(JSONException ex)
        {
            ex.printStackTrace();
            ErrorLogger.logException(
                    "",
                    "read top up list exception: ",
                    ex,
                    G.logEnabled
            );
        }
    }

    /**
     * Requests film purchase page pageNumber with the stored bearer token and hands a successful
     * page to showMoviePurchases. When offline, on failure or on an unparsable body it shows an
     * error panel instead, whose retry restarts from page 1 with the list cleared.
     */
    private void loadMovieReport()
    {
        // The request is sent only when G.isOnline() returns true; otherwise the no-internet panel
        // is shown.
        if(G.isOnline())
        {
            SharedPreferences preferences = getSharedPreferences("user_identifier_variable",MODE_PRIVATE);
            // The token is read from preferences afresh for each request.
            String token = preferences.getString("token", "");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization","Bearer "+token);
            headers.put("Accept","application/json");
            headers.put("Content-Type","application/json");
            Map<String, String> params = new HashMap<>();
            // The page number is sent as a string parameter. Only showMoviePurchases advances it,
            // so a page that does not succeed is the one asked for again.
            params.put("pageNumber", String.valueOf(pageNumber));
            new HttpRequestBuilder()
                    .setContext(G.context)
                    .setUrl(G.getProtocol() + "://shop.example/api/movie/getPurchaseList")
                    .setRetries(1)
                    .setMethod(Request.Method.POST)
                    .setHeaders(headers)
                    .setParams(params)
                    .send(new RequestCallback()
                    {
                        @Override
                        public void onSuccess(JSONObject headers, String result)
                        {
                            // Hidden first on every answer so that the scroll listener can ask for
                            // the next page.
                            waitLayout.setVisibility(View.GONE);
                            ErrorLogger.log(
                                    "",
                                    "movie report content: "+result,
                                    G.logEnabled
                            );
                            // An empty body changes nothing else.
                            if(!result.equals(""))
                            {
                                try
                                {
                                    JSONObject object=new JSONObject(result);
                                    if(object.has("status"))
                                    {
                                        // Only status Success updates totalPages and adds rows.
                                        // Any other status reveals the list as it stands and logs
                                        // the errorMessage text; a body without a status key
                                        // changes nothing.
                                        if(object.getString("status").equals("Success"))
                                        {
                                            JSONArray purchases=object.getJSONArray("purchases");
                                            totalPages=Integer.parseInt(object.getString("totalPages"));
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            showMoviePurchases(purchases);
                                        }
                                        else
                                        {
                                            scrollView.setVisibility(View.VISIBLE);
                                            pleaseWaitLayout.setVisibility(View.GONE);
                                            ErrorLogger.log(
                                                    "",
                                                    "movie report error message: "+object.getString("errorMessage"),
                                                    G.logEnabled
                                            );
                                        }
                                    }
                                }
                                catch(JSONException ex)
                                {
                                    ex.printStackTrace();
                                    ErrorLogger.logException(
                                            "",
                                            "movie report exception; ",
                                            ex,
                                            G.logEnabled
                                    );
                                    pleaseWaitLayout.setVisibility(View.GONE);
                                    connectionErrorLayout.setVisibility(View.VISIBLE);
                                    // The listener is replaced on each failure, so one tap sends a
                                    // single request.
                                    tryAgainButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // Restarting at page 1 with mainLayout cleared keeps
                                            // rows from being listed twice.
                                            pageNumber=1;
                                            mainLayout.removeAllViews();
                                            pleaseWaitLayout.setVisibility(View.VISIBLE);
                                            connectionErrorLayout.setVisibility(View.GONE);
                                            loadMovieReport();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message)
                        {
                            waitLayout.setVisibility(View.GONE);
                            ErrorLogger.log(
                                    "",
                                    "movie report fail: "+message,
                                    G.logEnabled
                            );
                            pleaseWaitLayout.setVisibility(View.GONE);
                            connectionErrorLayout.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Same restart as after a parse failure: page 1, empty list,
                                    // wait panel shown.
                                    pageNumber=1;
                                    mainLayout.removeAllViews();
                                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                                    connectionErrorLayout.setVisibility(View.GONE);
                                    loadMovieReport();
                                }
                            });
                        }

                        @Override
                        public void onFinish()
                        {

                        }
                    });
        }
        else
        {
            waitLayout.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            needInternetText.setText(getResources().getString(R.string.need_internet_access_film_report));
            // When offline, the no-internet panel's own retry button is used. It hides noInternetLayout instead of
            // connectionErrorLayout and restarts from page 1.
            btnTryAgain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pageNumber=1;
                    mainLayout.removeAllViews();
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    loadMovieReport();
                }
            });
        }
    }

    /**
     * Appends one row per purchase in the page and moves pageNumber on to the next page. An empty
     * array, on any page, hides the list and shows the no-purchase text.
     */
    private void showMoviePurchases(JSONArray purchases)
    {
        if(purchases.length()>0)
        {
            // pageNumber is advanced before the rows are built, so a page that fails partway is
            // not requested again.
            ++pageNumber;
            try
            {
                for(int i=0;i<purchases.length();i++)
                {
                    JSONObject object=purchases.getJSONObject(i);
                    // Each purchase must carry all seven keys read here. A missing one throws
                    // JSONException, which ends the loop and keeps the rows already added.
                    final String purchaseName=object.getString("name");
                    String date=object.getString("date");
                    String ref=object.getString("refId");
                    String price=object.getString("amount");
                    String filmId=object.getString("filmId");
                    String filmFileId=object.getString("filmFileId");
                    String url=object.getString("downloadUrl");
                    View view=G.inflater.inflate(R.layout.view_purchase_list,null);
                    TextView txtDate =(TextView) view.findViewById(R.id.txtDate);
                    TextView txtAmount =(TextView) view.findViewById(R.id.txtPrice);
                    TextView txtName =(TextView) view.findViewById(R.id.txtName);
                    txtDate.setText(date);
                    txtName.setText(purchaseName);
                    txtAmount.setText(G.formatPrice(price));
                    final int number=i;
                    // The tag is the index within this page's array, and the click listener reads
                    // from that same array.
                    view.setTag(number);
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SharedPreferences preferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                            String phone = preferences.getString("cellphone", "");
                            final int select=(int)v.getTag();
                            try
                            {
                                JSONObject object=purchases.getJSONObject(select);
                                // The stored cellphone is added to the purchase object itself
                                // before the dialog opens; later taps overwrite the same key.
                                object.put("cellphone",phone);
                                showPurchaseDialog(
                                        ListActivity.this,
                                        object,
                                        "film",
                                        "Film-Online",
                                        false,
                                        false,
                                        true
                                );
                            }catch(JSONException ex)
                            {
                                ex.printStackTrace();
                                ErrorLogger.logException("",
                                        tableName+" report content details exception: ",
                                        ex,
                                        G.logEnabled
                                );
                            }
                        }
                    });
                    mainLayout.addView(view);
                }
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
                ErrorLogger.logException(
                        "",
                        "movie report purchase exception: ",
                        ex,
                        G.logEnabled
                );
                // After a failed page the list and whatever rows it holds are still revealed.
                scrollView.setVisibility(View.VISIBLE);
                pleaseWaitLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            scrollView.setVisibility(View.GONE);
            noBuyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps four column names to display labels; any other name, such as "date", is returned
     * unchanged.
     */
    private String getLocalizedLabel(String columnName)
    {
        switch (columnName)
        {
            case "cell_phone":
                return G.resources.getString(R.string.phone_number);
            case "pin":
                return G.resources.getString(R.string.pin);
            case "bill_id":
                return G.resources.getString(R.string.bill_id);
            case "payment_id":
                return G.resources.getString(R.string.payment_id);
        }
        return columnName;
    }

}
