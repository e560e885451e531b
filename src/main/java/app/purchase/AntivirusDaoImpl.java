package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps AntivirusPurchase to the antivirus table. The column list in each statement, the bind
 * positions and the cursor indexes must stay in the same order, because a column added in only one
 * place shifts every later value.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class AntivirusDaoImpl implements AntivirusDao {
  private final androidx.room.q_2 __db;

  private final j2.g_2<AntivirusPurchase> __insertionAdapterOfAntivirusPurchase;

  private final j2.f_2<AntivirusPurchase> __deletionAdapterOfAntivirusPurchase;

  private final j2.m_2 __preparedStmtOfDeleteById;

  public AntivirusDaoImpl(androidx.room.q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfAntivirusPurchase = new j2.g_2<AntivirusPurchase>(__db) {
      @Override
      public String d() {
        // nullif turns an id of 0 into NULL, so an object left at id 0 is not stored with 0; any
        // other id, e.g. 12, is inserted as 12. OR ABORT makes a row that breaks a table
        // constraint fail the statement instead of replacing the existing row.
        return "INSERT OR ABORT INTO `Antivirus` (`id`,`status`,`ref_id`,`name`,`type`,`amount`,`pinCode`,`serial`,`count`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(m2.n_2 stmt, AntivirusPurchase value) {
        // Positions 1 to 11 follow the column order in d() above.
        stmt.y(1, value.id);
        // A null field takes its own bind call at the same position, so l never receives null.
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
    this.__deletionAdapterOfAntivirusPurchase = new j2.f_2<AntivirusPurchase>(__db) {
      @Override
      public String d() {
        // SQLite matches table names regardless of case, so `Antivirus` and antivirus name the
        // same table.
        return "DELETE FROM `Antivirus` WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new j2.m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM antivirus WHERE id = ?";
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
    // An id that matches no row deletes nothing and raises no error.
    _stmt.y(_argIndex, id);
    __db.e();
    // The finally block runs i() and hands the statement back through f() even when n() throws;
    // A() is reached only after n() returns.
    try {
      _stmt.n();
      __db.A();
    } finally {
      __db.i();
      __preparedStmtOfDeleteById.f(_stmt);
    }
  }

  @Override
  public void insertAll(final AntivirusPurchase... item) {
    __db.d();
    __db.e();
    try {
      // All items pass through one h() call; if any item throws, A() is skipped for the whole
      // batch.
      __insertionAdapterOfAntivirusPurchase.h(item);
      __db.A();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<AntivirusPurchase> getAll() {
    // Highest id first: stored ids 3, 7 and 5 come back as 7, 5, 3.
    final String _sql = "SELECT `antivirus`.`id` AS `id`, `antivirus`.`status` AS `status`, `antivirus`.`ref_id` AS `ref_id`, `antivirus`.`name` AS `name`, `antivirus`.`type` AS `type`, `antivirus`.`amount` AS `amount`, `antivirus`.`pinCode` AS `pinCode`, `antivirus`.`serial` AS `serial`, `antivirus`.`count` AS `count`, `antivirus`.`date_time` AS `date_time`, `antivirus`.`purchase_type` AS `purchase_type` FROM antivirus ORDER BY id DESC";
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
      // Row count only sizes the list; an empty table returns an empty list, never null.
      final List<AntivirusPurchase> _result = new ArrayList<AntivirusPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AntivirusPurchase _item;
        _item = new AntivirusPurchase();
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
      // Closed in finally so the cursor is released even if reading a row throws.
      _cursor.close();
      _statement.w();
    }
  }
}
