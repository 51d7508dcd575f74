/*
 * Presents the comments of a poem: it loads and pages the comment list, and it sends, edits and
 * deletes comments through a Retrofit CommentService, passing each outcome to a CommentListView.
 * One FeedParams object is shared by the load methods and the scroll listener. loadComments resets
 * it, a drag arms isLoadingMore, reaching the list end turns that into onCommentsEndReached, and
 * each successful page moves the offset on by one page. Each started request is kept in a lateinit
 * Call field so cancelRequests can cancel it and then drop the listener. Every request carries the
 * session user's jwtToken and id.
 */
package ixveria.com.br.meupoema.comment.presenter

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.CommentService
import ixveria.com.br.meupoema.callbacks.CommentListView
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentListResponse
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse
import ixveria.com.br.meupoema.models.comment.SendCommentResponse
import ixveria.com.br.meupoema.models.response.FeedParams
import ixveria.com.br.meupoema.models.response.ReturnObject

/**
 * The listener is a var so cancelRequests can clear it, and every callback calls it with ?. so
 * anything arriving after that does nothing.
 */
class CommentPresenter(private val context: Context, private var listener: CommentListView?,  private val sessionUserData: SessionUser) {
    private val TAG = CommentPresenter::class.java.simpleName
    private val apiService = ApiClient.createService(CommentService::class.java)

    /**
     * Shared by loadComments and loadMoreComments and holding only the latest list request, so
     * only that one can be cancelled.
     */
    private lateinit var call: Call<CommentListResponse>
    private lateinit var sendCommentCall: Call<SendCommentResponse>
    private lateinit var removeCommentCall: Call<DeleteCommentResponse>
    private lateinit var updateCommentCall: Call<ReturnObject>

    private val feedParams = FeedParams()

    /**
     * The isInitialized checks skip requests that were never started, because reading such a field
     * would throw UninitializedPropertyAccessException. Retrofit reports a cancelled call through
     * onFailure, which the two list callbacks ignore by checking isCanceled.
     */
    fun cancelRequests() {
        if(this::call.isInitialized) call.cancel()
        if(this::sendCommentCall.isInitialized) sendCommentCall.cancel()
        if(this::removeCommentCall.isInitialized) removeCommentCall.cancel()
        if(this::updateCommentCall.isInitialized) updateCommentCall.cancel()

        // The listener is cleared after cancelling, so any failure callbacks that run later for
        // delete, send or update reach a null listener and do nothing.
        listener = null
    }
    
    /**
     * pagingType 2 marks a refresh: it sets isRefreshing, and a failed refresh restores
     * tempFeedCount. Types 1 and 2 move the offset on after a successful page, and any other value
     * loads without moving it.
     */
    fun loadComments(poemId: Int, pagingType: Int) {
        // A page still pending (a load-more, or an earlier load) must not land in the reloaded list.
        if(this::call.isInitialized) call.cancel()
        feedParams.reset()
        // While isRefreshing is true, onScrolled returns at once, so a refresh and a scroll-driven
        // page can't overlap.
        if(pagingType == 2) feedParams.isRefreshing = true
        listener?.onPageLoaded(pagingType)


        val param = HashMap<String, String>()
        // start_paging is the offset held by feedParams just after reset, and limit_paging is the
        // page size.
        param["start_paging"] = feedParams.feedCount.toString()
        param["limit_paging"] = feedParams.feedCountLimit.toString()
        param["poem_id"] = poemId.toString()
        param["session_user_id"] = sessionUserData.id.toString()

        call = apiService.readComments(sessionUserData.jwtToken, param)
        call.enqueue(object : Callback<CommentListResponse> {
            override fun onResponse(call: Call<CommentListResponse>, response: Response<CommentListResponse>) {
                // Runs for every response, successful or not, before results or messages are
                // shown.
                listener?.onPagingReset()
                if (response.isSuccessful) {
                    val commentListResponse = response.body()
                    if (commentListResponse != null) {
                        when (commentListResponse.validationCode) {
                            "NO_ERROR" -> {
                                // Example: with offset 0 and limit 10, the next loadMoreComments
                                // sends start_paging 10.
                                if(pagingType == 1 || pagingType == 2) feedParams.feedCount += feedParams.feedCountLimit
                                // data!! throws if the server sends NO_ERROR with no data.
                                listener?.showComments(pagingType, commentListResponse.data!!)
                            }
                            else -> {
                                listener?.showCommentMessage(commentListResponse.message!!)
                            }
                        }
                    } else listener?.showCommentMessage(context.getString(R.string.unknow_error_when_loading_comments, "NULL_BODY"))
                } else listener?.showCommentMessage(context.getString(R.string.unknow_error_when_loading_comments, "RESPONSE_UNSUCCESSFUL"))

                // These flags are cleared on every response path. Setting isLoadingMoreFinished to
                // true lets the next drag arm paging again.
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<CommentListResponse>, t: Throwable) {
                // A cancelled load returns here, so the flags, offset and error message belong
                // only to the call that replaced it.
                if (call.isCanceled) return
                // A failed refresh puts the offset back to tempFeedCount, and any other failed
                // load leaves it unchanged.
                feedParams.feedCount = if(pagingType == 2) feedParams.tempFeedCount else feedParams.feedCount
                feedParams.isRefreshing = false
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
                listener?.onPagingReset()
                listener?.showCommentLoadError(context.getString(R.string.unknow_error_when_loading_comments, "RESPONSE_FAIL"))
            }
        })
    }


