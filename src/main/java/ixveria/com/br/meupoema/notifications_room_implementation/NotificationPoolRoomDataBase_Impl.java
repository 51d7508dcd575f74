/*
 * Builds the SQLite open helper for the notification database at schema version 24. On open it
 * creates the table, or checks that the existing table has exactly the expected columns, and it
 * tracks that one table for invalidation so DAO LiveData queries rerun after writes. The DAO is
 * created once, on first request, and shared after that.
 */
package ixveria.com.br.meupoema.notifications_room_implementation;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationPoolRoomDataBase_Impl extends NotificationPoolRoomDataBase {
  // volatile makes a DAO published inside the synchronized block visible to threads that read it
  // outside the lock.
  private volatile NotificationPoolDao notificationPoolDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 24 is the schema version. A database file stored at another version goes through Room's
    // migration path before it is used.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(24) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT never reuses the id of a deleted row, so the ids that nullif assigns keep
        // rising.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications_pool_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sentDate` TEXT, `title` TEXT, `body` TEXT, `type` TEXT, `poemObject` TEXT, `senderData` TEXT, `commentId` INTEGER NOT NULL, `commentObject` TEXT, `publicNotificationObject` TEXT, `profileId` INTEGER NOT NULL, `viewed` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is written with REPLACE, so recreating the tables overwrites the row
        // instead of failing on the key. The same hash is passed to RoomOpenHelper for comparison
        // when the database is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '57a1c9021d4910fcb4e3e69df2f87110')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration: the table and its data are dropped, and each registered
        // callback is told.
        _db.execSQL("DROP TABLE IF EXISTS `notifications_pool_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database and invalidation tracker are set before the callbacks run, so a callback
        // can already query and observe.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The Column arguments are the name, the SQL type, notNull, the position in the primary
        // key (0 means not part of the key) and the default value. Only id is key column 1.
        final HashMap<String, TableInfo.Column> _columnsNotificationsPoolTable = new HashMap<String, TableInfo.Column>(12);
        _columnsNotificationsPoolTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("sentDate", new TableInfo.Column("sentDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("poemObject", new TableInfo.Column("poemObject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("senderData", new TableInfo.Column("senderData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("commentId", new TableInfo.Column("commentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("commentObject", new TableInfo.Column("commentObject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("publicNotificationObject", new TableInfo.Column("publicNotificationObject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("profileId", new TableInfo.Column("profileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationsPoolTable.put("viewed", new TableInfo.Column("viewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationsPoolTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationsPoolTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationsPoolTable = new TableInfo("notifications_pool_table", _columnsNotificationsPoolTable, _foreignKeysNotificationsPoolTable, _indicesNotificationsPoolTable);
        final TableInfo _existingNotificationsPoolTable = TableInfo.read(_db, "notifications_pool_table");
        // Any difference in columns, types, nullability or key makes validation fail. The message
        // lists the expected and found layouts, and Room reports it as an error on open.
        if (! _infoNotificationsPoolTable.equals(_existingNotificationsPoolTable)) {
          return new RoomOpenHelper.ValidationResult(false, "notifications_pool_table(ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem).\n"
                  + " Expected:\n" + _infoNotificationsPoolTable + "\n"
                  + " Found:\n" + _existingNotificationsPoolTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "57a1c9021d4910fcb4e3e69df2f87110", "dd764e07b838996572ba391798ffddc5");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    // The file name comes from the builder configuration; a null name gives an in-memory database.
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so only notifications_pool_table is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications_pool_table");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row in one transaction, then compacts the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notifications_pool_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint moves write-ahead log pages into the main file before VACUUM rewrites
      // it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was made within an
      // enclosing one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NotificationPoolDao getNotificationPoolDao() {
    // The first check avoids locking once the DAO exists; the second, under the lock, keeps two
    // threads from each building one.
    if (notificationPoolDao != null) {
      return notificationPoolDao;
    } else {
      synchronized(this) {
        if(notificationPoolDao == null) {
          notificationPoolDao = new NotificationPoolDaoImpl(this);
        }
        return notificationPoolDao;
      }
    }
  }
}
