/*
 * A mutable integer count that starts at zero.
 */
package counting

class UsageCounter {
    @JvmField var count = 0
}
