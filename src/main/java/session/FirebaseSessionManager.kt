/*
 * Workers queue session events and drain them to their listener in order; tearDown drains every
 * worker in a shared cache keyed by string.
 */
package session

import config.Settings
import java.util.concurrent.ConcurrentLinkedQueue

class SessionEvent

class SessionError

interface SessionListener {
    fun onEvent(event: SessionEvent)

    fun onError(error: SessionError)

    fun applySettings(settings: Settings)
}

class SessionWorker(private val listener: SessionListener) {
    @JvmField val events = ConcurrentLinkedQueue<SessionEvent>()

    fun drain() {
        while (true) {
            // Stops at the first empty poll, so events added during draining are delivered too.
            listener.onEvent(events.poll() ?: return)
        }
    }
}

class FirebaseSessionManager {
    fun tearDown() {
        for (worker in cache.values) {
            worker.drain()
        }
    }

    companion object {
        @JvmField val cache = LinkedHashMap<String, SessionWorker>()
    }
}

typealias TaskCompletion = plugin.ResultListener
