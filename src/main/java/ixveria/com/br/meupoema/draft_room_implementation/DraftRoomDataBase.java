/*
 * Keeps one Room database per process, with a file named after the logged-in user's id, so each
 * user gets a separate draft store. getDatabase builds it lazily. resetInstance drops the
 * reference so the next call opens the file of whoever is logged in at that point.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import ixveria.com.br.meupoema.login.UserSession;

public abstract class DraftRoomDataBase extends RoomDatabase {

    private static DraftRoomDataBase instance;

    public abstract DraftDao draftDao();

    public static DraftRoomDataBase getDatabase(final Context context) {

        //Adding an column on version 2
        androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Rows from version 1 get NULL here; the column is nullable with no default, which
                // is what schema validation expects for version 2.
                database.execSQL("ALTER TABLE rascunhos_table ADD COLUMN draft_text_alignment TEXT");
            }
        };

        if (instance == null) {
            synchronized (DraftRoomDataBase.class) {
                if (instance == null) {
                    // With no user logged in, nothing is built and null is returned; a later call
                    // after login builds it. User id 5, for example, opens rascunhos_database_5.
                    if (UserSession.Companion.getInstance().isLoggedIn(context)){
                        instance = Room.databaseBuilder(context.getApplicationContext(), DraftRoomDataBase.class, "rascunhos_database_" + UserSession.Companion.getInstance().getLoggedUser(context).getId())
                                .addCallback(roomCallback)
                                .addMigrations(MIGRATION_1_2)
                                .build();
                    }


                }
            }
        }
        return instance;
    }

    public static void resetInstance() {
        instance =null;
    }

    private static final RoomDatabase.Callback roomCallback = new RoomDatabase.Callback() {

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            super.onOpen(db);
        }
    };
}
