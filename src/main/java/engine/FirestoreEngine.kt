/*
 * An engine with terminated and network flags whose queued tasks run one at a time on one named
 * daemon thread, each settling a returned Play services Task.
 */
package engine

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import rpc.ThreadFactories
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class FirestoreEngine {
    @JvmField val queue = TaskQueue()
    @JvmField var terminated = false
    @JvmField var networkEnabled = true

    fun ensureRunning() {
        // Throws IllegalStateException once terminated has been set, and returns quietly
        // otherwise.
        if (terminated) {
            throw IllegalStateException("The client has already been terminated")
        }
    }
}

/**
 * Runs its tasks one at a time, in order, on its own daemon thread.
 */
class TaskQueue {
    private val executor = Executors.newSingleThreadExecutor(ThreadFactories.named("firestore-queue-%d"))

    fun enqueue(task: Callable<*>): Task<*> {
        val source = TaskCompletionSource<Any?>()
        executor.execute {
            try {
                source.setResult(task.call())
            } catch (e: Exception) {
                // A thrown exception fails the returned Task instead of escaping on the queue
                // thread, so callers see it through the Task.
                source.setException(e)
            }
        }
        return source.task
    }
}

class EngineTask(private val engine: FirestoreEngine, private val kind: Int) : Callable<Any?> {
    override fun call(): Any? {
        // Kind 1 enables the network and 2 disables it; other kinds change nothing, and the result
        // is always null.
        when (kind) {
            1 -> engine.networkEnabled = true
            2 -> engine.networkEnabled = false
        }
        return null
    }
}
