/*
 * Builds factories of numbered daemon threads, beside small holders for a pending call, a deferred
 * runnable and a cancellable reopen task.
 */
package rpc

import camera.CameraStateCallback
import owners.OwnerHandle
import streams.ClientStream
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

interface SharedResource {
    fun create(): Any

    fun close(instance: Any?)
}

object ThreadFactories {
    /**
     * Daemon threads named by [pattern] with 0, 1, 2… in turn.
     */
    fun named(pattern: String): ThreadFactory {
        // Each factory has its own counter, so "firestore-queue-%d" yields firestore-queue-0, then
        // firestore-queue-1, independently of other factories.
        val count = AtomicInteger()
        return ThreadFactory { r ->
            val thread = Thread(r, String.format(pattern, count.getAndIncrement()))
            // Daemon threads do not keep the JVM running once all other threads have finished.
            thread.isDaemon = true
            thread
        }
    }
}

class PendingCall {
    @JvmField var stream: ClientStream? = null
    @JvmField var timer: Any? = null
}

class DeferredAction(private val action: Runnable) {
    fun perform() {
        action.run()
    }
}

class CallbackHolder(@JvmField val owner: OwnerHandle)

class ReopenTask(@JvmField val callback: CameraStateCallback) {
    @JvmField var cancelled = false
}
