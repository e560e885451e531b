/*
 * Reads and writes bill purchase rows in the `Bill` table through a Room database, implementing
 * BillDao. The constructor creates statement objects bound to one RoomDatabase and keeps them for
 * the life of the DAO. insertAll feeds its array to the insertion adapter, which binds nine
 * columns per item. deleteById binds one id into a shared DELETE. getAll turns every row of a
 * SELECT into a BillPurchase, newest id first. Writes are wrapped in a transaction, and pooled
 * statements are released in finally blocks.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class BillDaoImpl implements BillDao {
  // Single database handle behind every statement, transaction and cursor in this class.
  private final androidx.room.RoomDatabase __db;

  // Reused for every insertAll call; its bind method below runs once per BillPurchase.
  private final androidx.room.EntityInsertionAdapter<BillPurchase> __insertionAdapterOfBillPurchase;

  private final androidx.room.EntityDeletionOrUpdateAdapter<BillPurchase> __deletionAdapterOfBillPurchase;

  // DELETE statement shared across deleteById calls through acquire and release.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public BillDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBillPurchase = new androidx.room.EntityInsertionAdapter<BillPurchase>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 reaches the table as NULL through nullif, while a nonzero id such as 12 is
        // stored as given. A constraint conflict aborts the insert with an exception.
        return "INSERT OR ABORT INTO `Bill` (`id`,`status`,`ref_id`,`type`,`amount`,`bill_id`,`payment_id`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, BillPurchase value) {
        // The id needs no null branch, being bound with bindLong.
        stmt.bindLong(1, value.id);
        // Null fields use a separate bind call, so bindString only ever gets a non-null String.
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
        if (value.type == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.type);
        }
        if (value.amount == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.amount);
        }
        if (value.billId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.billId);
        }
        if (value.paymentId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.paymentId);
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
    this.__deletionAdapterOfBillPurchase = new androidx.room.EntityDeletionOrUpdateAdapter<BillPurchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Bill` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, BillPurchase value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Lowercase bill names the same table as `Bill` because SQLite table names are
        // case-insensitive.
        final String _query = "DELETE FROM bill WHERE id = ?";
        return _query;
      }
    };
  }

  // No converters are listed, since each field is read or bound as a number or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    // Throws if called from within a suspending transaction, before any statement is taken from
    // the pool.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Binds the only placeholder; a missing id simply deletes zero rows.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    // endTransaction() and release() sit in finally so they run even if executeUpdateDelete() throws; setTransactionSuccessful() runs only when executeUpdateDelete() completes.
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void insertAll(final BillPurchase... item) {
    // Asserted first, so a misplaced call never opens a transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One insert() call covers every item; an exception from any of them skips setTransactionSuccessful().
      __insertionAdapterOfBillPurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BillPurchase> getAll() {
    // Newest-first order by id: rows with ids 2, 9, 4 are returned as 9, 4, 2.
    final String _sql = "SELECT `bill`.`id` AS `id`, `bill`.`status` AS `status`, `bill`.`ref_id` AS `ref_id`, `bill`.`type` AS `type`, `bill`.`amount` AS `amount`, `bill`.`bill_id` AS `bill_id`, `bill`.`payment_id` AS `payment_id`, `bill`.`date_time` AS `date_time`, `bill`.`purchase_type` AS `purchase_type` FROM bill ORDER BY id DESC";
    // Zero bind arguments, matching a SELECT with no placeholders.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Queried directly with no cursor copy and no cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions follow the SELECT list above
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfStatus = 1;
      final int _cursorIndexOfRefId = 2;
      final int _cursorIndexOfType = 3;
      final int _cursorIndexOfAmount = 4;
      final int _cursorIndexOfBillId = 5;
      final int _cursorIndexOfPaymentId = 6;
      final int _cursorIndexOfDateTime = 7;
      final int _cursorIndexOfPurchaseType = 8;
      // Capacity taken from the cursor count; no rows gives an empty list.
      final List<BillPurchase> _result = new ArrayList<BillPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BillPurchase _item;
        _item = new BillPurchase();
        // Unlike the text columns, id is read without an isNull test.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // isNull is checked before getString so a database NULL is kept as null.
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
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null;
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.amount = null;
        } else {
          _item.amount = _cursor.getString(_cursorIndexOfAmount);
        }
        if (_cursor.isNull(_cursorIndexOfBillId)) {
          _item.billId = null;
        } else {
          _item.billId = _cursor.getString(_cursorIndexOfBillId);
        }
        if (_cursor.isNull(_cursorIndexOfPaymentId)) {
          _item.paymentId = null;
        } else {
          _item.paymentId = _cursor.getString(_cursorIndexOfPaymentId);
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
      // Executes whether the loop finished or threw, closing the cursor and then releasing the
      // query for reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
