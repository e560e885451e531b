/*
 * Reads, inserts and deletes news records through Room's RoomDatabase, with one fixed SQL text per
 * operation. The insertion adapter and the delete statement are built once in the constructor and
 * reused. insertAll and deleteByRefId each wrap their write in a transaction. getAll and
 * getPending share one cursor-to-record mapper, which depends on both queries selecting the same
 * six columns in the same order.
 */
package app.purchase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps NewsRecord to the news table, written like the other DaoImpl classes: the column list, the
 * bind positions and the cursor indexes follow the same order.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class NewsDaoImpl implements NewsDao {
  private final androidx.room.RoomDatabase __db;

  // Built once and reused; it compiles the INSERT below and calls bind for each record passed to
  // insertAll.
  private final androidx.room.EntityInsertionAdapter<NewsRecord> __insertionAdapterOfNewsRecord;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteByRefId;

  public NewsDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNewsRecord = new androidx.room.EntityInsertionAdapter<NewsRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, the int default of a record never saved, into NULL so the
        // table picks the id; OR ABORT makes a conflicting row throw instead of being skipped or
        // replaced.
        return "INSERT OR ABORT INTO `news` (`id`,`ref_id`,`title`,`content`,`date`,`is_read`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, NewsRecord value) {
        // Positions 1 to 6 follow the column list above; a null String field is bound as SQL NULL
        // rather than as text.
        stmt.bindLong(1, value.id);
        if (value.refId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.refId);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.content == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.content);
        }
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        if (value.isRead == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.isRead);
        }
      }
    };
    this.__preparedStmtOfDeleteByRefId = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null refId is bound as NULL, and ref_id = NULL is never true in SQL, so deleting with
        // null removes no rows.
        final String _query = "DELETE FROM news WHERE ref_id = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByRefId(final String refId) {
    __db.assertNotSuspendingTransaction();
    // The compiled statement is shared between calls, so it is taken here and given back in the
    // finally block even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRefId.acquire();
    int _argIndex = 1;
    if (refId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, refId);
    }
    // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls back,
    // leaving the table unchanged.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRefId.release(_stmt);
    }
  }

  @Override
  public void insertAll(final NewsRecord... item) {
    __db.assertNotSuspendingTransaction();
    // All records go in one transaction: if any row aborts, the exception skips
    // setTransactionSuccessful and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNewsRecord.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<NewsRecord> getAll() {
    return __query("SELECT `news`.`id` AS `id`, `news`.`ref_id` AS `ref_id`, `news`.`title` AS `title`, `news`.`content` AS `content`, `news`.`date` AS `date`, `news`.`is_read` AS `is_read` FROM news ORDER BY id DESC");
  }

  @Override
  public List<NewsRecord> getPending() {
    // is_read is compared as the text '0', the same String form the insert binds; rows holding
    // NULL or any other value are left out.
    return __query("SELECT `news`.`id` AS `id`, `news`.`ref_id` AS `ref_id`, `news`.`title` AS `title`, `news`.`content` AS `content`, `news`.`date` AS `date`, `news`.`is_read` AS `is_read` FROM news WHERE is_read = '0' ORDER BY id DESC");
  }

  /** The news rows that _sql selects, its columns in the order of getAll's. */
  private List<NewsRecord> __query(final String _sql) {
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed indexes 0 to 5 stand for the column order of the SELECT text, so any query passed
      // here must list id, ref_id, title, content, date and is_read in that order.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfRefId = 1;
      final int _cursorIndexOfTitle = 2;
      final int _cursorIndexOfContent = 3;
      final int _cursorIndexOfDate = 4;
      final int _cursorIndexOfIsRead = 5;
      final List<NewsRecord> _result = new ArrayList<NewsRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsRecord _item;
        _item = new NewsRecord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfRefId)) {
          _item.refId = null;
        } else {
          _item.refId = _cursor.getString(_cursorIndexOfRefId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _item.content = null;
        } else {
          _item.content = _cursor.getString(_cursorIndexOfContent);
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        if (_cursor.isNull(_cursorIndexOfIsRead)) {
          _item.isRead = null;
        } else {
          _item.isRead = _cursor.getString(_cursorIndexOfIsRead);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released in finally, so both are freed even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
