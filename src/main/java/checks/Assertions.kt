/*
 * Throws IllegalStateException with the given message, which may be null, when the condition is
 * false; StateChecks just forwards.
 */
package checks

object Assertions {
    fun checkState(message: String?, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

object StateChecks {
    fun checkState(message: String?, condition: Boolean) {
        Assertions.checkState(message, condition)
    }
}
