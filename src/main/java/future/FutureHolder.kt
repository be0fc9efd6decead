/*
 * Wraps a future; get blocks until it completes and throws as Future.get does.
 */
package future

import java.util.concurrent.Future

class FutureHolder(private val future: Future<*>) {
    fun get(): Any? = future.get()
}
