/*
 * Declares a success-or-error listener, plus helpers that pass a value or a possibly null error to
 * it unchanged.
 */
package plugin

interface ResultListener {
    fun success(result: Any?)

    fun error(error: Throwable?)
}

object CallbackUtils {
    fun sendSuccess(value: Any?, listener: ResultListener) {
        listener.success(value)
    }

    fun sendError(error: Throwable?, listener: ResultListener) {
        listener.error(error)
    }
}
