package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply

/**
 * Callbacks for taps on comments and replies; the position arguments let the implementer update
 * the matching list row in place.
 */
interface CommentActionListener {
    fun onCommentLikeChanged(comment: Comment, position: Int)
    fun onCommentClicked(comment: Comment)
    fun onCommentRepliesClicked(comment: Comment?, position: Int)
    fun onPoemOptionClicked(data: ProfileData, view: View)
    fun onReplyClicked(reply: CommentReply)
    fun onReplyLikeChanged(reply: CommentReply, position: Int)
}
