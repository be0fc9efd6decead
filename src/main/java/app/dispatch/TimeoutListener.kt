/*
 * Declares a one-method timeout callback that Kotlin code can supply as a lambda.
 */
package app.dispatch

fun interface TimeoutListener {
    fun onTimeout()
}
