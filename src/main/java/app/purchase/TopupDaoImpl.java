/*
 * Stores topup purchase records through Room. The constructor builds a reusable insertion adapter
 * and a shared delete-by-id statement, and getAll maps every row of the topup table back to a
 * record, highest id first. Each write runs in its own transaction. The eight columns keep one
 * order across the INSERT text, bind positions 1 to 8 and cursor indexes 0 to 7, so a column added
 * in one place must go at the same position in all three.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps TopupPurchase to the topup table, written like the other DaoImpl classes: the column list, the
 * bind positions and the cursor indexes follow the same order.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class TopupDaoImpl implements TopupDao {
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<TopupPurchase> __insertionAdapterOfTopupPurchase;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public TopupDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTopupPurchase = new androidx.room.EntityInsertionAdapter<TopupPurchase>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns the id 0 of a record never saved into NULL so the table picks the id;
        // OR ABORT makes a conflicting row throw rather than be skipped or replaced.
        return "INSERT OR ABORT INTO `topup` (`id`,`status`,`ref_id`,`cellphone`,`amount`,`operator`,`date`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, TopupPurchase value) {
        // The int id is bound as a long at position 1; each String after it is bound as SQL NULL
        // when null, so null fields stay null when read back.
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
        if (value.cellphone == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.cellphone);
        }
        if (value.amount == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.amount);
        }
        if (value.operator == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.operator);
        }
        if (value.date == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.date);
        }
        if (value.purchaseType == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.purchaseType);
        }
      }
    };
    // Compiled once and shared by every deleteById call.
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM topup WHERE id = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // runs before the statement is acquired.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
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
  public void insertAll(final TopupPurchase... item) {
    __db.assertNotSuspendingTransaction();
    // The whole batch shares one transaction: a row that aborts throws before
    // setTransactionSuccessful, so no record of the call is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTopupPurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TopupPurchase> getAll() {
    // ORDER BY id DESC returns the highest id first, for example ids 5, 4, 2.
    final String _sql = "SELECT `topup`.`id` AS `id`, `topup`.`status` AS `status`, `topup`.`ref_id` AS `ref_id`, `topup`.`cellphone` AS `cellphone`, `topup`.`amount` AS `amount`, `topup`.`operator` AS `operator`, `topup`.`date` AS `date`, `topup`.`purchase_type` AS `purchase_type` FROM topup ORDER BY id DESC";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes 0 to 7 are the positions of the aliased columns in the SELECT text above and must
      // change with it.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfStatus = 1;
      final int _cursorIndexOfRefId = 2;
      final int _cursorIndexOfCellphone = 3;
      final int _cursorIndexOfAmount = 4;
      final int _cursorIndexOfOperator = 5;
      final int _cursorIndexOfDate = 6;
      final int _cursorIndexOfPurchaseType = 7;
      // Sized from the cursor's row count; an empty table gives an empty list, never null.
      final List<TopupPurchase> _result = new ArrayList<TopupPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TopupPurchase _item;
        _item = new TopupPurchase();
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
        if (_cursor.isNull(_cursorIndexOfCellphone)) {
          _item.cellphone = null;
        } else {
          _item.cellphone = _cursor.getString(_cursorIndexOfCellphone);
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
