/*
 * Stores pin purchase records through Room. The constructor builds a reusable insertion adapter
 * and a shared delete-by-id statement, and getAll maps every row of the pin table back to a
 * record, highest id first. Each write runs in its own transaction. The ten columns keep one order
 * across the INSERT text, bind positions 1 to 10 and cursor indexes 0 to 9, so a column added in
 * one of these places must go at the same position in all three.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps PinPurchase to the pin table, written like the other DaoImpl classes: the column list, the
 * bind positions and the cursor indexes follow the same order.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class PinDaoImpl implements PinDao {
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<PinPurchase> __insertionAdapterOfPinPurchase;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public PinDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPinPurchase = new androidx.room.EntityInsertionAdapter<PinPurchase>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns the id 0 of a record never saved into NULL so the table chooses the
        // id; OR ABORT makes a conflicting row throw instead of being ignored or replaced.
        return "INSERT OR ABORT INTO `pin` (`id`,`status`,`ref_id`,`pin`,`serial`,`count`,`amount`,`operator`,`date`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PinPurchase value) {
        // The int id is bound as a long at position 1; each String after it is bound as SQL NULL
        // when null, so nulls come back as null fields in getAll.
        stmt.bindLong(1, value.id);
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
        if (value.pin == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.pin);
        }
        if (value.serial == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.serial);
        }
        if (value.count == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.count);
        }
        if (value.amount == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.amount);
        }
        if (value.operator == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.operator);
        }
        if (value.date == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.date);
        }
        if (value.purchaseType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.purchaseType);
        }
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pin WHERE id = ?";
        return _query;
      }
    };
  }

  // An empty list, since every column maps to an int or a String field and no type converter is
  // involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    // The compiled DELETE is shared by every deleteById call, so it is taken here and given back
    // in finally even if the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // An id that matches no row deletes nothing and raises no error.
    _stmt.bindLong(_argIndex, id);
    // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void insertAll(final PinPurchase... item) {
    __db.assertNotSuspendingTransaction();
    // Every record passed goes in one transaction: one aborted row throws before
    // setTransactionSuccessful, so none of the batch is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPinPurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PinPurchase> getAll() {
    // ORDER BY id DESC returns the highest id first, for example ids 3, 2, 1.
    final String _sql = "SELECT `pin`.`id` AS `id`, `pin`.`status` AS `status`, `pin`.`ref_id` AS `ref_id`, `pin`.`pin` AS `pin`, `pin`.`serial` AS `serial`, `pin`.`count` AS `count`, `pin`.`amount` AS `amount`, `pin`.`operator` AS `operator`, `pin`.`date` AS `date`, `pin`.`purchase_type` AS `purchase_type` FROM pin ORDER BY id DESC";
    // Zero bind arguments, since the query text has no parameters.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false takes the cursor as DBUtil returns it, without a copy, and null passes no cancellation
    // signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes 0 to 9 are the positions of the aliased columns in the SELECT text above and must
      // change with it.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfStatus = 1;
      final int _cursorIndexOfRefId = 2;
      final int _cursorIndexOfPin = 3;
      final int _cursorIndexOfSerial = 4;
      final int _cursorIndexOfCount = 5;
      final int _cursorIndexOfAmount = 6;
      final int _cursorIndexOfOperator = 7;
      final int _cursorIndexOfDate = 8;
      final int _cursorIndexOfPurchaseType = 9;
      // The list is sized from the cursor's row count; an empty table gives an empty list, never
      // null.
      final List<PinPurchase> _result = new ArrayList<PinPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PinPurchase _item;
        _item = new PinPurchase();
        _item.id = _cursor.getInt(_cursorIndexOfId);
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
        if (_cursor.isNull(_cursorIndexOfPin)) {
          _item.pin = null;
        } else {
          _item.pin = _cursor.getString(_cursorIndexOfPin);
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
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.amount = null;
        } else {
          _item.amount = _cursor.getString(_cursorIndexOfAmount);
        }
        if (_cursor.isNull(_cursorIndexOfOperator)) {
          _item.operator = null;
        } else {
          _item.operator = _cursor.getString(_cursorIndexOfOperator);
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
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
      // Closing the cursor and releasing the query in finally frees both even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
