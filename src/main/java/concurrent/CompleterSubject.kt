/*
 * Future subclasses: value blocks and throws as get does, and fail completes exceptionally.
 */
package concurrent

import java.util.concurrent.CompletableFuture

class CancellableFuture : CompletableFuture<Any?>() {
    val value: Any?
        get() = get()
}

class CompleterSubject : CompletableFuture<Any?>() {
    fun fail(e: Throwable) {
        completeExceptionally(e)
    }
}
