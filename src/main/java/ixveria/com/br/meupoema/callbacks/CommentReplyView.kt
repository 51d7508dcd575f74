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
    fun clearReplies()
    fun showRepliesLoading()
    fun hideReplyLoading()
    fun showRepliesRefresh()
    fun hideRepliesRefresh()
    fun showReplyRetry()
    fun appendReplies(replies: List<CommentReply>)
    fun showReplies(page: Int, replies: List<CommentReply>)
    fun updateReply(reply: CommentReply)
    fun addReply(reply: CommentReply)
    fun onReplyDeleted(reply: CommentReply, response: DeleteCommentReplyResponse)
    fun onReplyTextValid(message: String)
    fun hideReplyEmpty()
    fun showReplyError(message: String)
    fun showReplyMessage(message: String)
    fun showReplyWarning(message: String)
    fun showReplyLoading()
    fun showReplySendError(message: String)
    fun showReplyLikeError(message: String)
    fun showReplyDeleteError(message: String)
    fun showReplyEditError(message: String)
    fun showReplyLoadError(message: String)
    fun showReplyPosted(message: String)
}
