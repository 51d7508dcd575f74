/*
 * Opens the notifications Room database as one file per logged-in user and caches it in a
 * process-wide instance. getDatabase uses double-checked locking on the class so that concurrent
 * first calls build a single database, and it returns null until someone is logged in.
 * Repositories keep whatever DAO they got at construction, so resetInstance only affects objects
 * created after it.
 */
package ixveria.com.br.meupoema.notifications_room_implementation

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import ixveria.com.br.meupoema.login.UserSession

@Database (entities = [NotificationPoolItem::class], version = 1, exportSchema = false)
abstract class NotificationPoolRoomDataBase : RoomDatabase () {

    abstract fun getNotificationPoolDao () : NotificationPoolDao

    companion object {

        /**
         * Cached per process; resetInstance clears it so the next call opens the file of whichever
         * user is logged in then.
         */
        @Volatile
        private var instance: NotificationPoolRoomDataBase? = null

        /**
         * Only calls super, so opening adds no extra work.
         */
        private val callback : RoomDatabase.Callback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
            }
        }

        // One database per logged user; stays null while nobody is logged in
        fun getDatabase (context : Context) : NotificationPoolRoomDataBase? {

            if (instance == null) {
                synchronized (NotificationPoolRoomDataBase::class.java) {
                    if (instance == null) {
                        // When nobody is logged in, instance stays null and the next call tries
                        // again.
                        if(UserSession.getInstance().isLoggedIn(context)) {
                            // For user id 42 the file name is notification_pool_database_42. A
                            // version bump drops and recreates the tables instead of migrating
                            // them.
                            instance = Room.databaseBuilder(
                                context.applicationContext,
                                NotificationPoolRoomDataBase::class.java,
                                "notification_pool_database_" + UserSession.getInstance()
                                    .getLoggedUser(context)!!.getId()
                            ).fallbackToDestructiveMigration()
                                .addCallback(callback).build()

                        }
                    }
                }
            }

            return instance
        }

        fun resetInstance() {
            instance = null
        }
    }
}
