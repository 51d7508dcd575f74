/*
 * Implements NotificationPoolDao over a Room database that holds notifications_pool_table. Each
 * write runs one prepared statement inside its own transaction and refuses to run on the main
 * thread. Each read returns LiveData that reruns its query whenever the table is invalidated.
 * Shared statements are acquired, bound and executed, and are released in a finally block so the
 * same compiled statement can be reused by the next call.
 */
package ixveria.com.br.meupoema.notifications_room_implementation;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationPoolDaoImpl implements NotificationPoolDao {
  // All statements are compiled against this database, and all transactions in this class are
  // opened on it.
  private final RoomDatabase database;

  // Backs insertItem; binds all twelve columns of a NotificationPoolItem in the column order of
  // its query.
  private final EntityInsertionAdapter<NotificationPoolItem> insertionAdapter;

  private final SharedSQLiteStatement markAllViewedStatement;

  private final SharedSQLiteStatement markViewedStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement trimStatement;

  // The statements only hold SQL text here; they are compiled when first acquired.
  public NotificationPoolDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<NotificationPoolItem>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT assigns a new id, and IGNORE
        // keeps any row with the same nonzero id as it was, as NotificationPoolDao declares.
        return "INSERT OR IGNORE INTO `notifications_pool_table` (`id`,`sentDate`,`title`,`body`,`type`,`poemObject`,`senderData`,`commentId`,`commentObject`,`publicNotificationObject`,`profileId`,`viewed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationPoolItem value) {
        // Placeholder 1 is the id, which the query passes through nullif.
        stmt.bindLong(1, value.getId());
        // bindString cannot take null, so each nullable text column is bound with bindNull when
        // its getter returns null.
        if (value.getSentDate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSentDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBody());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getPoemObject() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPoemObject());
        }
        if (value.getSenderData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSenderData());
        }
        // commentId, profileId and viewed are NOT NULL integer columns, so they are bound directly
        // as longs with no null check.
        stmt.bindLong(8, value.getCommentId());
        if (value.getCommentObject() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCommentObject());
        }
        if (value.getPublicNotificationObject() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPublicNotificationObject());
        }
        stmt.bindLong(11, value.getProfileId());
        // viewed is 0 for an unread row, which getUnviewedCount counts, and 1 once setViewed or
        // setAllViewed has run.
        stmt.bindLong(12, value.getViewed());
      }
    };
    new EntityInsertionAdapter<NotificationPoolItem>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `notifications_pool_table` (`id`,`sentDate`,`title`,`body`,`type`,`poemObject`,`senderData`,`commentId`,`commentObject`,`publicNotificationObject`,`profileId`,`viewed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationPoolItem value) {
        stmt.bindLong(1, value.getId());
        if (value.getSentDate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSentDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBody());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getPoemObject() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPoemObject());
        }
        if (value.getSenderData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSenderData());
        }
        stmt.bindLong(8, value.getCommentId());
        if (value.getCommentObject() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCommentObject());
        }
        if (value.getPublicNotificationObject() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPublicNotificationObject());
        }
        stmt.bindLong(11, value.getProfileId());
        stmt.bindLong(12, value.getViewed());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE notifications_pool_table SET sentDate=?, title=?, body=?, type=?, poemObject=?, senderData=?, commentId=?, commentObject=?, profileId=?,publicNotificationObject=? WHERE id=?";
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE notifications_pool_table SET poemObject=? WHERE id=?";
      }
    };
    // Backs setAllViewed and marks every row as read without a filter.
    this.markAllViewedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE notifications_pool_table SET viewed=1";
      }
    };
    // Backs setViewed; its single placeholder is the row id.
    this.markViewedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE notifications_pool_table SET viewed=1 WHERE id=?";
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM notifications_pool_table";
      }
    };
    // Backs deleteItem; its single placeholder is the row id.
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM notifications_pool_table WHERE id = ?";
      }
    };
    this.trimStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Keeps the 50 rows with the highest ids and deletes the rest, as NotificationPoolDao
        // declares; with 75 rows, ids ranked 51 to 75 by descending id are removed.
        return "DELETE FROM notifications_pool_table\n"
                + "WHERE id NOT IN (\n"
                + "  SELECT id\n"
                + "  FROM (\n"
                + "    SELECT id\n"
                + "    FROM notifications_pool_table\n"
                + "    ORDER BY id DESC\n"
                + "    LIMIT 50 -- keep this many records\n"
                + "  ));";
      }
    };
  }

  @Override
  public void insertItem(NotificationPoolItem item) {
    // Throws if called on the main thread, unless the database was built to allow main-thread
    // queries.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
      // write back. An ignored conflict is not an error and commits nothing.
      insertionAdapter.insert(item);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void setAllViewed() {
    database.assertNotMainThread();
    // The statement is acquired before the transaction starts and released after it ends. Because
    // the release is in the finally block, the statement is returned even when the update throws.
    final SupportSQLiteStatement stmt = markAllViewedStatement.acquire();
    database.beginTransaction();
    try {
      // The count of changed rows is discarded.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      markAllViewedStatement.release(stmt);
    }
  }

  @Override
  public void setViewed(int id) {
    database.assertNotMainThread();
    final SupportSQLiteStatement stmt = markViewedStatement.acquire();
    // Binding happens before the transaction opens. An id that matches no row updates zero rows
    // and raises no error.
    stmt.bindLong(1, id);
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      markViewedStatement.release(stmt);
    }
  }

  @Override
  public void deleteItem(int id) {
    database.assertNotMainThread();
    final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
    stmt.bindLong(1, id);
    database.beginTransaction();
    try {
      // An id with no matching row deletes nothing and still commits.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(stmt);
    }
  }

  // With 30 rows in the table the trim deletes nothing. Rows inserted with id 0 get ever larger
  // AUTOINCREMENT ids, so they rank as the newest and are the last to be trimmed.
  @Override
  public void deleteOldRecords() {
    database.assertNotMainThread();
    final SupportSQLiteStatement stmt = trimStatement.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      trimStatement.release(stmt);
    }
  }

  // The LiveData runs this query on Room's query executor while it has active observers, and
  // reruns it whenever notifications_pool_table is invalidated. The false argument means the query
  // does not run inside a transaction.
  @Override
  public LiveData<Integer> getUnviewedCount() {
    final String _sql = "SELECT COUNT(id) FROM notifications_pool_table WHERE viewed=0";
    // The query takes no arguments, so its count is 0. One pooled statement is reused for every
    // rerun and goes back to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"notifications_pool_table"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          // COUNT returns one row even for an empty table, so observers get 0 rather than null
          // when every row has been viewed.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<NotificationPoolItem>> getAllItems() {
    // Rows arrive newest first by id, which is the same ranking deleteOldRecords uses.
    final String _sql = "SELECT * from notifications_pool_table ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"notifications_pool_table"}, false, new Callable<List<NotificationPoolItem>>() {
      @Override
      public List<NotificationPoolItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, so the column order of SELECT *
          // does not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sentDate");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPoemObject = CursorUtil.getColumnIndexOrThrow(_cursor, "poemObject");
          final int _cursorIndexOfSenderData = CursorUtil.getColumnIndexOrThrow(_cursor, "senderData");
          final int _cursorIndexOfCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "commentId");
          final int _cursorIndexOfCommentObject = CursorUtil.getColumnIndexOrThrow(_cursor, "commentObject");
          final int _cursorIndexOfPublicNotificationObject = CursorUtil.getColumnIndexOrThrow(_cursor, "publicNotificationObject");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "viewed");
          // The list is sized from the row count so that adding rows never grows it.
          final List<NotificationPoolItem> _result = new ArrayList<NotificationPoolItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpSentDate;
            _tmpSentDate = _cursor.getString(_cursorIndexOfSentDate);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpPoemObject;
            _tmpPoemObject = _cursor.getString(_cursorIndexOfPoemObject);
            final String _tmpSenderData;
            _tmpSenderData = _cursor.getString(_cursorIndexOfSenderData);
            final int _tmpCommentId;
            // The NOT NULL integer columns are read with getInt; nullable text columns come back
            // as null from getString.
            _tmpCommentId = _cursor.getInt(_cursorIndexOfCommentId);
            final String _tmpCommentObject;
            _tmpCommentObject = _cursor.getString(_cursorIndexOfCommentObject);
            final String _tmpPublicNotificationObject;
            _tmpPublicNotificationObject = _cursor.getString(_cursorIndexOfPublicNotificationObject);
            final int _tmpProfileId;
            _tmpProfileId = _cursor.getInt(_cursorIndexOfProfileId);
            final int _tmpViewed;
            _tmpViewed = _cursor.getInt(_cursorIndexOfViewed);
            final NotificationPoolItem _item;
            // The constructor takes every column except id, so the id is set afterwards from the
            // same row.
            _item = new NotificationPoolItem(_tmpSentDate,_tmpTitle,_tmpBody,_tmpType,_tmpPoemObject,_tmpSenderData,_tmpCommentId,_tmpCommentObject,_tmpPublicNotificationObject,_tmpProfileId,_tmpViewed);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
