/*
 * Declares a source of the current time in milliseconds.
 */
package clock

interface TimeSource {
    fun currentTimeMillis(): Long
}
