package executor

import android.os.StrictMode
import app.work.DispatchRunnable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

class FutureCompleter : CompletableFuture<Any?>() {
    fun set(v: Any?) {
        complete(v)
    }

    fun setException(e: Throwable) {
        completeExceptionally(e)
    }
}

/**
 * Runs its queued tasks on [executor], no more at once than it has permits.
 */
class SemaphoreTask(private val executor: Executor, permits: Int) : Executor {
    @JvmField val semaphore = Semaphore(permits)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(r: Runnable) {
        queue.add(r)
        scheduleNext()
    }

    fun scheduleNext() {
        while (semaphore.tryAcquire()) {
            val task = queue.poll()
            if (task != null) {
                executor.execute(DispatchRunnable(11, this, task))
                return
            }
            semaphore.release()
            // A task queued while the permit was held would otherwise wait for the next call.
            if (queue.isEmpty()) {
                return
            }
        }
    }
}

class ThreadPriorityTask(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?) :
    ThreadFactory {
    override fun newThread(r: Runnable) = Thread(DispatchRunnable(9, this, r))
}
