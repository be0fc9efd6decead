/*
 * Supporting types for value delivery: an observer that routes each LiveData change through a
 * kind-17 dispatch runnable on its executor, and a deferrable surface with a termination future
 * and shared use and total counters.
 */
package camera

import android.util.Log
import androidx.lifecycle.Observer
import app.work.DispatchRunnable
import concurrent.CancellableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

interface CallbackReceiver {
    fun onSuccess(value: Any?)

    fun onFailure(t: Throwable)
}

class ResultDispatch(@JvmField val future: CancellableFuture)

fun interface ValueObserver {
    fun onValue(value: Any?)
}

class LiveDataValue(@JvmField val value: Any?)

class LiveDataObserverWrapper(private val executor: Executor, @JvmField val observer: ValueObserver) : Observer<Any?> {
    @JvmField val active = AtomicBoolean(true)

    override fun onChanged(value: Any?) {
        // Each change is queued on the executor instead of handled inline, so delivery follows
        // whatever thread and timing the executor gives.
        executor.execute(DispatchRunnable(17, this, value))
    }
}

class ListenerRegistration

class DeferrableSurface {
    /** Completes when the surface terminates. */
    @JvmField val terminationFuture = CompletableFuture<Void?>()
    @JvmField val lock = Any()
    @JvmField var closed = false
    @JvmField var useCount = 0

    fun logSurfaceCounts(used: Int, total: Int, message: String) {
        // Prints the message then the counts, e.g. message "open" with used 1 and total 3 gives
        // open[total_surfaces=3, used_surfaces=1].
        Log.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]")
    }

    companion object {
        /** Surfaces in use. */
        @JvmField val usedCount = AtomicInteger()

        /** All surfaces. */
        @JvmField val totalCount = AtomicInteger()
    }
}
