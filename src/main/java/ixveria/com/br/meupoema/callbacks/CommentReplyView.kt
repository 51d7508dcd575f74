/*
 * Declares the callbacks a replies screen receives for sending, editing, updating, deleting and
 * loading comment replies page by page. It extends PagingView, so implementers also receive the
 * page reset and page loaded notices, and show and hide pairs mark when each action's progress
 * state starts and ends.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.DeleteCommentReplyResponse

/**
 * Replies screen contract, mirroring the comments screen: showReplies replaces the list,
 * appendReplies adds the next page, and each failed action has its own error callback.
 */
interface CommentReplyView : PagingView {
    fun onRepliesEndReached(recyclerView: RecyclerView)
    fun showReplyDeleting()
    fun hideReplyUpdating()
    fun hideReplyDeleting()
    fun hideReplySending()
    /**
     * Carries no message, unlike the delete error callback below.
     */
    fun onReplyDeleteFailed()
    fun showReplyRetry()
    fun appendReplies(replies: List<CommentReply>)
    fun showReplies(page: Int, replies: List<CommentReply>)
    fun updateReply(reply: CommentReply)
    fun addReply(reply: CommentReply)
    /**
     * Receives the deleted reply together with the server's delete response.
     */
    fun onReplyDeleted(reply: CommentReply, response: DeleteCommentReplyResponse)
    fun onReplyTextValid(message: String)
    fun showReplySending()
    fun showReplyTextError(message: String)
    fun showReplySendError(message: String)
    fun showReplyWarning(message: String)
    fun showReplyUpdating()
    fun showReplyUpdateError(message: String)
    fun showRepliesLoadError(message: String)
    fun showReplyDeleteError(message: String)
    fun showReplyLoadFailure(message: String)
    fun showReplyLoadError(message: String)
    fun showReplyEditError(message: String)
}
