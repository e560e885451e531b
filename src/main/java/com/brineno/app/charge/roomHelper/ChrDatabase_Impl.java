/*
 * Supplies ChrDatabase's open helper, invalidation tracker, table clearing and DAO objects by
 * hand. Room calls createOpenHelper, whose delegate creates the seven tables at schema version 1
 * and, on each open, stores the connection and starts the invalidation tracker. dropAllTables,
 * clearAllTables and the tracker all use the TABLES array, so a new table needs both a CREATE
 * statement and an entry there. Each DAO accessor returns a fresh DaoImpl bound to this database.
 */
package com.brineno.app.charge.roomHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import app.purchase.AntivirusDao;
import app.purchase.AntivirusDaoImpl;
import app.purchase.BillDao;
import app.purchase.BillDaoImpl;
import app.purchase.GiftCardDao;
import app.purchase.GiftCardDaoImpl;
import app.purchase.InternetPackageDao;
import app.purchase.InternetPackageDaoImpl;
import app.purchase.NewsDao;
import app.purchase.NewsDaoImpl;
import app.purchase.PinDao;
import app.purchase.PinDaoImpl;
import app.purchase.TopupDao;
import app.purchase.TopupDaoImpl;

/**
 * Hand-written Room implementation of ChrDatabase, in the style of the DaoImpl classes: its open
 * helper creates the tables whose columns the DaoImpl statements name, and it hands out the
 * DaoImpl classes.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class ChrDatabase_Impl extends ChrDatabase {
  // These names must match the CREATE statements exactly, including case, because they are spliced
  // into the DROP and DELETE statements and watched by the tracker.
  private static final String[] TABLES = {"Antivirus", "Bill", "GiftCard", "InternetPackage", "pin", "topup", "news"};

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate version 1 and the identity hash, given twice as the same string, are the values
    // RoomOpenHelper records for the database file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // IF NOT EXISTS stops a second run from failing on tables that already exist. These
        // columns are the ones the DaoImpl statements name, so renaming a column means changing
        // both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Antivirus` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `name` TEXT, `type` TEXT, `amount` TEXT, `pinCode` TEXT, `serial` TEXT, `count` TEXT, `date_time` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Bill` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `type` TEXT, `amount` TEXT, `bill_id` TEXT, `payment_id` TEXT, `date_time` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `GiftCard` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `name` TEXT, `type` TEXT, `amount` TEXT, `pinCode` TEXT, `serial` TEXT, `count` TEXT, `date_time` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `InternetPackage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `package_type` TEXT, `package_id` TEXT, `amount` TEXT, `cellphone` TEXT, `date_time` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pin` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `pin` TEXT, `serial` TEXT, `count` TEXT, `amount` TEXT, `operator` TEXT, `date` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `topup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT, `ref_id` TEXT, `cellphone` TEXT, `amount` TEXT, `operator` TEXT, `date` TEXT, `purchase_type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `news` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ref_id` TEXT, `title` TEXT, `content` TEXT, `date` TEXT, `is_read` TEXT)");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The opened connection is stored on this database object before change tracking is set up
        // on it; no other callback here does either.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Every schema is reported valid without inspecting db, so no column check runs when the
        // database opens.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "chr-database-1", "chr-database-1");
    // The file name comes from config.name, and the configured factory builds the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean there are no shadow tables and no views, so only the names in TABLES
    // are observed.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes run in one transaction. If any DELETE throws, setTransactionSuccessful is
      // skipped, and endTransaction in the finally block rolls back every row removal.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public AntivirusDao antivirusDao() {
    // A new AntivirusDaoImpl is created on every call, and the accessors below do the same for
    // their own tables.
    return new AntivirusDaoImpl(this);
  }

  @Override
  public BillDao billDao() {
    return new BillDaoImpl(this);
  }

  @Override
  public GiftCardDao giftcardDao() {
    return new GiftCardDaoImpl(this);
  }

  @Override
  public InternetPackageDao internetPackageDao() {
    return new InternetPackageDaoImpl(this);
  }

  @Override
  public PinDao pinDao() {
    return new PinDaoImpl(this);
  }

  @Override
  public TopupDao topupDao() {
    return new TopupDaoImpl(this);
  }

  @Override
  public NewsDao newsDao() {
    return new NewsDaoImpl(this);
  }
}
