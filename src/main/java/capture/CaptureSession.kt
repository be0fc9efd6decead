/*
 * Types for an image capture: a result source with timestamp, focus, exposure and white balance
 * getters, tags with one shared empty instance, a session joining a pending capture future to its
 * callback holder, and a task that sends a captured value to that holder's listener.
 */
package capture

import android.hardware.camera2.CaptureResult
import exif.ExifBuilder
import plugin.CallbackUtils
import plugin.ResultListener
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Future

interface CaptureResultSource {
    fun getTags(): CaptureTags

    fun getTimestamp(): Long

    fun getAfState(): FocusState

    fun getAeState(): ExposureState

    fun getAwbState(): WhiteBalanceState

    fun getCaptureResult(): CaptureResult?

    fun populateExifData(builder: ExifBuilder)
}

class CaptureTags(private val tags: Map<String, Any?>) {
    companion object {
        /**
         * One shared instance, so callers can check for empty tags by identity.
         */
        @JvmField val EMPTY = CaptureTags(emptyMap())
    }
}

enum class FocusState { UNKNOWN }

enum class ExposureState { UNKNOWN }

enum class WhiteBalanceState { UNKNOWN }

class CaptureHolder(@JvmField val session: CaptureSession)

class CaptureSession(@JvmField val capture: PendingCapture, @JvmField val callbackHolder: CaptureCallbackHolder) {
    @JvmField var aborted = false
    @JvmField var complete = false

    /**
     * Sets only complete; aborted keeps whatever value it had.
     */
    fun markComplete() {
        complete = true
    }
}

class PendingCapture(@JvmField val future: Future<*>)

class CaptureCallback(@JvmField val listener: ResultListener, @JvmField val file: File?)

class CaptureCallbackHolder(@JvmField val executor: Executor, @JvmField var callback: CaptureCallback?)

class CaptureQueue {
    @JvmField val sessions = ArrayList<CaptureSession?>()
}

/**
 * Sends the captured value (kind 0 an ImageProxy, kind 1 a Bitmap) to the holder's listener.
 */
class CaptureTask(private val holder: CaptureCallbackHolder, private val value: Any?, kind: Int) : Runnable {
    override fun run() {
        // The holder's callback must still be set when the task runs, since a null callback throws
        // NullPointerException here.
        CallbackUtils.sendSuccess(value, holder.callback!!.listener)
    }
}
