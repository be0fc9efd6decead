// Stand-in for the lifecycle library's process lifecycle owner: its counters and flags, with the
// library's own LifecycleRegistry.
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry
}