    /**
     * Scroll-driven paging works only after this call. The cast in onScrolled needs a
     * LinearLayoutManager or no layout manager at all.
     */
    fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    // Asks the listener for more comments once the list is scrolled to its end
    private val scrollListener = object :  RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                // This is the first of two steps. A drag arms isLoadingMore only when no page is
                // in flight and the offset has reached at least one page, so a first load that was
                // never counted can't start paging.
                if (feedParams.isLoadingMoreFinished && feedParams.feedCount >= feedParams.feedCountLimit) feedParams.isLoadingMore = true
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (feedParams.isRefreshing) return
            val mLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
            if (mLayoutManager != null) {
                val visibleItemCount = mLayoutManager.childCount
                val currentCount = mLayoutManager.itemCount
                // The end is reached when the visible children plus the first visible position
                // equal the item count. Example: 5 children from position 15 in a 20-item list
                // gives 20 == 20.
                val sumTotal = visibleItemCount + mLayoutManager.findFirstVisibleItemPosition()
                if (feedParams.isLoadingMore && !feedParams.noMoreResults && sumTotal == currentCount) {
                    // Both flags are cleared before notifying, so further scroll events can't fire
                    // again until a page callback sets isLoadingMoreFinished back to true.
                    feedParams.isLoadingMore = false
                    feedParams.isLoadingMoreFinished = false
                    listener?.onCommentsEndReached(recyclerView)
                }
            }
        }
    }
    /**
     * The current offset is used without a reset. Assigning call replaces the reference that
     * cancelRequests and loadComments would cancel.
     */
    fun loadMoreComments(poemId: Int) {
        val param = HashMap<String, String>()
        param["start_paging"] = feedParams.feedCount.toString()
        param["limit_paging"] = feedParams.feedCountLimit.toString()
        param["poem_id"] = poemId.toString()
        param["session_user_id"] = sessionUserData.id.toString()


        call = apiService.readComments(sessionUserData.jwtToken, param)
        call.enqueue(object : Callback<CommentListResponse> {
            override fun onResponse(call: Call<CommentListResponse>, response: Response<CommentListResponse>) {
                if (response.isSuccessful) {
                    val commentListResponse = response.body()
                    if (commentListResponse != null) {
                        when (commentListResponse.validationCode) {
                            "NO_ERROR" -> {
                                // An empty page sets noMoreResults, which stops onScrolled from
                                // asking again. The offset still moves on.
                                if(commentListResponse.data!!.isEmpty()) feedParams.noMoreResults = true
                                feedParams.feedCount += feedParams.feedCountLimit
                                listener?.appendComments(commentListResponse.data!!)
                            }
                            else -> {
                                listener?.showCommentWarning(commentListResponse.message!!)
                            }
                        }
                    } else  listener?.showCommentWarning(context.getString(R.string.unknow_error_when_loading_more, "NULL_BODY"))
                } else listener?.showCommentWarning(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_UNSUCCESSFUL"))

                // Clearing isLoadingMore and setting isLoadingMoreFinished on every response lets
                // the next drag arm another page.
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }

            override fun onFailure(call: Call<CommentListResponse>, t: Throwable) {
                // A cancelled page changes no flags here.
                if (call.isCanceled) return
                listener?.showCommentsError(context.getString(R.string.unknow_error_when_loading_more, "RESPONSE_FAIL"))
                feedParams.isLoadingMore = false
                feedParams.isLoadingMoreFinished = true
            }
        })
    }


    fun deleteComment(comment: Comment) {
        // Shown before the request and hidden first thing in both callbacks.
        listener?.showCommentDeleting()

        val filters = HashMap<String, String>()
        filters["session_user_id"] = sessionUserData.id.toString()
        filters["poem_id"] = comment.poemId.toString()
        filters["comment_id"] = comment.id.toString()


        removeCommentCall = apiService.removeComment(sessionUserData.jwtToken, filters)
        removeCommentCall.enqueue(object : Callback<DeleteCommentResponse> {
            override fun onResponse(call: Call<DeleteCommentResponse>, response: Response<DeleteCommentResponse>) {
                listener?.hideCommentDeleting()
                if (response.isSuccessful) {
                    // body()!! throws on a successful HTTP response that has no body.
                    val deleteReturn = response.body()!!
                    when (deleteReturn.validationCode) {
                        "NO_ERROR" -> {
                            listener?.onCommentDeleted(comment, deleteReturn)
                        }
                        else -> {
                            // A comment that no longer exists is treated as deleted
                            when {
                                deleteReturn.data == "comment_dont_exist" -> listener?.onCommentDeleted(comment, deleteReturn)
                                else -> listener?.showCommentDeleteError(deleteReturn.message!!)
                            }
                        }
                    }
                } else listener?.showCommentDeleteError(context.getString(R.string.unknow_error_when_remove_comment, "RESPONSE_UNSUCCESSFUL"))
            }

            override fun onFailure(call: Call<DeleteCommentResponse>, t: Throwable) {
                listener?.hideCommentDeleting()
                listener?.onCommentDeleteFailed()
            }
        })
    }

    fun sendComment(poem: Poem, commentText: String) {
        // Shown before sending and hidden first thing in both callbacks.
        listener?.showCommentSending()

        val filters = HashMap<String, String>()
        filters["text"] = commentText
        filters["poem_id"] = poem.id.toString()
        filters["session_user_id"] = sessionUserData.id.toString()
        filters["comment_owner_notifi_token"] = poem.ownerData?.notificationToken.toString()


        sendCommentCall = apiService.addComment(sessionUserData.jwtToken, filters)
        sendCommentCall.enqueue(object : Callback<SendCommentResponse> {
            override fun onResponse(call: Call<SendCommentResponse>, response: Response<SendCommentResponse>) {
                listener?.hideCommentSending()
                if (response.isSuccessful) {
                    val commentReturn = response.body()!!
                    when (commentReturn.validationCode) {
                        "NO_ERROR" -> {
                            val type = CommentTypeToken().type
                            // The data string is parsed as JSON into a Comment, using the
                            // TypeToken subclass to give Gson the target type.
                            val comment = Gson().fromJson<Comment>(commentReturn.data!!, type)
                            Log.w(TAG, comment.toString())
                            listener?.addComment(comment)
                            // A new EventTracker is made for each event sent.
                            EventTracker(context).trackEvent(sessionUserData, "comment_sent_success")
                        }
                        else -> {
                            listener?.showCommentSendError(commentReturn.message!!)
                            EventTracker(context).trackEvent(sessionUserData, "comment_sent_error", commentReturn.message)
                        }
                    }
                } else {
                    listener?.showCommentSendError(context.getString(R.string.unknow_error_when_send_comment, "RESPONSE_UNSUCCESSFUL"))
                    // response.message() is the HTTP status message, not the server's validation
                    // message.
                    EventTracker(context).trackEvent(sessionUserData, "comment_sent_error", response.message())
                }
            }

            override fun onFailure(call: Call<SendCommentResponse>, t: Throwable) {
                listener?.hideCommentSending()
                // A network failure offers a retry instead of showing an error text.
                listener?.showCommentsRetry()
                EventTracker(context).trackEvent(sessionUserData, "comment_sent_error", t.message)
            }
        })
    }


    fun updateComment(comment: Comment, updatedCommentText: String) {
        listener?.showCommentUpdating()

        val filters = HashMap<String, String>()
        filters["session_user_id"] = sessionUserData.id.toString()
        filters["poem_id"] = comment.poemId.toString()
        filters["comment_id"] = comment.id.toString()
        filters["updated_comment"] = updatedCommentText


        updateCommentCall = apiService.updateComment(sessionUserData.jwtToken, filters)
        updateCommentCall.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                listener?.hideCommentUpdating()
                if (response.isSuccessful) {
                    val returnObject = response.body()!!
                    when (returnObject.validationCode) {
                        "NO_ERROR" -> {
                            // The comment is changed in place only after the server confirms, so
                            // the listener gets the same object with the new text.
                            comment.text = updatedCommentText
                            listener?.updateComment(comment)
                        }
                        else -> listener?.showCommentUpdateError(returnObject.message!!)
                    }
                } else listener?.showCommentUpdateError(context.getString(R.string.unknow_error_when_send_comment, "RESPONSE_UNSUCCESSFUL"))
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                listener?.hideCommentUpdating()
                // Failures go to showCommentEditError, while server rejections go to
                // showCommentUpdateError.
                listener?.showCommentEditError(context.getString(R.string.unknow_error_when_send_comment, "RESPONSE_FAIL"))
            }
        })
    }


    /**
     * Empty text is checked first so it gets its own message. Text of 1 to 10 characters asks for
     * a longer comment, and 11 or more passes to onCommentTextValid.
     */
    fun validateComment(commentText: String) {
        when {
            commentText.isEmpty() -> listener?.showCommentTextError(context.getString(R.string.write_a_comment_first_alert))
            commentText.length <= 10 -> listener?.showCommentTextError(context.getString(R.string.write_a_larger_comment_alert))
            else -> listener?.onCommentTextValid(commentText)
        }
    }
}
