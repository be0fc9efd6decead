// Stand-in for the lifecycle library's process lifecycle owner (G_2) and its registry.
package androidx.lifecycle

class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = EventRegistry()
}

class EventRegistry {
    @JvmField var state = Lifecycle.State.INITIALIZED

    fun e(event: Lifecycle.Event) {
        state = event.targetState
    }
}
