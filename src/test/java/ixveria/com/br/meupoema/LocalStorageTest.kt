/*
 * Robolectric tests for the Room draft and notification-pool stores, run through the app's own
 * ViewModels. Each test stores a made-up SessionUser directly in UserSession. It writes through a
 * ViewModel, then reads the LiveData back by observing it while Backend.settle runs the main
 * looper. The database singletons are reset between phases so that a fresh instance gets opened.
 */
package ixveria.com.br.meupoema

import android.app.Application
import androidx.lifecycle.LiveData
import ixveria.com.br.meupoema.draft_room_implementation.DraftRoomDataBase
import ixveria.com.br.meupoema.draft_room_implementation.DraftViewModel
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Draft
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolItem
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolRoomDataBase
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The two local databases: drafts survive a reopen, and each user's notification pool is their own. */
@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun logInAs(id: Int) {
        // The password is null; the tests only need an id and a token in the stored session.
        val user = SessionUser("user$id", "User $id", "1990-01-01", "user$id@example.com", null)
        user.id = id
        user.jwtToken = "token$id"
        UserSession.getInstance().saveLoggedUser(user, app)
    }

    /**
     * The empty observer makes the LiveData active so that Room runs its query. The value returned
     * is whatever is present when done holds, or when settle's 15 s run out, so it can be null.
     */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean): T? {
        observeForever { }
        Backend.settle { done(value) }
        return value
    }

    @Test
    fun draftsAreReadBackAfterTheDatabaseIsReopened() {
        logInAs(1)
        DraftViewModel(app).insertDraft(Draft("Mar", "As ondas voltam sempre", "Natureza", "AC"))
        DraftViewModel(app).allDrafts.await { !it.isNullOrEmpty() }
        DraftRoomDataBase.getDatabase(app).close()
        // Closing and resetting the singleton makes the next ViewModel open a new instance from
        // the file, so the draft must have been persisted to be read back.
        DraftRoomDataBase.resetInstance()

        val drafts = DraftViewModel(app).allDrafts.await { !it.isNullOrEmpty() }!!
        assertEquals(listOf("Mar"), drafts.map { it.title })
        assertEquals("As ondas voltam sempre", drafts[0].text)
    }

    @Test
    fun notificationPoolBelongsToTheUserLoggedIn() {
        logInAs(2)
        NotificationPoolViewModel(app).insertNotificationPoolItem(
            NotificationPoolItem("2026-12-01", "Nova curtida", "ana curtiu seu poema", "like", null, null, 0, null, "", 0, 0))
        val items = NotificationPoolViewModel(app).items!!.await { !it.isNullOrEmpty() }!!
        assertEquals("Nova curtida", items.single().title)

        UserSession.getInstance().logout(app)
        // Resetting after logout makes the next ViewModel open the pool for user 3 instead of
        // reusing user 2's instance.
        NotificationPoolRoomDataBase.resetInstance()
        logInAs(3)
        // The wait ends on any non-null value, so an empty list is accepted as the answer.
        val other = NotificationPoolViewModel(app).items!!.await { it != null }
        assertEquals(emptyList<NotificationPoolItem>(), other)
    }
}
