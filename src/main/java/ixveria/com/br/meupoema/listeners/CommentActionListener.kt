/*
 * Click callbacks for comment and reply rows: edit, delete, opening replies and the author's
 * profile. Both edit calls pass the row position, and the replies call may receive a null comment.
 */
package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply

interface CommentActionListener {
    fun onCommentEditClicked(comment: Comment, position: Int)
    fun onCommentDeleteClicked(comment: Comment)
    fun onCommentRepliesClicked(comment: Comment?, position: Int)
    fun onAuthorClicked(data: ProfileData, view: View)
    fun onReplyDeleteClicked(reply: CommentReply)
    fun onReplyEditClicked(reply: CommentReply, position: Int)
}
