/*
 * Room queries for the notifications table: a newest-first list and an unviewed count as LiveData,
 * plus writes that insert, delete, prune and mark rows viewed.
 */
package ixveria.com.br.meupoema.notifications_room_implementation

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NotificationPoolDao {

    @Query ("SELECT * FROM notifications_pool_table ORDER BY id DESC")
    fun getAllItems () : LiveData<List<NotificationPoolItem>>

    @Query ("SELECT COUNT(*) FROM notifications_pool_table where viewed = 0")
    fun getUnviewedCount () : LiveData<Int>

    /**
     * IGNORE skips a row whose id already exists, while an id of 0 gets a generated key.
     */
    @Insert (onConflict = OnConflictStrategy.IGNORE)
    fun insertItem (item: NotificationPoolItem)

    @Query ("DELETE FROM notifications_pool_table WHERE id = :id")
    fun deleteItem (id: Int)

    /**
     * Keeps the 50 highest ids. With ids 1..60, the lowest of the newest 50 is 11, so ids 1..10
     * are deleted. With 50 or fewer rows nothing is deleted.
     */
    @Query ("DELETE FROM notifications_pool_table WHERE id < (SELECT MIN(id) FROM (SELECT id FROM notifications_pool_table ORDER BY id DESC LIMIT 50))")
    fun deleteOldRecords ()

    @Query ("UPDATE notifications_pool_table SET viewed = 1")
    fun setAllViewed ()

    @Query ("UPDATE notifications_pool_table SET viewed = 1 where id = :id")
    fun setViewed (id: Int)

}
