/*
 * A load operation whose finish call sets its finished flag.
 */
package loading

class LoadOperation {
    @JvmField var finished = false

    fun finish() {
        finished = true
    }
}
