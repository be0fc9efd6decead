package timeouts

import java.util.concurrent.Future

class TimeoutHandle(@JvmField val listener: Any?, @JvmField val callback: Any?) {
    /** The scheduled timeout, a ScheduledFuture. */
    @JvmField var future: Any? = null

    fun cancel() {
        (future as Future<*>?)?.cancel(false)
        future = null
    }
}
