/*
 * Wraps the DAO for the view model and holds null for both the DAO and the list when no database
 * could be opened, as when no user is logged in. In that case reads return null and writes do
 * nothing. The list LiveData is taken once at construction, while each unviewed-count call asks
 * the DAO for a new one.
 */
package ixveria.com.br.meupoema.notifications_room_implementation

import android.app.Application
import androidx.lifecycle.LiveData

class NotificationPoolRepository (application: Application) {

    private val dao : NotificationPoolDao?

    private val items : LiveData<List<NotificationPoolItem>>?

    init {
        val db : NotificationPoolRoomDataBase? = NotificationPoolRoomDataBase.getDatabase (application)
        if (db != null) {
            dao = db.getNotificationPoolDao()
        } else {
            dao = null
        }
        if (dao != null) {
           items = dao!!.getAllItems ()
        } else {
            items = null
        }
    }

    // Observed LiveData will notify the observer when the data has changed.

    fun getAllItems () : LiveData<List<NotificationPoolItem>>? {
        return items
    }

    fun getUnviewedCount () : LiveData<Int>? {
        return if (dao != null) dao!!.getUnviewedCount() else null
    }

    /**
     * Calls the blocking DAO directly, so callers must run it off the main thread, as the view
     * model does on Dispatchers.IO.
     */
    suspend fun insertItem (item: NotificationPoolItem) {
        if (dao != null) dao!!.insertItem (item)
    }

    suspend fun deleteItem (id: Int) {
        if (dao != null) dao!!.deleteItem (id)
    }

    suspend fun deleteOldRecords () {
        if (dao != null) dao!!.deleteOldRecords ()
    }

    suspend fun setAllViewed () {
        if (dao != null) dao!!.setAllViewed ()
    }

    suspend fun setViewed (id : Int) {
        if (dao != null) dao!!.setViewed (id)
    }

}
