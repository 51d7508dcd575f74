/*
 * Drives the replies screen for one comment: it loads and pages replies, sends, edits and deletes
 * a reply, and checks reply text before it is sent, reporting each outcome to a CommentReplyView.
 * Every request goes through a Retrofit service with the session user's JWT and a string map of
 * form fields, and each result comes back asynchronously through an enqueued Callback. The paging
 * state lives in the shared FeedParams object: loadComments resets it, the scroll listener reads
 * it and sets its flags, and loadMoreComments advances it. Each in-flight call is kept in a field
 * so that detachView can cancel it, and every callback reaches the view through a null-safe call,
 * so callbacks that arrive after detaching do not touch the view.
 */
package ixveria.com.br.meupoema.comment.presenter

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.CommentReplyService
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.CommentReplyListResponse
import ixveria.com.br.meupoema.models.comment.DeleteCommentReplyResponse
import ixveria.com.br.meupoema.models.comment.SendCommentReplyResponse
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.callbacks.CommentReplyView

class CommentReplyPresenter(
    private val context: Context,
    private var view: CommentReplyView?,
    private val sessionUserData: SessionUser
) {
    /**
     * The service is created once for each presenter and is shared by all requests.
     */
    private val api = ApiClient.createService(CommentReplyService::class.java)
    /**
     * loadComments and loadMoreComments both store their request here, so starting a new load
     * replaces the reference and detachView can cancel only the newest one.
     */
    private var call: Call<CommentReplyListResponse>? = null
    private var sendCommentCall: Call<SendCommentReplyResponse>? = null
    private var removeCommentCall: Call<DeleteCommentReplyResponse>? = null
    private var updateCommentReplyCall: Call<ReturnObject>? = null
    /**
     * Holds the paging state: feedCount is the start offset sent as start_paging, feedCountLimit
     * is the page size, and the flags coordinate the scroll listener with the load callbacks.
     */
    private val feedParams = FeedParams()

    /**
     * Call this when the view goes away; Retrofit reports a cancelled call through onFailure,
     * where the null view turns the view calls into no-ops, although FeedParams is still updated.
     */
    fun detachView() {
        if (call != null) call!!.cancel()
        if (sendCommentCall != null) sendCommentCall!!.cancel()
        if (removeCommentCall != null) removeCommentCall!!.cancel()
        if (updateCommentReplyCall != null) updateCommentReplyCall!!.cancel()

        view = null
    }

    /**
     * loadType 2 marks a refresh; types 1 and 2 advance the offset on success. For example, with
     * feedCount 0 and limit 10 after reset, the request asks for offset 0, and success moves
     * feedCount to 10, so the next page starts there.
     */
    fun loadComments(commentId: Int, loadType: Int) {
        feedParams.reset()
        // load type 2 is a refresh
        if (loadType == 2) {
            feedParams.isRefreshing = true
        }

        // The view is told about the load before the request is sent, not when the data arrives.
        view?.onPageLoaded(loadType)

        //Set Parameters to send to API
        val replyData = HashMap<String, String>()
        replyData["start_paging"] = feedParams.feedCount.toString()
        replyData["limit_paging"] = feedParams.feedCountLimit.toString()
        replyData["comment_id"] = commentId.toString()
        replyData["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = api.readCommentReplies(jwtToken, replyData)

        //asynchronously receive the result.
        call!!.enqueue(object : Callback<CommentReplyListResponse> {
            override fun onResponse(
                call: Call<CommentReplyListResponse>,
                response: Response<CommentReplyListResponse>
            ) {
                // Paging is reset in the view for every response, whether it succeeded or not.
                view?.onPagingReset()

                if (response.isSuccessful) {

                    val body = response.body()

                    if (body != null) {
                        when (body.validationCode) {
                            //The request was fulfilled, no "errors" at the data
                            "NO_ERROR" -> {

                                // Any other loadType shows the replies without advancing
                                // feedCount, so a later loadMoreComments asks for the same offset
                                // again.
                                if (loadType == 1 || loadType == 2) {
                                    feedParams.feedCount += feedParams.feedCountLimit
                                }

                                // The !! throws if the server reports NO_ERROR without data.
                                view?.showReplies(loadType, body.data!!)
                            }

                            //Any other code: show the server's message
                            else -> view?.showRepliesLoadError(body.message!!)
                        }
                    } else {
                        view?.showRepliesLoadError(
                            context.getString(
                                R.string.unknow_error_when_loading_comments, "NULL_BODY"
                            )
                        )
                    }
                } else {
                    view?.showRepliesLoadError(
                        context.getString(
                            R.string.unknow_error_when_loading_comments, "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }

                // These flags are cleared for every response, so the scroll listener can arm the
                // next page even after an error.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(
                call: Call<CommentReplyListResponse>,
                t: Throwable
            ) {
                // A failed refresh puts back tempFeedCount, which is not written in this class;
                // for other load types the offset stays as it is.
                feedParams.feedCount =
                    if (loadType == 2)
                        feedParams.tempFeedCount
                    else
                        feedParams.feedCount

                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true

                view?.onPagingReset()
                view?.showReplyWarning(
                    context.getString(
                        R.string.unknow_error_when_loading_comments, "RESPONSE_FAIL"
                    )
                )
            }
        })
    }

    /**
     * Each call adds the same listener again, so attaching twice makes it fire twice.
     */
    fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Paging works in two steps: a drag arms isLoadingMore, and a later scroll that reaches the
     * end fires the request.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Arming needs the previous load to have finished and at least one full page to
                // have been counted. With a limit of 10, feedCount 10 arms the listener and
                // feedCount 0 does not.
                if (feedParams.isLoadingMoreFinished && feedParams.feedCount >= feedParams.feedCountLimit) {
                    feedParams.isLoadingMore = true
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            //Skip while a refresh is running
            if (feedParams.isRefreshing) return

            // A null layout manager skips the check; the cast supports only a LinearLayoutManager.
            val manager = recyclerView.layoutManager as LinearLayoutManager?

            manager?.let {
                //Values to help check weather the end of the List was reached
                val firstVisibleItem = manager.findFirstVisibleItemPosition()
                val itemCount = manager.itemCount
                val visibleThreshold = manager.childCount

                // The end test needs exact equality. With first visible item 15, 5 children and 20
                // items, 15 + 5 == 20, so the end is reached.
                if (feedParams.isLoadingMore && !feedParams.noMoreResults && firstVisibleItem + visibleThreshold == itemCount) {
                    //Make sure we know the process is going on
                    feedParams.isLoadingMore = false
                    // Clearing both flags stops this branch from firing again while the page is
                    // loading; the callbacks of loadMoreComments set isLoadingMoreFinished back to
                    // true.
                    feedParams.isLoadingMoreFinished = false

                    view?.onRepliesEndReached(recyclerView)
                }
            }
        }
    }

    /**
     * This method does not reset FeedParams and requests from the current feedCount, which the
     * previous successful load has already advanced.
     */
    fun loadMoreComments(commentId: Int) {
        //Set Parameters to send to API
        val replyData = HashMap<String, String>()
        replyData["start_paging"] = feedParams.feedCount.toString()
        replyData["limit_paging"] = feedParams.feedCountLimit.toString()
        replyData["comment_id"] = commentId.toString()
        replyData["session_user_id"] = sessionUserData.id.toString()

        val jwtToken = sessionUserData.jwtToken
        call = api.readCommentReplies(jwtToken, replyData)

        call!!.enqueue(object : Callback<CommentReplyListResponse> {
            override fun onResponse(
                call: Call<CommentReplyListResponse>,
                response: Response<CommentReplyListResponse>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()

                    if (body != null) {
                        when (body.validationCode) {
                            "NO_ERROR" -> {

                                val data = body.data!!

                                // An empty page sets noMoreResults, which stops the scroll
                                // listener for good until loadComments resets the state. The
                                // offset is still advanced here.
                                if (data.isEmpty()) feedParams.noMoreResults = true
                                feedParams.feedCount += feedParams.feedCountLimit

                                view?.appendReplies(data)
                            }

                            else -> view?.showReplyLoadError(body.message!!)
                        }
                    } else {
                        view?.showReplyLoadError(
                            context.getString(
                                R.string.unknow_error_when_loading_more, "NULL_BODY"
                            )
                        )
                    }
                } else {
                    view?.showReplyLoadError(
                        context.getString(
                            R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }

                // Every response, including an error, marks the load as finished so the next drag
                // can arm paging again.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            // A failure does not advance feedCount, so the next attempt asks for the same page.
            override fun onFailure(call: Call<CommentReplyListResponse>, t: Throwable) {
                view?.showReplyLoadFailure(
                    context.getString(
                        R.string.unknow_error_when_loading_more, "RESPONSE_FAIL"
                    )
                )

                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }

    fun deleteReply(commentReply: CommentReply) {
        // The view covers the list with its delete mask until hideReplyDeleting; no reply is removed
        // before the server answers.
        view?.showReplyDeleting()

        // The reply is identified by both its comment_id and its reply_id.
        val replyData = HashMap<String, String>()
        replyData["session_user_id"] = sessionUserData.id.toString()
        replyData["comment_id"] = commentReply.commentId.toString()
        replyData["reply_id"] = commentReply.id.toString()

        val jwtToken = sessionUserData.jwtToken
        removeCommentCall = api.removeCommentReply(jwtToken, replyData)

        removeCommentCall!!.enqueue(object : Callback<DeleteCommentReplyResponse> {
            override fun onResponse(
                call: Call<DeleteCommentReplyResponse>,
                response: Response<DeleteCommentReplyResponse>
            ) {
                view?.hideReplyDeleting()
                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body.
                    val body = response.body()!!
                    when (body.validationCode) {
                        "NO_ERROR" ->
                            view?.onReplyDeleted(commentReply, body)

                        else -> {
                            // The server reporting that the reply no longer exists counts as a
                            // deletion, so the view still removes its copy.
                            if (body.data == "reply_dont_exist")
                                view?.onReplyDeleted(commentReply, body)
                            else
                                view?.showReplyDeleteError(body.message!!)
                        }
                    }
                } else {
                    view?.showReplyDeleteError(
                        context.getString(
                            R.string.unknow_error_when_remove_comment, "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
            }

            override fun onFailure(call: Call<DeleteCommentReplyResponse>, t: Throwable) {
                view?.hideReplyDeleting()
                // A network failure gives no message; the view only hears that the delete failed.
                view?.onReplyDeleteFailed()
            }
        })
    }

    fun sendReply(comment: Comment, commentReplyText: String) {
        view?.showReplySending()

        val replyData = HashMap<String, String>()
        replyData["text"] = commentReplyText
        replyData["comment_id"] = comment.id.toString()
        replyData["session_user_id"] = sessionUserData.id.toString()

        // The whole comment is sent as its toString() text next to its id.
        replyData["commentObject"] = comment.toString()

        val jwtToken = sessionUserData.jwtToken

        sendCommentCall = api.addCommentReply(jwtToken, replyData)

        sendCommentCall!!.enqueue(object : Callback<SendCommentReplyResponse> {
            override fun onResponse(
                call: Call<SendCommentReplyResponse>,
                response: Response<SendCommentReplyResponse>
            ) {
                view?.hideReplySending()
                if (response.isSuccessful) {
                    // As in deleteReply, a null body throws here.
                    val body = response.body()!!
                    when (body.validationCode) {
                        "NO_ERROR" -> {
                            // body.data holds a JSON string, which Gson turns into a CommentReply
                            // using the type from CommentReplyTypeToken.
                            val type = CommentReplyTypeToken().type
                            val reply = Gson().fromJson<CommentReply>(body.data!!, type)
                            view?.addReply(reply)

                            // A new EventTracker is made for each event, and every outcome of a
                            // send is tracked: success, server error, HTTP error and failure.
                            EventTracker(context).track(sessionUserData, "comment_r_sent_success")
                        }

                        else -> {
                            view?.showReplySendError(body.message!!)
                            EventTracker(context).track(
                                sessionUserData,
                                "comment_r_sent_error",
                                body.message
                            )
                        }
                    }
                } else {
                    view?.showReplySendError(
                        context.getString(
                            R.string.unknow_error_when_send_comment, "RESPONSE_UNSUCCESSFUL"
                        )
                    )

                    // An HTTP error is tracked with the HTTP status message, not the body's
                    // message.
                    EventTracker(context).track(
                        sessionUserData,
                        "comment_r_sent_error",
                        response.message()
                    )
                }
            }

            override fun onFailure(call: Call<SendCommentReplyResponse>, t: Throwable) {
                view?.hideReplySending()
                // A transport failure offers a retry instead of showing an error message.
                view?.showReplyRetry()

                EventTracker(context).track(sessionUserData, "comment_r_sent_error", t.message)
            }
        })
    }

    /**
     * The field names differ from deleteReply: the reply id goes as comment_reply_id and the new
     * text as updated_reply_comment.
     */
    fun updateReply(commentReply: CommentReply, updatedCommentReplyText: String) {
        view?.showReplyUpdating()

        val replyData = HashMap<String, String>()
        replyData["session_user_id"] = sessionUserData.id.toString()
        replyData["comment_id"] = commentReply.commentId.toString()
        replyData["comment_reply_id"] = commentReply.id.toString()
        replyData["updated_reply_comment"] = updatedCommentReplyText

        val jwtToken = sessionUserData.jwtToken

        updateCommentReplyCall = api.updateCommentReply(jwtToken, replyData)

        updateCommentReplyCall!!.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideReplyUpdating()
                if (response.isSuccessful) {
                    val body = response.body()!!

                    when (body.validationCode) {
                        "NO_ERROR" -> {
                            // The caller's CommentReply object is changed in place, and only after
                            // the server confirms with NO_ERROR.
                            commentReply.text = updatedCommentReplyText

                            view?.updateReply(commentReply)
                        }

                        else -> view?.showReplyUpdateError(body.message!!)
                    }
                } else {
                    // The error message reuses the send-comment string resource.
                    view?.showReplyUpdateError(
                        context.getString(
                            R.string.unknow_error_when_send_comment, "RESPONSE_UNSUCCESSFUL"
                        )
                    )
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideReplyUpdating()
                // A failure goes to showReplyEditError, while server and HTTP errors go to
                // showReplyUpdateError.
                view?.showReplyEditError(
                    context.getString(
                        R.string.unknow_error_when_send_comment, "RESPONSE_FAIL"
                    )
                )
            }
        })
    }

    /**
     * Runs locally with no request and reports exactly one result. Empty text and any text of 10
     * characters or fewer are rejected; "short text" (10 characters) fails and an 11-character
     * text passes.
     */
    fun validateReplyText(commentText: String) {
        if (commentText.isEmpty()) {
            view?.showReplyTextError(context.getString(R.string.write_a_reply_first_alert))
        } else if (commentText.length <= 10) {
            view?.showReplyTextError(context.getString(R.string.write_a_larger_reply_alert))
        } else {
            view?.onReplyTextValid(commentText)
        }
    }
}
