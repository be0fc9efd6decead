/*
 * Queues runnables on a host; dispatch runs every queued action in list order, then empties the
 * list.
 */
package activity

class DeferredRunner {
    @JvmField var pendingRunnable: Runnable? = null
}

class ActivityHost {
    @JvmField val pending: MutableList<Runnable> = ArrayList()

    companion object {
        @JvmStatic
        fun dispatch(host: ActivityHost) {
            for (action in host.pending) {
                action.run()
            }
            host.pending.clear()
        }
    }
}
