/*
 * Reads and writes antivirus purchase rows in the `Antivirus` table through a Room database,
 * implementing AntivirusDao. The constructor builds reusable statement objects tied to one
 * RoomDatabase. insertAll passes the whole array to the insertion adapter, whose bind fills one
 * row per item. deleteById binds an id into a shared DELETE. getAll maps each row of a SELECT back
 * into AntivirusPurchase objects, highest id first. Both writes run between beginTransaction and
 * endTransaction, and each pooled statement this class acquires is released in a finally block.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class AntivirusDaoImpl implements AntivirusDao {
  // Database shared with every statement object built in the constructor; all transactions and
  // cursors in this class go through it.
  private final androidx.room.RoomDatabase __db;

  // Holds the INSERT text and the per-item bind logic; insertAll hands it the whole array at once.
  private final androidx.room.EntityInsertionAdapter<AntivirusPurchase> __insertionAdapterOfAntivirusPurchase;

  private final androidx.room.EntityDeletionOrUpdateAdapter<AntivirusPurchase> __deletionAdapterOfAntivirusPurchase;

  // One DELETE statement reused across deleteById calls; each call acquires it and must release it
  // so the next call can reuse it.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public AntivirusDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAntivirusPurchase = new androidx.room.EntityInsertionAdapter<AntivirusPurchase>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an object whose id is left at 0 inserts NULL
        // for id, while an id of 5 is written as 5. OR ABORT makes a constraint conflict fail the
        // statement with an exception, which insertAll lets escape.
        return "INSERT OR ABORT INTO `Antivirus` (`id`,`status`,`ref_id`,`name`,`type`,`amount`,`pinCode`,`serial`,`count`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, AntivirusPurchase value) {
        // Positions 1 to 11 follow the column order in createQuery() above.
        stmt.bindLong(1, value.id);
        // A null field takes its own bind call at the same position, so bindString never receives null.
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
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.amount == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.amount);
        }
        if (value.pinCode == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.pinCode);
        }
        if (value.serial == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.serial);
        }
        if (value.count == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.count);
        }
        if (value.dateTime == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.dateTime);
        }
        if (value.purchaseType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.purchaseType);
        }
      }
    };
    this.__deletionAdapterOfAntivirusPurchase = new androidx.room.EntityDeletionOrUpdateAdapter<AntivirusPurchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Antivirus` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, AntivirusPurchase value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The table name is unquoted and lowercase here; SQLite compares table names without
        // regard to case, so this hits the same table as the backquoted `Antivirus` above.
        final String _query = "DELETE FROM antivirus WHERE id = ?";
        return _query;
      }
    };
  }

  // Empty because every column is bound and read as a plain number or String, so no type
  // conversion is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    // Room's check that the caller is not inside a coroutine-suspending transaction; it throws
    // before the statement is acquired.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The id fills the single ? in the WHERE clause; an id with no matching row deletes nothing
    // and raises no error.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    // The finally block runs endTransaction() and hands the statement back through release() even when executeUpdateDelete() throws;
    // setTransactionSuccessful() is reached only after executeUpdateDelete() returns.
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void insertAll(final AntivirusPurchase... item) {
    // Checked before beginTransaction, so a call from the wrong context fails without opening a
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items pass through one insert() call; if any item throws, setTransactionSuccessful() is skipped for the whole
      // batch.
      __insertionAdapterOfAntivirusPurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AntivirusPurchase> getAll() {
    // ORDER BY id DESC returns the highest id first: stored ids 3, 7, 5 come back as 7, 5, 3.
    final String _sql = "SELECT `antivirus`.`id` AS `id`, `antivirus`.`status` AS `status`, `antivirus`.`ref_id` AS `ref_id`, `antivirus`.`name` AS `name`, `antivirus`.`type` AS `type`, `antivirus`.`amount` AS `amount`, `antivirus`.`pinCode` AS `pinCode`, `antivirus`.`serial` AS `serial`, `antivirus`.`count` AS `count`, `antivirus`.`date_time` AS `date_time`, `antivirus`.`purchase_type` AS `purchase_type` FROM antivirus ORDER BY id DESC";
    // The 0 is the bind-argument count, because the SELECT has no ? placeholders; the pooled query
    // is released in the finally block.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no in-memory copy of the cursor and null passes no cancellation signal, so
    // rows are read from the live cursor.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions follow the SELECT list above
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfStatus = 1;
      final int _cursorIndexOfRefId = 2;
      final int _cursorIndexOfName = 3;
      final int _cursorIndexOfType = 4;
      final int _cursorIndexOfAmount = 5;
      final int _cursorIndexOfPinCode = 6;
      final int _cursorIndexOfSerial = 7;
      final int _cursorIndexOfCount = 8;
      final int _cursorIndexOfDateTime = 9;
      final int _cursorIndexOfPurchaseType = 10;
      // Sized from the row count; an empty table yields an empty list, not null.
      final List<AntivirusPurchase> _result = new ArrayList<AntivirusPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AntivirusPurchase _item;
        _item = new AntivirusPurchase();
        // id is read with no isNull branch, unlike the text columns below.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Each text column is tested with isNull first, so a stored NULL stays null in the object.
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
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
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
        if (_cursor.isNull(_cursorIndexOfPinCode)) {
          _item.pinCode = null;
        } else {
          _item.pinCode = _cursor.getString(_cursorIndexOfPinCode);
        }
        if (_cursor.isNull(_cursorIndexOfSerial)) {
          _item.serial = null;
        } else {
          _item.serial = _cursor.getString(_cursorIndexOfSerial);
        }
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _item.count = null;
        } else {
          _item.count = _cursor.getString(_cursorIndexOfCount);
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
      // Runs on both normal return and exception: the cursor is closed before the pooled query
      // goes back for reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
