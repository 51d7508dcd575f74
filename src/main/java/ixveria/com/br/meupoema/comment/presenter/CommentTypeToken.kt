/*
 * Gson type token that lets CommentPresenter parse server data into a Comment.
 */
package ixveria.com.br.meupoema.comment.presenter

import com.google.gson.reflect.TypeToken
import ixveria.com.br.meupoema.models.comment.Comment

class CommentTypeToken : TypeToken<Comment>()
