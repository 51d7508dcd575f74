/*
 * Runs the draft table's SQL on a RoomDatabase. Each write binds its arguments into a prepared
 * statement and executes it inside a database transaction on the calling thread, so callers must
 * keep writes off the main thread. Each read wraps a query in LiveData from the database's
 * invalidation tracker. That LiveData reruns the query whenever rascunhos_table changes while it
 * is observed, and maps every row back to a Draft. The column order in each statement must match
 * the bind indexes used with it.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ixveria.com.br.meupoema.models.Draft;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DraftDaoImpl implements DraftDao {
    // Database whose transactions, query execution and invalidation tracker every method here
    // uses.
    private final RoomDatabase __db;

    // Builds the INSERT for one Draft and binds its fields; created once and reused by insert.
    private final androidx.room.EntityInsertionAdapter<Draft> __insertionAdapterOfDraft;

    // Shared compiled UPDATE statement; acquire hands it out and release returns it for the next
    // call.
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public DraftDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDraft = new androidx.room.EntityInsertionAdapter<Draft>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so that SQLite's AUTOINCREMENT assigns a
                // fresh key. A Draft with id 0 gets the next key, while one with id 7 is stored as
                // 7 and, under OR ABORT, fails if row 7 already exists.
                return "INSERT OR ABORT INTO `rascunhos_table` (`draft_id`,`draft_title`,`draft_text`,`draft_category`,`draft_text_alignment`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Draft value) {
                // Bind indexes 1 to 5 follow the column list in createQuery. Title, text and
                // category are NOT NULL in the table, so a null in any of them makes the insert
                // fail rather than store NULL.
                stmt.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getText() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getText());
                }
                if (value.getCategory() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCategory());
                }
                if (value.getTextAlignment() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTextAlignment());
                }
            }
        };
        // Parameter order is title, text, category, alignment, then the id in the WHERE clause;
        // update binds in exactly this order.
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE rascunhos_table SET draft_title = ?, draft_text = ?, draft_category = ?, draft_text_alignment= ? WHERE draft_id = ?";
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM rascunhos_table";
            }
        };
        // draft_id is the primary key, so this removes at most one row, and an id with no row
        // changes nothing.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM rascunhos_table WHERE draft_id = ?";
            }
        };
    }

    @Override
    public void insert(Draft draft) {
        __db.assertNotSuspendingTransaction();
        // If an exception skips setTransactionSuccessful, endTransaction in finally rolls back, so
        // a failed insert leaves the table unchanged.
        __db.beginTransaction();
        try {
            __insertionAdapterOfDraft.insert(draft);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Draft>> getAllDrafts() {
        // Highest ids come first: rows with ids 1, 2 and 3 are returned as 3, 2, 1, so the most
        // recently keyed draft leads the list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from rascunhos_table ORDER BY draft_id DESC", 0);
        // The tracker watches rascunhos_table and reruns call each time the table is invalidated
        // while the LiveData is active; false means the query is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"rascunhos_table"}, false, new Callable<List<Draft>>() {
            @Override
            public List<Draft> call() {
                // Each run opens a new cursor on the same bound statement, and finally closes it
                // even if mapping throws.
                final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once per run; a missing column throws
                    // instead of reading the wrong field.
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_id");
                    final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_title");
                    final int _cursorIndexOfText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_text");
                    final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_category");
                    final int _cursorIndexOfTextAlignment = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_text_alignment");
                    // Presized to the row count; an empty table yields an empty list, never null.
                    final List<Draft> _result = new ArrayList<Draft>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Draft _item;
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        final String _tmpCategory;
                        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        final String _tmpTextAlignment;
                        _tmpTextAlignment = _cursor.getString(_cursorIndexOfTextAlignment);
                        // The constructor takes no id, so the key is set afterwards from draft_id.
                        _item = new Draft(_tmpTitle,_tmpText,_tmpCategory, _tmpTextAlignment);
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

            // The query object lives as long as this callable, which the LiveData keeps for every
            // rerun. It goes back to Room's pool only when the callable is finalized.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void update(String newTitle, String newText, String newCategory, int draftId, String newTextAlignment) {
        __db.assertNotSuspendingTransaction();
        // acquire returns the shared statement, or a new one if the shared one is in use; every
        // binding below overwrites the previous call's values.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        int _argIndex = 1;
        // Null strings are bound as SQL NULL. Title, text and category are NOT NULL columns, so a
        // null among them makes the update fail, while a null alignment is stored.
        if (newTitle == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newTitle);
        }
        _argIndex = 2;
        if (newText == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newText);
        }
        _argIndex = 3;
        if (newCategory == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newCategory);
        }
        _argIndex = 4;
        if (newTextAlignment == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newTextAlignment);
        }
        _argIndex = 5;
        // The int id widens to long for binding; an id with no row updates zero rows without
        // error.
        _stmt.bindLong(_argIndex, draftId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release runs in finally after the transaction ends, so the statement goes back for
            // reuse even when execution throws.
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    @Override
    public void deleteById(int draftId) {
        __db.assertNotSuspendingTransaction();
        // Same acquire, bind, execute and release sequence as update, with the id as the only
        // argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, draftId);
        __db.beginTransaction();
        try {
            // A committed change to rascunhos_table lets the invalidation tracker rerun the active
            // LiveData queries of getAllDrafts and getDraftById.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public LiveData<Draft> getDraftById(int draftId) {
        // LIMIT 1 on the primary key yields one row or none; the id is bound once here and reused
        // on every rerun.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rascunhos_table WHERE draft_id = ? LIMIT 1", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, draftId);
        return __db.getInvalidationTracker().createLiveData(new String[]{"rascunhos_table"}, false, new Callable<Draft>() {
            @Override
            public Draft call() {
                final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_id");
                    final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_title");
                    final int _cursorIndexOfText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_text");
                    final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_category");
                    final int _cursorIndexOfTextAlignment = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "draft_text_alignment");
                    final Draft _result;
                    // No matching row, for example after deleteById on the same id, makes the
                    // LiveData emit null, so observers must handle a missing draft.
                    if (_cursor.moveToFirst()) {
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpText;
                        _tmpText = _cursor.getString(_cursorIndexOfText);
                        final String _tmpCategory;
                        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        final String _tmpTextAlignment;
                        _tmpTextAlignment = _cursor.getString(_cursorIndexOfTextAlignment);
                        _result = new Draft(_tmpTitle,_tmpText,_tmpCategory, _tmpTextAlignment);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.setId(_tmpId);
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
}
