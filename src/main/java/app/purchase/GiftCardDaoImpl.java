package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps GiftcardPurchase to the giftcard table. The INSERT column list, the bind positions and the
 * SELECT order must match one another; moving one column without the others misplaces every value
 * after it.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class GiftCardDaoImpl implements GiftCardDao {
  private final androidx.room.q_2 __db;

  private final j2.g_2<GiftcardPurchase> __insertionAdapterOfGiftcardPurchase;

  private final j2.f_2<GiftcardPurchase> __deletionAdapterOfGiftcardPurchase;

  private final j2.m_2 __preparedStmtOfDeleteById;

  public GiftCardDaoImpl(androidx.room.q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfGiftcardPurchase = new j2.g_2<GiftcardPurchase>(__db) {
      @Override
      public String d() {
        // With nullif an id of 0 is bound as NULL, so 0 is never written as an id; any other id,
        // e.g. 20, is written unchanged. OR ABORT turns a constraint conflict into a failed
        // statement instead of a replaced row.
        return "INSERT OR ABORT INTO `GiftCard` (`id`,`status`,`ref_id`,`name`,`type`,`amount`,`pinCode`,`serial`,`count`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(m2.n_2 stmt, GiftcardPurchase value) {
        // Bind positions run 1 to 11 in the column order listed in d().
        stmt.y(1, value.id);
        // Each nullable field chooses between two bind calls so that l is never handed null.
        if (value.status == null) {
          stmt.P(2);
        } else {
          stmt.l(2, value.status);
        }
        if (value.refId == null) {
          stmt.P(3);
        } else {
          stmt.l(3, value.refId);
        }
        if (value.name == null) {
          stmt.P(4);
        } else {
          stmt.l(4, value.name);
        }
        if (value.type == null) {
          stmt.P(5);
        } else {
          stmt.l(5, value.type);
        }
        if (value.amount == null) {
          stmt.P(6);
        } else {
          stmt.l(6, value.amount);
        }
        if (value.pinCode == null) {
          stmt.P(7);
        } else {
          stmt.l(7, value.pinCode);
        }
        if (value.serial == null) {
          stmt.P(8);
        } else {
          stmt.l(8, value.serial);
        }
        if (value.count == null) {
          stmt.P(9);
        } else {
          stmt.l(9, value.count);
        }
        if (value.dateTime == null) {
          stmt.P(10);
        } else {
          stmt.l(10, value.dateTime);
        }
        if (value.purchaseType == null) {
          stmt.P(11);
        } else {
          stmt.l(11, value.purchaseType);
        }
      }
    };
    this.__deletionAdapterOfGiftcardPurchase = new j2.f_2<GiftcardPurchase>(__db) {
      @Override
      public String d() {
        // SQLite table names are case-insensitive, so `GiftCard` and giftcard refer to the same
        // table.
        return "DELETE FROM `GiftCard` WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new j2.m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM giftcard WHERE id = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteById(final int id) {
    __db.d();
    final m2.n_2 _stmt = __preparedStmtOfDeleteById.a();
    int _argIndex = 1;
    // A missing id is not an error; the delete simply affects no rows.
    _stmt.y(_argIndex, id);
    __db.e();
    // Because of finally, i() and f() run whether or not n() throws; A() runs only after a normal
    // return from n().
    try {
      _stmt.n();
      __db.A();
    } finally {
      __db.i();
      __preparedStmtOfDeleteById.f(_stmt);
    }
  }

  @Override
  public void insertAll(final GiftcardPurchase... item) {
    __db.d();
    __db.e();
    try {
      // The whole array goes through a single h() call; one failing item prevents A() for all of
      // them.
      __insertionAdapterOfGiftcardPurchase.h(item);
      __db.A();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<GiftcardPurchase> getAll() {
    // Descending id order puts the largest id first: 2, 8, 5 are returned as 8, 5, 2.
    final String _sql = "SELECT `giftcard`.`id` AS `id`, `giftcard`.`status` AS `status`, `giftcard`.`ref_id` AS `ref_id`, `giftcard`.`name` AS `name`, `giftcard`.`type` AS `type`, `giftcard`.`amount` AS `amount`, `giftcard`.`pinCode` AS `pinCode`, `giftcard`.`serial` AS `serial`, `giftcard`.`count` AS `count`, `giftcard`.`date_time` AS `date_time`, `giftcard`.`purchase_type` AS `purchase_type` FROM giftcard ORDER BY id DESC";
    final j2.l_2 _statement = j2.l_2.k(_sql, 0);
    __db.d();
    final Cursor _cursor = l2.c_2.b(__db, _statement, false, null);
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
      // getCount only presizes the list; no rows yield an empty list, not null.
      final List<GiftcardPurchase> _result = new ArrayList<GiftcardPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GiftcardPurchase _item;
        _item = new GiftcardPurchase();
        // id is read without a null check, unlike the String columns below.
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
      // Closing in finally releases the cursor even when reading a row fails.
      _cursor.close();
      _statement.w();
    }
  }
}
