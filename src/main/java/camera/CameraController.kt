/*
 * Models a camera as integer states 1 to 9 in StateNames order, where the closing and opening
 * transitions depend on sessions still being released. A bound callback schedules reopen work on
 * the given executor, and error codes map to readable names.
 */
package camera

import android.util.Log
import app.dispatch.TaskDispatcher
import rpc.ReopenTask
import java.util.concurrent.Executor

object StateNames {
    private val NAMES = arrayOf(
        "INITIALIZED", "CLOSING", "PENDING_OPEN", "OPENING", "OPENED", "RELEASING", "REOPENING_QUIRK",
        "REOPENING", "RELEASED"
    )

    fun ordinalOf(state: Int) = state - 1

    /**
     * States are 1-based, so 4 gives OPENING; anything outside 1 to 9, such as 0, gives UNKNOWN
     * instead of throwing.
     */
    fun nameOf(state: Int) = NAMES.getOrElse(ordinalOf(state)) { "UNKNOWN" }
}

/**
 * A camera's state machine; states are numbered as in [StateNames].
 */
class CameraController(executor: Executor) {
    @JvmField var configAndCloseRunning = false
    @JvmField var configAndCloseRequested = false
    @JvmField var state = 1
    @JvmField var errorCode = 0
    @JvmField val releasingSessions = LinkedHashSet<CaptureSessionHandle>()
    @JvmField val stateCallback = CameraStateCallback(this, executor)

    fun debugLog(message: String, t: Throwable?) {
        Log.d("Camera", message, t)
    }

    fun finishClose() {
        // CLOSING (2) returns to INITIALIZED, RELEASING (6) ends in RELEASED (9), and every other
        // state is left unchanged.
        when (state) {
            2 -> state = 1
            6 -> state = 9
        }
    }

    fun tryOpen(fromReopen: Boolean) {
        // Opening waits in PENDING_OPEN (3) while any session is still releasing, otherwise it
        // goes straight to OPENING (4).
        state = if (releasingSessions.isEmpty()) 4 else 3
    }

    fun tryForceOpen(fromReopen: Boolean) {
        state = 4
    }

    companion object {
        private val ERRORS = arrayOf(
            "ERROR_CAMERA_IN_USE", "ERROR_MAX_CAMERAS_IN_USE", "ERROR_CAMERA_DISABLED", "ERROR_CAMERA_DEVICE",
            "ERROR_CAMERA_SERVICE"
        )

        @JvmStatic
        fun errorName(code: Int) = ERRORS.getOrElse(code - 1) { "UNKNOWN ERROR" }
    }
}

class CameraStateCallback(@JvmField val camera: CameraController, private val executor: Executor) {
    @JvmField var activeResume = false

    fun shouldActiveResume() = activeResume

    fun scheduleReopen() {
        executor.execute(TaskDispatcher(ReopenTask(this), 23))
    }
}

class CaptureSessionHandle {
    @JvmField var closed = false

    fun notifyClosed(session: CaptureSessionHandle) {
        session.closed = true
    }
}

fun interface SessionCloseListener {
    fun onClosed()
}

class CaptureSessionOwner(@JvmField val closeListener: SessionCloseListener)

class BatchingCallback(private val receiver: (List<Any?>) -> Unit) {
    @JvmField val lock = Any()
    @JvmField val pending = ArrayList<Any?>()

    fun deliver(batch: List<Any?>) {
        // Hands the receiver a fresh copy, so later changes to the caller's list do not reach it.
        receiver(ArrayList(batch))
    }
}
