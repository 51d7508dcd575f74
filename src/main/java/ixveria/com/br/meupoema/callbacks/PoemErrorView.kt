/*
 * Callbacks for the outcome of actions on a single poem, such as liking, updating and removing it.
 * Several pass the poem with its list position so that row can be redrawn, failures of the request
 * itself pass the Throwable, and onPoemRemoving and onPoemRemoveEnded bracket a removal.
 */
package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.Poem

interface PoemErrorView {
    fun onPoemMessage(message: String, poem: Poem)
    fun onPoemRemoveError(message: String)
    fun onPoemRemoved(message: String, poem: Poem)
    fun onPoemRequestSuccess(poem: Poem, position: Int)
    fun onPoemUnlikeError(message: String, poem: Poem, position: Int)
    fun onPoemUpdateError(message: String, poem: Poem, position: Int)
    fun onPoemRequestError(error: Throwable, poem: Poem, position: Int)
    fun onPoemLiked(message: String, poem: Poem, position: Int)
    fun onPoemFailure(error: Throwable, poem: Poem, position: Int)
    fun onPoemThrowable(error: Throwable)
    fun onPoemRemoving()
    fun onPoemRemoveEnded()
}
