/*
 * Sends poem removal, like and unlike requests for the session user and reports each outcome to a
 * PoemErrorView. toggleLike updates the poem and its row at once (liked flag, count, icon and
 * summary text), then hands off to unlikePoem or likePoem, whose callbacks tell the view what the
 * server answered. All three requests share one call field, so detach cancels only the most
 * recently started one before clearing the view. toggleLike sets poem.isLikeOrUnlikeInProgress and
 * disables likeBtn to block repeat taps, and nothing in this class resets them.
 */
package ixveria.com.br.meupoema.feed.interaction

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject

class PoemLikeController(private val context: Context,
                         private var view: PoemErrorView?,
                         private val sessionUserData: SessionUser) {

    private val apiService: PoemService = ApiClient.createService(PoemService::class.java)
    /**
     * Shared by removePoem, likePoem and unlikePoem; each new request overwrites the one stored
     * before it.
     */
    private var call: Call<ReturnObject>? = null

    fun detach() {
        call?.let {
            it.cancel()
        }
        view = null
    }

    /**
     * onPoemRemoving fires before the request starts. onPoemRemoveEnded fires on every outcome:
     * after the specific callback in onResponse, but before onPoemThrowable in onFailure.
     */
    fun removePoem(poem: Poem) {
        view?.onPoemRemoving()
        call = apiService.removePoem(sessionUserData.jwtToken, sessionUserData.id, poem.id, poem.audioUrl)
        call?.let {
            it.enqueue(object : Callback<ReturnObject> {
                override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                    if (response.isSuccessful) {
                        // Relies on every 2xx reply having a body; a null body throws a
                        // NullPointerException here.
                        val returnObject = response.body()!!
                        if (returnObject.validationCode != "NO_ERROR") {
                            // When data is "poem_dont_exist" the poem is already gone, so the view
                            // gets an informational message together with the poem instead of a
                            // removal error.
                            if (returnObject.data == "poem_dont_exist") {
                                view?.onPoemMessage(returnObject.message, poem)
                            } else {
                                view?.onPoemRemoveError(returnObject.message)
                            }
                        } else {
                            view?.onPoemRemoved(returnObject.message, poem)
                        }
                    } else {
                        view?.onPoemRemoveError(context.getString(R.string.error_when_removing_poem_message))
                    }
                    view?.onPoemRemoveEnded()
                }

                override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                    view?.onPoemRemoveEnded()
                    view?.onPoemThrowable(t)
                }

            })
        }
    }

    fun toggleLike(poem: Poem, pos: Int, likeBtn: ImageView, likeCommentResumeTv: TextView, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        // Guard against re-entry while a like or unlike for this poem is pending; it returns
        // without touching the UI.
        if (poem.isLikeOrUnlikeInProgress) return
        likeBtn.isClickable = false
        poem.isLikeOrUnlikeInProgress = true
        // Optimistic flip, for example: a liked poem with likeCount 5 becomes unliked with 4 and a
        // heart-off icon before unlikePoem runs, while an unliked one goes from 5 to 6.
        if (poem.sessionIsLiked) {
            poem.sessionIsLiked = false
            poem.likeCount--
            likeBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_card_like_heart_off))
            unlikePoem(poem, pos)
        } else {
            poem.sessionIsLiked = true
            poem.likeCount++
            likeBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_card_like_heart_on))
            likePoem(poem, pos)
        }
        // The summary text is rebuilt from the already adjusted count, so it shows the new total
        // before the server answers.
        likeCommentResumeTv.text = context.getString(R.string.like_comments_resume_text, poem.likeCount.toString(), poem.commentCount.toString())
        // Passes the poem as the change payload, which lets the adapter rebind only part of the
        // row at pos.
        adapter?.notifyItemChanged(pos, poem)
    }

    /**
     * It is public; calling it directly skips toggleLike's guard and the optimistic update.
     */
    fun likePoem(poem: Poem, pos: Int) {
        call = apiService.likePoem(sessionUserData.jwtToken, sessionUserData.id, poem.id)
        call?.let {
            it.enqueue(object : Callback<ReturnObject> {
                override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                    if (response.isSuccessful) {
                        val returnObject = response.body()!!
                        if (returnObject.validationCode != "NO_ERROR") {
                            // "poem_already_liked" is reported through onPoemLiked as if it
                            // succeeded. The analytics event is still logged as an error, because
                            // validationCode was not "NO_ERROR".
                            if (returnObject.data == "poem_already_liked") {
                                view?.onPoemLiked(returnObject.message, poem, pos)
                            } else {
                                view?.onPoemUpdateError(returnObject.message, poem, pos)
                            }
                            EventTracker(context).trackEvent(sessionUserData, "liked_a_poem_error", returnObject.message, poem.id)
                        } else {
                            view?.onPoemLiked(returnObject.message, poem, pos)
                            EventTracker(context).trackEvent(sessionUserData, "liked_a_poem", poemId = poem.id)
                        }
                    } else {
                        view?.onPoemUpdateError(context.getString(R.string.unknow_error_when_like_poem, "RESPONSE_UNSUCCESSFUL"), poem, pos)
                        EventTracker(context).trackEvent(sessionUserData, "liked_a_poem_error", response.message(), poem.id)
                    }
                }

                override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                    // The poem and pos are passed along so the view knows which row the failure
                    // belongs to.
                    view?.onPoemFailure(t, poem, pos)
                    EventTracker(context).trackEvent(sessionUserData, "liked_a_poem_error", t.message, poem.id)
                }

            })
        }
    }

    /**
     * Mirrors likePoem with different callbacks: success goes to onPoemRequestSuccess, and no
     * validation code is special-cased the way "poem_already_liked" is.
     */
    fun unlikePoem(poem: Poem, pos: Int) {
        call = apiService.unlikePoem(sessionUserData.jwtToken, sessionUserData.id, poem.id)
        call?.let {
            it.enqueue(object : Callback<ReturnObject> {
                override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                    if (response.isSuccessful) {
                        val returnObject = response.body()!!
                        if (returnObject.validationCode != "NO_ERROR") {
                            // A server-side unlike error is routed to onPoemUnlikeError with the
                            // message, while only an actual network failure goes to
                            // onPoemRequestError.
                            view?.onPoemUnlikeError(returnObject.message, poem, pos)
                            EventTracker(context).trackEvent(sessionUserData, "un_liked_a_poem_error", returnObject.message, poem.id)
                        } else {
                            view?.onPoemRequestSuccess(poem, pos)
                            EventTracker(context).trackEvent(sessionUserData, "un_liked_a_poem", poemId = poem.id)
                        }
                    } else {
                        // A non-2xx status goes to the same onPoemUnlikeError as a server
                        // rejection, with "RESPONSE_UNSUCCESSFUL" in the message.
                        view?.onPoemUnlikeError(context.getString(R.string.unknow_error_when_unlike_poem, "RESPONSE_UNSUCCESSFUL"), poem, pos)
                        EventTracker(context).trackEvent(sessionUserData, "un_liked_a_poem_error", response.message(), poem.id)
                    }
                }

                override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                    view?.onPoemRequestError(t, poem, pos)
                    EventTracker(context).trackEvent(sessionUserData, "un_liked_a_poem_error", t.message, poem.id)
                }

            })
        }
    }
}
