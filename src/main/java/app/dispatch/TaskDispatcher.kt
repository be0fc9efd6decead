/*
 * A single Runnable whose kind number picks the type target is cast to and the short action run on
 * it. The actions include cancelling timed-out or abandoned calls, stopping or updating audio
 * sources, sending process lifecycle events and counting down completions. Others close streams,
 * camera devices and handler threads, or advance camera open and close state. Each kind fixes the
 * type target must have, and a mismatch throws ClassCastException when run. Kinds above 28, and
 * negative kinds, fall through to font prefetching. Two actions take the target's own lock before
 * changing shared lists or counters.
 */
package app.dispatch

import activity.ActivityHost
import activity.DeferredRunner

import android.hardware.camera2.CameraDevice
import android.os.HandlerThread

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import audio.AudioSourceController

import availability.AvailabilityCallbackWrapper

import bridge.ResultRelay

import camera.BatchingCallback
import camera.CameraController
import camera.CaptureSessionHandle
import camera.CaptureSessionOwner
import camera.StateNames

import checks.StateChecks

import com.google.firebase.storage.StorageTask

import counting.UsageCounter

import flutterhost.FontPrefetchTask

import fragment.FragmentDispatchTask

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.q_2

import java.io.InputStream
import java.util.LinkedHashSet

import jobs.JobRunner

import loading.LoadOperation

import logging.Logger

import observers.SourceObserver

import org.apache.tika.parser.external.ExternalParser

import owners.OwnerHandle

import placeholders.PassiveTarget

import playback.PlaybackTask

import rpc.CallbackHolder
import rpc.DeferredAction
import rpc.PendingCall
import rpc.ReopenTask

import session.SessionWorker

import tasks.CountdownCompletion

import timeouts.TimeoutHandle

/**
 * Runs one of several operations on [target]; [kind] selects which one.
 */
class TaskDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    /**
     * Always selects kind 5, whatever flag is, and that kind only checks that target is an
     * OwnerHandle.
     */
    constructor(owner: OwnerHandle, flag: Boolean) : this(owner, 5)

    override fun run() {
        when (kind) {
            0 -> handleTimeout()
            1 -> releaseStream()
            2 -> performDeferredAction()
            3 -> scheduleOnOwner()
            4 -> stopAudioSource()
            5 -> touchOwner()
            6 -> updateAudioSource()
            7 -> releasePlayback()
            8 -> dispatchLifecyclePause()
            9 -> runPendingRunnable()
            10 -> dispatchActivityHost()
            11 -> drainSessionWorker()
            12 -> countDown()
            13 -> runStorageTask()
            14 -> quitHandlerThread()
            15 -> finishLoad()
            16 -> updatePlatformView()
            17 -> touchPassiveTarget()
            18 -> closeInput()
            19 -> decrementCounter()
            20 -> notifyResultNotImplemented()
            21 -> finishConfigAndClose()
            22 -> closeCameraDevice()
            23 -> reopenCamera()
            24 -> notifySessionClosed()
            25 -> runJob()
            26 -> deliverPending()
            27 -> notifyHandlesClosed()
            28 -> notifyAccessPrioritiesChanged()
            else -> prefetchFonts()
        }
    }

    /**
     * The listener hears the timeout first. The handle is cancelled and its callback run only when
     * a future is still set.
     */
    private fun handleTimeout() {
        val handle = target as TimeoutHandle
        handle.listener.onTimeout()
        if (handle.future != null) {
            handle.cancel()
            handle.callback.run()
        }
    }

    /**
     * The stream is cancelled only if it is neither closed nor already cancelled. The timer is
     * cleared in every case, including when there is no stream.
     */
    private fun releaseStream() {
        val call = target as PendingCall
        val stream = call.stream
        if (stream != null) {
            val state = stream.state
            if (!state.closed && !state.cancelled) {
                stream.cancel()
            }
        }
        call.timer = null
    }

    private fun performDeferredAction() {
        (target as DeferredAction).perform()
    }

    private fun scheduleOnOwner() {
        val owner = (target as CallbackHolder).owner
        // The owner's work is handed to its own executor as a FragmentDispatchTask of kind 18
        // instead of running inline.
        owner.executor.execute(FragmentDispatchTask(owner, 18))
    }

    private fun stopAudioSource() {
        val source = target as AudioSourceController
        val ordinal = StateNames.ordinalOf(source.state)
        // Ordinal 1 sets state 1 before calling stopCapture. Ordinal 2 only warns, and any other
        // ordinal does nothing.
        if (ordinal != 1) {
            if (ordinal == 2) {
                Logger.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
            }
        } else {
            source.setState(1)
            source.stopCapture()
        }
    }

    /**
     * Only the cast runs: a wrong target type throws, and otherwise nothing happens.
     */
    private fun touchOwner() {
        target as OwnerHandle
    }

    private fun updateAudioSource() {
        val source = (target as SourceObserver).source
        // The source is marked active first, and the sending state is pushed only when state is 2.
        source.active = true
        if (source.state == 2) {
            source.updateSendingState()
        }
    }

    private fun releasePlayback() {
        (target as PlaybackTask).release()
    }

    /**
     * ON_PAUSE is sent, and pauseSent set, only when resumedCounter is 0. ON_STOP needs
     * startedCounter to be 0 and pauseSent set, whether pauseSent was set by this call or earlier,
     * so within one call pause always comes before stop.
     */
    private fun dispatchLifecyclePause() {
        val owner = target as ProcessLifecycleOwner
        val registry = owner.registry
        // Example: resumed 0 and started 1 sends only ON_PAUSE. A later run with started 0 sends
        // ON_PAUSE again and then ON_STOP.
        if (owner.resumedCounter == 0) {
            owner.pauseSent = true
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (owner.startedCounter == 0 && owner.pauseSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.stopSent = true
        }
    }

    private fun runPendingRunnable() {
        val runner = target as DeferredRunner
        val pending = runner.pendingRunnable
        if (pending != null) {
            // The pending runnable is cleared only after it returns. If it throws, it stays set
            // and runs again on the next call.
            pending.run()
            runner.pendingRunnable = null
        }
    }

    private fun dispatchActivityHost() {
        ActivityHost.dispatch(target as ActivityHost)
    }

    private fun drainSessionWorker() {
        (target as SessionWorker).drain()
    }

    private fun countDown() {
        val completion = target as CountdownCompletion
        synchronized(completion.lock) {
            // Under the lock, each run takes one off remaining unless the completion is cancelled.
            // Example: remaining 2 becomes 1 with no result, and at 0 it completes. A run past
            // zero gives -1 and fails with IllegalStateException.
            if (!completion.cancelled) {
                val remaining = completion.remaining - 1
                completion.remaining = remaining
                if (remaining <= 0) {
                    if (remaining < 0) completion.fail(IllegalStateException()) else completion.complete()
                }
            }
        }
    }

    /**
     * ensureFinalState() runs even when run() throws.
     */
    private fun runStorageTask() {
        val task = target as StorageTask
        try {
            task.run()
        } finally {
            task.ensureFinalState()
        }
    }

    /**
     * quit stops the looper without handling messages still queued.
     */
    private fun quitHandlerThread() {
        (target as HandlerThread).quit()
    }

    private fun finishLoad() {
        (target as LoadOperation).finish()
    }

    private fun updatePlatformView() {
        (target as q_2).i(false)
    }

    private fun touchPassiveTarget() {
        target as PassiveTarget
    }

    private fun closeInput() {
        ExternalParser.drainAndClose(target as InputStream)
    }

    /**
     * Lowers the count by one with no lower bound.
     */
    private fun decrementCounter() {
        (target as UsageCounter).count--
    }

    /**
     * The relay's delegate must itself be a ResultRelay, and the delegate, not the target,
     * receives notImplemented.
     */
    private fun notifyResultNotImplemented() {
        ((target as ResultRelay).delegate as ResultRelay).notImplemented()
    }

    private fun finishConfigAndClose() {
        val camera = target as CameraController
        // Both config-and-close flags are cleared before the state is examined. Ordinals 1 and 5
        // require no releasing sessions and then finish closing. Ordinal 7 reopens through the
        // state callback when an error code is set, and otherwise tries to open directly. Any
        // other ordinal only logs.
        camera.configAndCloseRunning = false
        camera.configAndCloseRequested = false
        camera.debugLog("OpenCameraConfigAndClose is done, state: " + StateNames.nameOf(camera.state), null)
        when (StateNames.ordinalOf(camera.state)) {
            1, 5 -> {
                StateChecks.checkState(null, camera.releasingSessions.isEmpty())
                camera.finishClose()
            }

            7 -> {
                val errorCode = camera.errorCode
                if (errorCode != 0) {
                    camera.debugLog("OpenCameraConfigAndClose in error: " + CameraController.errorName(errorCode), null)
                    camera.stateCallback.scheduleReopen()
                } else {
                    camera.tryOpen(false)
                }
            }

            else -> camera.debugLog(
                "OpenCameraConfigAndClose finished while in state: " + StateNames.nameOf(camera.state),
                null
            )
        }
    }

    private fun closeCameraDevice() {
        (target as CameraDevice).close()
    }

    private fun reopenCamera() {
        val task = target as ReopenTask
        // A cancelled task does nothing. Otherwise camera state must be 7 or 8, or checkState
        // fails. Active resume forces the open, and otherwise a normal open is tried.
        if (!task.cancelled) {
            val callback = task.callback
            StateChecks.checkState(null, callback.camera.state == 8 || callback.camera.state == 7)
            if (callback.shouldActiveResume()) {
                callback.camera.tryForceOpen(true)
            } else {
                callback.camera.tryOpen(true)
            }
        }
    }

    private fun notifySessionClosed() {
        (target as CaptureSessionOwner).closeListener.onClosed()
    }

    private fun runJob() {
        (target as JobRunner).runPending()
    }

    private fun deliverPending() {
        val callback = target as BatchingCallback
        synchronized(callback.lock) {
            // The whole pending list is delivered under the lock and cleared in finally. A
            // throwing delivery therefore still empties the list, and the batch is not delivered
            // again.
            if (!callback.pending.isEmpty()) {
                try {
                    callback.deliver(callback.pending)
                } finally {
                    callback.pending.clear()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun notifyHandlesClosed() {
        // target must be a LinkedHashSet of handles, and each handle is passed to its own
        // notifyClosed in insertion order.
        for (handle in target as LinkedHashSet<CaptureSessionHandle>) handle.notifyClosed(handle)
    }

    private fun notifyAccessPrioritiesChanged() {
        val wrapper = target as AvailabilityCallbackWrapper
        wrapper.callback.onCameraAccessPrioritiesChanged()
    }

    private fun prefetchFonts() {
        ((target as FontPrefetchTask).engineHolder.flutterJni as FlutterJNI).prefetchDefaultFontManager()
    }

}
