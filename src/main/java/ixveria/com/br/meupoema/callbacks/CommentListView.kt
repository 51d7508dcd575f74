package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse

/**
 * Comments screen contract. showComments replaces the list while appendComments adds the next
 * page; each error kind has its own callback so the message can match the failed action.
 */
interface CommentListView : PagingView {
    fun onCommentsEndReached(recyclerView: RecyclerView)
    fun showCommentUpdating()
    fun showCommentDeleting()
    fun hideCommentSending()
    fun hideCommentUpdating()
    fun showCommentsRetry()
    fun appendComments(comments: List<Comment>)
    fun showComments(page: Int, comments: List<Comment>)
    fun updateComment(comment: Comment)
    fun addComment(comment: Comment)
    /**
     * Receives both the removed comment and the server response.
     */
    fun onCommentDeleted(comment: Comment, response: DeleteCommentResponse)
    fun hideCommentDeleting()
    fun showCommentSending()
    fun onCommentDeleteFailed()
    fun showCommentsError(message: String)
    fun showCommentMessage(message: String)
    fun showCommentTextError(message: String)
    fun onCommentTextValid(message: String)
    fun showCommentUpdateError(message: String)
    fun showCommentSendError(message: String)
    fun showCommentEditError(message: String)
    fun showCommentLoadError(message: String)
    fun showCommentWarning(message: String)
    fun showCommentDeleteError(message: String)
}
