/*
 * Exposes the notification list and unviewed count to the UI and launches each write as a
 * coroutine in viewModelScope on Dispatchers.IO. This keeps Room's blocking calls off the main
 * thread and cancels them when the view model is cleared. Both LiveData values may be null when no
 * database is available.
 */
package ixveria.com.br.meupoema.notifications_room_implementation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationPoolViewModel (application: Application) : AndroidViewModel (application) {

    val items : LiveData<List<NotificationPoolItem>>?

    private val repository = NotificationPoolRepository (application)

    init {
        items = repository.getAllItems ()
    }

    fun getUnviewedCount () : LiveData<Int>? {
        return repository.getUnviewedCount()
    }

    /**
     * Returns the launched Job, so the insert may not be finished when this returns.
     */
    fun insertNotificationPoolItem (notificationPoolItem: NotificationPoolItem) = viewModelScope.launch(Dispatchers.IO) {
        repository.insertItem (notificationPoolItem)
    }

    fun deleteNotificationPoolItem (id: Int) = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteItem (id)
    }

    fun deleteOldRecords () = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteOldRecords()
    }

    fun setAllViewed () = viewModelScope.launch(Dispatchers.IO) {
        repository.setAllViewed ()
    }

    fun setViewed (id: Int) = viewModelScope.launch(Dispatchers.IO) {
        repository.setViewed (id)
    }
}
