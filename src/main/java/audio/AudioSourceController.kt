/*
 * Tracks a state code and an active flag; updateSendingState sets capturing only when active with
 * state 2, and stopCapture clears it.
 */
package audio

class AudioSourceController {
    @JvmField var state = 1
    @JvmField var active = false
    @JvmField var capturing = false

    fun setState(state: Int) {
        this.state = state
    }

    fun stopCapture() {
        capturing = false
    }

    fun updateSendingState() {
        capturing = active && state == 2
    }
}
