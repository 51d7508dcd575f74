package ixveria.com.br.meupoema.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.R

/** Hides the soft keyboard associated with [view] via this context's input method manager. */
fun Context.hideKeyboard(view: View) {
    // Uses the view's window token; a view that is not attached has a null token and nothing is
    // hidden.
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
        as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Toggles the soft keyboard from within this fragment's context.
 */
fun Fragment.toggleKeyboard() {
    // Throws if the fragment is detached. This toggles the keyboard rather than hiding it, so it
    // opens it again when it is already hidden.
    val imm = context!!
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
}

/** Shows a long-duration [Toast] with [message] given a plain [Context]. */
fun Context.showLongToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/** Shows a long-duration [Toast] with [message] given a [Fragment]'s context. */
fun Fragment.showLongToast(message: CharSequence) {
    // Call only while the fragment is attached; its context is null before attach and after
    // detach.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/**
 * Enables or disables both the text field and the close button of a [SearchView] as a single unit.
 */
fun SearchView.setSearchEnabled(enabled: Boolean) {
    // These are appcompat's internal SearchView ids; a layout without them makes findViewById
    // return null and fail on the cast.
    val searchViewText: SearchView.SearchAutoComplete = findViewById(R.id.search_src_text)
    val closeButton: ImageView = findViewById(R.id.search_close_btn)
    searchViewText.isEnabled = enabled
    closeButton.isEnabled = enabled
}

/**
 * Toggles a [ProgressBar] between VISIBLE and INVISIBLE visibility.
 */
fun ProgressBar.setVisibleOrInvisible(visible: Boolean) {
    // INVISIBLE keeps the bar's layout space, so surrounding views do not move when it is toggled.
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** Shows a short-duration [Toast] with [message] given a plain [Context]. */
fun Context.showShortToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Shows a short-duration [Toast] with [message] given a [Fragment]'s context. */
fun Fragment.showShortToast(message: CharSequence) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Java callers use showShortToastIn. The Context and Fragment overloads share that name and differ
 * only by parameter type. A null message becomes an empty string.
 */
@JvmName("showShortToastIn")
fun showShortToast(context: Context, message: String?) = context.showShortToast(message.orEmpty())

@JvmName("showShortToastIn")
fun showShortToast(fragment: Fragment, message: String?) = fragment.showShortToast(message.orEmpty())

@JvmName("showLongToastIn")
fun showLongToast(context: Context, message: String?) = context.showLongToast(message.orEmpty())

@JvmName("showLongToastIn")
fun showLongToast(fragment: Fragment, message: String?) = fragment.showLongToast(message.orEmpty())

/**
 * This JvmName is required. Without it, this function and the hideKeyboard extension both compile
 * to hideKeyboard(Context, View) and clash.
 */
@JvmName("hideKeyboardIn")
fun hideKeyboard(context: Context, view: View) = context.hideKeyboard(view)

/**
 * Same clash as hideKeyboard: without the rename, both forms compile to toggleKeyboard(Fragment).
 */
@JvmName("toggleKeyboardIn")
fun toggleKeyboard(fragment: Fragment) = fragment.toggleKeyboard()

/**
 * setSearchEnabled and setVisibleOrInvisible clash with their extensions the same way, so their
 * JvmNames cannot be dropped either.
 */
@JvmName("setSearchEnabledIn")
fun setSearchEnabled(searchView: SearchView, enabled: Boolean) = searchView.setSearchEnabled(enabled)

@JvmName("setVisibleOrInvisibleIn")
fun setVisibleOrInvisible(progressBar: ProgressBar, visible: Boolean) = progressBar.setVisibleOrInvisible(visible)
