/*
 * Reads and writes gift card purchase rows in the `GiftCard` table through a Room database,
 * implementing GiftCardDao. Statement objects are built once in the constructor and stay tied to
 * the same RoomDatabase. insertAll gives its whole array to the insertion adapter, whose bind
 * fills eleven columns per GiftcardPurchase. deleteById binds an id into a reusable DELETE. getAll
 * converts each row of an id-descending SELECT into a GiftcardPurchase. Each write runs inside its
 * own transaction, and every pooled statement acquired here is released in a finally block.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class GiftCardDaoImpl implements GiftCardDao {
  // Database handle that every statement object, transaction and cursor in this class depends on.
  private final androidx.room.RoomDatabase __db;

  // Carries the INSERT SQL and the bind step that runs for each GiftcardPurchase passed to
  // insertAll.
  private final androidx.room.EntityInsertionAdapter<GiftcardPurchase> __insertionAdapterOfGiftcardPurchase;

  private final androidx.room.EntityDeletionOrUpdateAdapter<GiftcardPurchase> __deletionAdapterOfGiftcardPurchase;

  // Pooled DELETE statement; deleteById acquires it per call and releases it afterwards so later
  // calls can take it again.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  public GiftCardDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGiftcardPurchase = new androidx.room.EntityInsertionAdapter<GiftcardPurchase>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in place of an id of 0, so an object whose id is still 0 lands
        // with a NULL id, whereas id 8 is written as 8. Under OR ABORT a constraint conflict
        // throws instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `GiftCard` (`id`,`status`,`ref_id`,`name`,`type`,`amount`,`pinCode`,`serial`,`count`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, GiftcardPurchase value) {
        // Bind positions run 1 to 11 in the column order listed in createQuery().
        stmt.bindLong(1, value.id);
        // Each nullable field chooses between two bind calls so that bindString is never handed null.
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
    this.__deletionAdapterOfGiftcardPurchase = new androidx.room.EntityDeletionOrUpdateAdapter<GiftcardPurchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `GiftCard` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, GiftcardPurchase value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Plain lowercase giftcard refers to the same table as the quoted `GiftCard`, since SQLite
        // ignores case in table names.
        final String _query = "DELETE FROM giftcard WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns an empty list: every field maps directly to a number or String column without
  // conversion.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    // Room verifies the caller is not inside a suspending transaction and throws if it is, before
    // the statement is acquired.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Fills the one placeholder; if no row has this id, nothing is deleted and no exception
    // follows.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    // Because of finally, endTransaction() and release() run whether or not executeUpdateDelete() throws; setTransactionSuccessful() runs only after a normal
    // return from executeUpdateDelete().
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void insertAll(final GiftcardPurchase... item) {
    // The context check precedes beginTransaction, so a rejected call leaves no transaction open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole array goes through a single insert() call; one failing item prevents setTransactionSuccessful() for all of
      // them.
      __insertionAdapterOfGiftcardPurchase.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GiftcardPurchase> getAll() {
    // Highest id comes first: ids 1, 6, 4 in the table are returned as 6, 4, 1.
    final String _sql = "SELECT `giftcard`.`id` AS `id`, `giftcard`.`status` AS `status`, `giftcard`.`ref_id` AS `ref_id`, `giftcard`.`name` AS `name`, `giftcard`.`type` AS `type`, `giftcard`.`amount` AS `amount`, `giftcard`.`pinCode` AS `pinCode`, `giftcard`.`serial` AS `serial`, `giftcard`.`count` AS `count`, `giftcard`.`date_time` AS `date_time`, `giftcard`.`purchase_type` AS `purchase_type` FROM giftcard ORDER BY id DESC";
    // Acquired with 0 arguments because this SELECT has no placeholders; released in the finally
    // block below.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments mean no cursor copy and no cancellation signal, so rows come
    // from the live cursor.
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
      // Presized from the row count; with no rows the method returns an empty list, not null.
      final List<GiftcardPurchase> _result = new ArrayList<GiftcardPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GiftcardPurchase _item;
        _item = new GiftcardPurchase();
        // id is taken with getInt and has no isNull branch, unlike the text fields.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Testing isNull before getString keeps a stored NULL as null on the object.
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
      // Always reached: the cursor is closed first, then the pooled query is handed back for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
