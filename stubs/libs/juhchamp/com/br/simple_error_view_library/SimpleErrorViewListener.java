// Stand-in for the simple error view library (not served here): the listener the error view
// reports to. Written from the app's callers only.
package juhchamp.com.br.simple_error_view_library;

/**
 * Callbacks of {@link SimpleErrorView}. Only the retry click must be implemented; the two
 * visibility callbacks are optional.
 */
public interface SimpleErrorViewListener {

    /** The retry button of the error view was clicked. */
    void onRetryClicked();

    /** The error view became visible (show()). */
    default void onErrorViewShown() {
    }

    /** The error view was hidden (hide()). */
    default void onErrorViewHidden() {
    }
}
