package z0

import android.util.Log

/**
 * Logs errors that are handled without stopping the caller.
 */
object ErrorReporter {
    fun report(throwable: Throwable) {
        Log.e("ErrorReporter", throwable.message ?: throwable.toString(), throwable)
    }
}
