/*
 * A client stream whose cancel marks its state object cancelled.
 */
package streams

class StreamState {
    @JvmField var closed = false
    @JvmField var cancelled = false
}

class ClientStream(@JvmField val state: StreamState) {
    fun cancel() {
        state.cancelled = true
    }
}
