/*
 * Pairs a timeout listener and callback with its scheduled future; cancel stops it without
 * interrupting a running callback and drops the reference.
 */
package timeouts

import app.dispatch.TimeoutListener
import java.util.concurrent.ScheduledFuture

class TimeoutHandle(@JvmField val listener: TimeoutListener, @JvmField val callback: Runnable) {
    /** The scheduled timeout. */
    @JvmField var future: ScheduledFuture<*>? = null

    fun cancel() {
        future?.cancel(false)
        future = null
    }
}
