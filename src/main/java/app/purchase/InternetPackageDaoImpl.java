package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps InternetPackagePurchase to the internetpackage table. Bind positions 1 to 9 and cursor
 * indexes 0 to 8 follow one column order that all statements here share.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class InternetPackageDaoImpl implements InternetPackageDao {
  private final androidx.room.q_2 __db;

  private final j2.g_2<InternetPackagePurchase> __insertionAdapterOfInternetPackagePurchase;

  private final j2.f_2<InternetPackagePurchase> __deletionAdapterOfInternetPackagePurchase;

  private final j2.m_2 __preparedStmtOfDeleteById;

  public InternetPackageDaoImpl(androidx.room.q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfInternetPackagePurchase = new j2.g_2<InternetPackagePurchase>(__db) {
      @Override
      public String d() {
        // nullif binds an id of 0 as NULL, and any other id, e.g. 6, as given. OR ABORT fails the
        // statement on a constraint conflict instead of replacing the stored row.
        return "INSERT OR ABORT INTO `InternetPackage` (`id`,`status`,`ref_id`,`package_type`,`package_id`,`amount`,`cellphone`,`date_time`,`purchase_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(m2.n_2 stmt, InternetPackagePurchase value) {
        // The bind position for each field is its cursor index plus one.
        stmt.y(1, value.id);
        // A null field gets its own bind call, so l is reached only with a non-null String.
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
        if (value.packageType == null) {
          stmt.P(4);
        } else {
          stmt.l(4, value.packageType);
        }
        if (value.packageId == null) {
          stmt.P(5);
        } else {
          stmt.l(5, value.packageId);
        }
        if (value.amount == null) {
          stmt.P(6);
        } else {
          stmt.l(6, value.amount);
        }
        if (value.cellphone == null) {
          stmt.P(7);
        } else {
          stmt.l(7, value.cellphone);
        }
        if (value.dateTime == null) {
          stmt.P(8);
        } else {
          stmt.l(8, value.dateTime);
        }
        if (value.purchaseType == null) {
          stmt.P(9);
        } else {
          stmt.l(9, value.purchaseType);
        }
      }
    };
    this.__deletionAdapterOfInternetPackagePurchase = new j2.f_2<InternetPackagePurchase>(__db) {
      @Override
      public String d() {
        // SQLite does not distinguish case in table names, so `InternetPackage` and
        // internetpackage are one table.
        return "DELETE FROM `InternetPackage` WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new j2.m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM internetpackage WHERE id = ?";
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
    // Deleting an id with no matching row changes nothing and does not throw.
    _stmt.y(_argIndex, id);
    __db.e();
    // i() and f() are in finally, so they run even if n() throws, while A() is reached only when
    // n() returns.
    try {
      _stmt.n();
      __db.A();
    } finally {
      __db.i();
      __preparedStmtOfDeleteById.f(_stmt);
    }
  }

  @Override
  public void insertAll(final InternetPackagePurchase... item) {
    __db.d();
    __db.e();
    try {
      // All items are handled by one h() call; an exception from any item skips A().
      __insertionAdapterOfInternetPackagePurchase.h(item);
      __db.A();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<InternetPackagePurchase> getAll() {
    // Largest id first: ids 10, 3, 7 come back as 10, 7, 3.
    final String _sql = "SELECT `internetpackage`.`id` AS `id`, `internetpackage`.`status` AS `status`, `internetpackage`.`ref_id` AS `ref_id`, `internetpackage`.`package_type` AS `package_type`, `internetpackage`.`package_id` AS `package_id`, `internetpackage`.`amount` AS `amount`, `internetpackage`.`cellphone` AS `cellphone`, `internetpackage`.`date_time` AS `date_time`, `internetpackage`.`purchase_type` AS `purchase_type` FROM internetpackage ORDER BY id DESC";
    final j2.l_2 _statement = j2.l_2.k(_sql, 0);
    __db.d();
    final Cursor _cursor = l2.c_2.b(__db, _statement, false, null);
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
      // An empty table produces an empty list rather than null.
      final List<InternetPackagePurchase> _result = new ArrayList<InternetPackagePurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InternetPackagePurchase _item;
        _item = new InternetPackagePurchase();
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
      // The cursor is closed in finally even when mapping a row throws.
      _cursor.close();
      _statement.w();
    }
  }
}
