/*
 * Gson type token that lets sendReply deserialize a CommentReply.
 */
package ixveria.com.br.meupoema.comment.presenter

import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.comment.CommentReply

class CommentReplyTypeToken : TypeToken<CommentReply>()
