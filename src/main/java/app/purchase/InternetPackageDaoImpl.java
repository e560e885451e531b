/*
 * Reads and writes internet package purchase rows in the `InternetPackage` table through a Room
 * database, implementing InternetPackageDao. The constructor prepares statement objects tied to
 * one RoomDatabase. insertAll passes its array to the insertion adapter, which binds nine columns
 * for each InternetPackagePurchase. deleteById binds an id into a shared DELETE. getAll rebuilds
 * objects from a SELECT ordered by descending id. Both writes commit only if their statement
 * returns normally, and pooled statements are released in finally blocks.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class InternetPackageDaoImpl implements InternetPackageDao {
  // Shared database behind all statements, transactions and cursors here.
  private final androidx.room.RoomDatabase __db;

  // Supplies the INSERT text and binds each InternetPackagePurchase handed to insertAll.
  private final androidx.room.EntityInsertionAdapter<InternetPackagePurchase> __insertionAdapterOfInternetPackagePurchase;

  private final androidx.room.EntityDeletionOrUpdateAdapter<InternetPackagePurchase> __deletionAdapterOfInternetPackagePurchase;

  // Reusable DELETE for deleteById, acquired per call and released when the call ends.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public InternetPackageDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInternetPackagePurchase = new androidx.room.EntityInsertionAdapter<InternetPackagePurchase>(__db) {
      @Override
      public String createQuery() {
        // With nullif, an id of 0 is stored as NULL, while an id such as 21 is written unchanged.
        // OR ABORT turns a constraint conflict into an exception from insertAll.
        return "INSERT OR ABORT INTO `InternetPackage` (`id`,`status`,`ref_id`,`package_type`,`package_id`,`amount`,`cellphone`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, InternetPackagePurchase value) {
        // id is bound with bindLong and has no null branch.
        stmt.bindLong(1, value.id);
        // A null field gets its own bind call, so bindString is reached only with a non-null String.
        if (value.status == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.status);
        }
        if (value.refId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.refId);
        }
        if (value.packageType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.packageType);
        }
        if (value.packageId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.packageId);
        }
        if (value.amount == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.amount);
        }
        if (value.cellphone == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.cellphone);
        }
        if (value.dateTime == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.dateTime);
        }
        if (value.purchaseType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.purchaseType);
        }
      }
    };
    this.__deletionAdapterOfInternetPackagePurchase = new androidx.room.EntityDeletionOrUpdateAdapter<InternetPackagePurchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `InternetPackage` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, InternetPackagePurchase value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite treats table names case-insensitively, so internetpackage is the same table as
        // `InternetPackage`.
        final String _query = "DELETE FROM internetpackage WHERE id = ?";
        return _query;
      }
    };
  }

  // Empty since all fields map to plain number or String columns.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    // Throws inside a suspending transaction, before anything is acquired from the pool.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Binds the WHERE placeholder; an id that matches nothing removes zero rows without error.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    // endTransaction() and release() are in finally, so they run even if executeUpdateDelete() throws, while setTransactionSuccessful() is reached only when
    // executeUpdateDelete() returns.
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void insertAll(final InternetPackagePurchase... item) {
    // Checked ahead of beginTransaction so a failing check opens no transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items are handled by one insert() call; an exception from any item skips setTransactionSuccessful().
      __insertionAdapterOfInternetPackagePurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<InternetPackagePurchase> getAll() {
    // Sorted by id descending: ids 10, 30, 20 are returned as 30, 20, 10.
    final String _sql = "SELECT `internetpackage`.`id` AS `id`, `internetpackage`.`status` AS `status`, `internetpackage`.`ref_id` AS `ref_id`, `internetpackage`.`package_type` AS `package_type`, `internetpackage`.`package_id` AS `package_id`, `internetpackage`.`amount` AS `amount`, `internetpackage`.`cellphone` AS `cellphone`, `internetpackage`.`date_time` AS `date_time`, `internetpackage`.`purchase_type` AS `purchase_type` FROM internetpackage ORDER BY id DESC";
    // 0 bind arguments, as the SELECT contains no placeholders.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Read from the live cursor, with no copy and no cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions follow the SELECT list above
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfStatus = 1;
      final int _cursorIndexOfRefId = 2;
      final int _cursorIndexOfPackageType = 3;
      final int _cursorIndexOfPackageId = 4;
      final int _cursorIndexOfAmount = 5;
      final int _cursorIndexOfCellphone = 6;
      final int _cursorIndexOfDateTime = 7;
      final int _cursorIndexOfPurchaseType = 8;
      // Capacity from the row count; an empty table gives back an empty list.
      final List<InternetPackagePurchase> _result = new ArrayList<InternetPackagePurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InternetPackagePurchase _item;
        _item = new InternetPackagePurchase();
        // id is read without an isNull check.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // The isNull test keeps a database NULL as null instead of reading it with getString.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfRefId)) {
          _item.refId = null;
        } else {
          _item.refId = _cursor.getString(_cursorIndexOfRefId);
        }
        if (_cursor.isNull(_cursorIndexOfPackageType)) {
          _item.packageType = null;
        } else {
          _item.packageType = _cursor.getString(_cursorIndexOfPackageType);
        }
        if (_cursor.isNull(_cursorIndexOfPackageId)) {
          _item.packageId = null;
        } else {
          _item.packageId = _cursor.getString(_cursorIndexOfPackageId);
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.amount = null;
        } else {
          _item.amount = _cursor.getString(_cursorIndexOfAmount);
        }
        if (_cursor.isNull(_cursorIndexOfCellphone)) {
          _item.cellphone = null;
        } else {
          _item.cellphone = _cursor.getString(_cursorIndexOfCellphone);
        }
        if (_cursor.isNull(_cursorIndexOfDateTime)) {
          _item.dateTime = null;
        } else {
          _item.dateTime = _cursor.getString(_cursorIndexOfDateTime);
        }
        if (_cursor.isNull(_cursorIndexOfPurchaseType)) {
          _item.purchaseType = null;
        } else {
          _item.purchaseType = _cursor.getString(_cursorIndexOfPurchaseType);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Reached on return or exception: closes the cursor, then returns the query to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
