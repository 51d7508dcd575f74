package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.Poem

/**
 * Poem request outcomes; the position arguments let the caller update the matching row.
 */
interface PoemErrorView {
    fun onPoemMessage(message: String, poem: Poem)
    fun onPoemLoadError(message: String)
    fun onPoemWarning(message: String, poem: Poem)
    fun onPoemRequestSuccess(poem: Poem, position: Int)
    fun onPoemActionSuccess(message: String, poem: Poem, position: Int)
    fun onPoemUpdateError(message: String, poem: Poem, position: Int)
    fun onPoemRequestError(error: Throwable, poem: Poem, position: Int)
    fun onPoemActionError(message: String, poem: Poem, position: Int)
    fun onPoemFailure(error: Throwable, poem: Poem, position: Int)
    fun onPoemThrowable(error: Throwable)
    fun onPoemRetry()
    fun onPoemEmpty()
}
