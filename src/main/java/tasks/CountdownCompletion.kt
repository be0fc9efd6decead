/*
 * A countdown holding a remaining count, a cancel flag and a lock, whose complete and fail each
 * settle one Task; settling it twice throws.
 */
package tasks

import com.google.android.gms.tasks.TaskCompletionSource

interface TaskCallback {
    fun getPriority(): Int

    fun onIdle()
}

class CountdownCompletion(@JvmField var remaining: Int) {
    @JvmField val lock = Any()
    @JvmField var cancelled = false
    @JvmField val source = TaskCompletionSource<Void?>()

    fun complete() {
        source.setResult(null)
    }

    fun fail(e: Exception) {
        source.setException(e)
    }
}
