/*
 * Supplies the concrete RoomDatabase: it creates, opens, validates and clears the single
 * rascunhos_table and hands out one shared DraftDaoImpl. Room calls createOpenHelper and
 * createInvalidationTracker while building the database. The open helper's delegate creates the
 * tables on a fresh file and checks the schema on open. It also starts the invalidation tracker
 * that the DAO's LiveData queries rely on.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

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
public final class DraftRoomDataBase_Impl extends DraftRoomDataBase {
  private volatile DraftDao _draftDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only rascunhos_table is tracked, with no shadow or view tables; this name must match the
    // table arrays passed by the DAO's LiveData queries.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rascunhos_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 must agree with the migration in DraftRoomDataBase, so opening a version-1 file
    // runs MIGRATION_1_2 before validation.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rascunhos_table` (`draft_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `draft_title` TEXT NOT NULL, `draft_text` TEXT NOT NULL, `draft_category` TEXT NOT NULL, `draft_text_alignment` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that RoomOpenHelper compares on each open with the one passed
        // below; a mismatch means the schema changed without a version change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '067b664a2e97b1ec77c0dbed50a1b3c0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `rascunhos_table`");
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
        // The database handle and tracker are set up before the registered callbacks run, so those
        // callbacks can already use the database.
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
        final HashMap<String, TableInfo.Column> _columnsRascunhosTable = new HashMap<String, TableInfo.Column>(5);
        // Expected shape: draft_id is primary key position 1, the three text columns are NOT NULL,
        // and draft_text_alignment is nullable, matching what the ADD COLUMN migration produces.
        _columnsRascunhosTable.put("draft_id", new TableInfo.Column("draft_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRascunhosTable.put("draft_title", new TableInfo.Column("draft_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRascunhosTable.put("draft_text", new TableInfo.Column("draft_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRascunhosTable.put("draft_category", new TableInfo.Column("draft_category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRascunhosTable.put("draft_text_alignment", new TableInfo.Column("draft_text_alignment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRascunhosTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRascunhosTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRascunhosTable = new TableInfo("rascunhos_table", _columnsRascunhosTable, _foreignKeysRascunhosTable, _indicesRascunhosTable);
        final TableInfo _existingRascunhosTable = TableInfo.read(_db, "rascunhos_table");
        // Any difference in columns, types, nullability, keys or indices from what TableInfo.read
        // finds returns a failed result carrying both descriptions, and Room then refuses to open
        // the database.
        if (! _infoRascunhosTable.equals(_existingRascunhosTable)) {
          return new RoomOpenHelper.ValidationResult(false, "rascunhos_table(ixveria.com.br.meupoema.models.Draft).\n"
                  + " Expected:\n" + _infoRascunhosTable + "\n"
                  + " Found:\n" + _existingRascunhosTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "067b664a2e97b1ec77c0dbed50a1b3c0", "964f44bf6eb36865e57cd690d05a9b60");
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_builder.build());
  }

  @Override
  public void clearAllTables() {
    // Clearing blocks, so it refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rascunhos_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and VACUUM shrink the file. VACUUM is
      // skipped while an outer transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DraftDao draftDao() {
    // Double-checked lazy creation on the volatile field gives every caller the same DraftDaoImpl
    // and its shared statements.
    if (_draftDao != null) {
      return _draftDao;
    } else {
      synchronized(this) {
        if(_draftDao == null) {
          _draftDao = new DraftDaoImpl(this);
        }
        return _draftDao;
      }
    }
  }
}
