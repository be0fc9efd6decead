/*
 * Polls and runs queued jobs until the queue is empty, so jobs added while running are run too.
 */
package jobs

import java.util.concurrent.ConcurrentLinkedQueue

class JobRunner {
    @JvmField val pending = ConcurrentLinkedQueue<Runnable>()

    fun runPending() {
        while (true) {
            (pending.poll() ?: return).run()
        }
    }
}
