/*
 * Drives TaskDispatcher, which takes a target object and an integer kind and does kind-specific
 * work on that target when run. Tests run under Robolectric, so Android classes and ShadowLog
 * work. Each test builds a target, often through ran, which dispatches once and hands the target
 * back, and then checks the fields, callbacks or log lines the dispatch changed. Some kinds cast
 * their target and throw ClassCastException on a mismatched type. Several rethrow whatever the
 * target's own code throws, which fails captures.
 */
package app.dispatch

import activity.ActivityHost
import activity.DeferredRunner
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.TotalCaptureResult
import android.os.HandlerThread
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.ProcessLifecycleOwner
import audio.AudioSourceController
import availability.AvailabilityCallbackWrapper
import bridge.ResultRelay
import camera.BatchingCallback
import camera.CameraController
import camera.CaptureSessionHandle
import camera.CaptureSessionOwner
import com.google.firebase.storage.StorageTask
import config.Settings
import counting.UsageCounter
import flutterhost.EngineHolder
import flutterhost.FontPrefetchTask
import fragment.FragmentDispatchTask
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.q_2
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jobs.JobRunner
import loading.LoadOperation
import observers.SourceObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import owners.OwnerHandle
import placeholders.PassiveTarget
import playback.PlaybackTask
import rpc.CallbackHolder
import rpc.DeferredAction
import rpc.PendingCall
import rpc.ReopenTask
import session.SessionError
import session.SessionEvent
import session.SessionListener
import session.SessionWorker
import streams.ClientStream
import streams.StreamState
import tasks.CountdownCompletion
import timeouts.TimeoutHandle
import android.view.Surface as Sf
import android.hardware.camera2.CameraCaptureSession.StateCallback as Cb
import android.os.Handler as H
import android.hardware.camera2.params.OutputConfiguration as Oc
import android.hardware.camera2.params.InputConfiguration as Ic

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    /**
     * A new dispatcher is built for every call, so dispatches share nothing but the target.
     */
    private fun run(target: Any?, kind: Int) = TaskDispatcher(target, kind).run()

    /**
     * Dispatches once on the receiver and returns the receiver, so calls chain:
     * runner.ran(9).ran(9) dispatches twice on the same object.
     */
    private fun <T> T.ran(kind: Int) = also { run(it, kind) }

    /**
     * Asserts that the dispatch throws T, and returns the thrown exception.
     */
    private inline fun <reified T : Throwable> fails(target: Any?, kind: Int) = assertThrows(T::class.java) { run(target, kind) }

    /**
     * Messages Robolectric captured for one tag, in the order they were logged.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * The controller's executor lambda ignores whatever is submitted, so only work done inline
     * during the dispatch is visible.
     */
    private fun camera(state: Int) = CameraController {}.also { it.state = state }

    @Test
    fun timeout() {
        val calls = StringBuilder()
        // Kind 0 with no future set calls only the listener, giving "t".
        val handle = TimeoutHandle(TimeoutListener { calls.append("t") }, Runnable { calls.append("c") }).ran(0)
        assertEquals("t", "$calls")
        val pool = Executors.newSingleThreadScheduledExecutor()
        val future = pool.schedule({}, 1, TimeUnit.HOURS)
        handle.future = future
        // With a future attached, the second run calls the listener again and then cancels the
        // future, clears the field and runs the Runnable, so calls ends as "ttc".
        handle.ran(0)
        pool.shutdownNow()
        assertTrue(future.isCancelled)
        assertNull(handle.future)
        assertEquals("ttc", "$calls")
    }

    @Test
    fun releaseStream() {
        // The three cases are an open stream, an already closed one and an already cancelled one.
        for ((closed, cancelled) in listOf(false to false, true to false, false to true)) {
            val state = StreamState().apply { this.closed = closed; this.cancelled = cancelled }
            // Kind 1 always clears the timer and cancels the stream only when it was not closed.
            // An open stream ends cancelled, a closed one stays uncancelled, and a cancelled one
            // stays cancelled.
            assertNull(PendingCall().apply { stream = ClientStream(state); timer = Any() }.ran(1).timer)
            assertEquals(!closed, state.cancelled)
        }
        // A call with no stream still has its timer cleared.
        assertNull(PendingCall().apply { timer = Any() }.ran(1).timer)
    }

    @Test
    fun callbacksAreCalled() {
        var calls = 0
        // Kind 2 invokes the action directly, so calls becomes 1.
        run(DeferredAction { calls++ }, 2)
        val queued = ArrayList<Runnable>()
        // Kind 3 does not call the owner's callback at once. It hands a single
        // FragmentDispatchTask to the owner's executor lambda, which here only stores it.
        run(CallbackHolder(OwnerHandle({ queued += it }, { calls++ })), 3)
        // Only the direct action has run at this point.
        assertEquals(1, calls)
        (queued.single() as FragmentDispatchTask).run()
        run(object : CameraDevice() {
            override fun close() { calls++ }
            override fun getId() = TODO()
            override fun createCaptureSession(a: List<Sf>, b: Cb, c: H?) = TODO()
            override fun createCaptureSessionByOutputConfigurations(a: List<Oc>, b: Cb, c: H?) = TODO()
            override fun createReprocessableCaptureSession(i: Ic, a: List<Sf>, b: Cb, c: H?) = TODO()
            override fun createReprocessableCaptureSessionByConfigurations(i: Ic, a: List<Oc>, b: Cb, c: H?) = TODO()
            override fun createConstrainedHighSpeedCaptureSession(a: List<Sf>, b: Cb, c: H?) = TODO()
            override fun createCustomCaptureSession(i: Ic?, a: List<Oc>, m: Int, b: Cb, c: H?) = TODO()
            override fun createCaptureRequest(t: Int) = TODO()
            override fun createReprocessCaptureRequest(r: TotalCaptureResult) = TODO()
        }, 22)
        // Kind 24 calls the owner's lambda.
        run(CaptureSessionOwner { calls++ }, 24)
        // Kind 28 forwards to the wrapped callback's onCameraAccessPrioritiesChanged.
        run(AvailabilityCallbackWrapper(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAccessPrioritiesChanged() { calls++ }
        }), 28)
        // The total of 5 counts the direct action, the queued fragment task's run, and kinds 22,
        // 24 and 28.
        assertEquals(5, calls)
    }

    @Test
    fun targetsAreUpdated() {
        // Kind 7 marks the playback released, and kind 13 marks the storage task finished.
        assertTrue(PlaybackTask().ran(7).released)
        assertTrue(StorageTask {}.ran(13).finished)
        // Kind 13 runs the task's body. The body's exception propagates, yet finished is still set
        // afterwards.
        val failing = StorageTask { throw IllegalArgumentException() }
        fails<IllegalArgumentException>(failing, 13)
        assertTrue(failing.finished)
        // Kind 15 marks the load operation finished.
        assertTrue(LoadOperation().ran(15).finished)
        assertFalse(q_2().ran(16).visible)
        var closed = false
        // Three-byte stream whose close is recorded.
        val input = object : ByteArrayInputStream(ByteArray(3)) {
            override fun close() { closed = true }
        }
        // Kind 18 leaves no bytes available and closes the stream.
        assertEquals(0, input.ran(18).available())
        assertTrue(closed)
        // Kind 19 decrements the count once: 3 becomes 2.
        assertEquals(2, UsageCounter().apply { count = 3 }.ran(19).count)
        val relay = ResultRelay()
        // Kind 20 acts on the inner relay passed to the outer one's constructor. It sets replied
        // and leaves implemented false.
        run(ResultRelay(relay), 20)
        assertTrue(relay.replied && !relay.implemented)
        // Kind 27 closes every handle in the set.
        assertTrue(linkedSetOf(CaptureSessionHandle(), CaptureSessionHandle()).ran(27).all { it.closed })
        // Kinds 29 and 40 both reach the engine's FlutterJNI through the holder and trigger its
        // font-manager prefetch.
        for (kind in listOf(29, 40)) {
            val jni = FlutterJNI()
            run(FontPrefetchTask(EngineHolder(jni)), kind)
            assertTrue(jni.fontManagerPrefetched)
        }
    }

    @Test
    fun audioSource() {
        // Kind 4 moves state 2 to 1 and clears capturing. States 3 and 1 stay as they are and keep
        // capturing. Across the three runs exactly one line is logged, saying stop() is a no-op on
        // a released source.
        for ((from, to) in listOf(2 to 1, 3 to 3, 1 to 1)) {
            val source = AudioSourceController().apply { state = from; capturing = true }.ran(4)
            assertEquals(to, source.state)
            assertEquals(from != 2, source.capturing)
        }
        assertEquals(listOf("AudioSource is released. Calling stop() is a no-op."), logs("AudioSource"))
        // Through SourceObserver, kind 6 activates the source in states 1 and 2 but sets capturing
        // only in state 2.
        for (state in 1..2) {
            val source = AudioSourceController().apply { this.state = state }
            run(SourceObserver(source), 6)
            assertTrue(source.active)
            assertEquals(state == 2, source.capturing)
        }
    }

    @Test
    fun castOnlyKinds() {
        val owner = OwnerHandle({}, {})
        // Kind 5 accepts an OwnerHandle, and the boolean constructor overloads also run on it
        // without throwing.
        run(owner, 5)
        TaskDispatcher(owner, false).run()
        TaskDispatcher(owner, true).run()
        // Kind 5 casts its target, so PassiveTarget fails with ClassCastException. Kind 17 is the
        // reverse: it accepts PassiveTarget and rejects OwnerHandle.
        fails<ClassCastException>(PassiveTarget(), 5)
        run(PassiveTarget(), 17)
        fails<ClassCastException>(owner, 17)
    }

    @Test
    fun lifecyclePause() {
        // Kind 8 behaves as follows. Started 1 and resumed 0 sends pause and gives STARTED.
        // Started 0 and resumed 0 sends pause and stop and gives CREATED. With resumed 1 nothing
        // is sent and the registry stays at its initial INITIALIZED.
        for ((started, resumed, expected) in listOf(
            Triple(1, 0, State.STARTED), Triple(0, 0, State.CREATED), Triple(0, 1, State.INITIALIZED)
        )) {
            val owner = ProcessLifecycleOwner().apply { startedCounter = started; resumedCounter = resumed }.ran(8)
            assertEquals(expected, owner.registry.currentState)
            assertEquals(resumed == 0, owner.pauseSent)
            assertEquals(expected == State.CREATED, owner.stopSent)
        }
    }

    @Test
    fun pendingRunnable() {
        var ran = 0
        // Kind 9 runs the pending runnable once and clears it, so the second dispatch finds
        // nothing and ran stays 1.
        val runner = DeferredRunner().apply { pendingRunnable = Runnable { ran++ } }.ran(9).ran(9)
        assertEquals(1, ran)
        assertNull(runner.pendingRunnable)
        val failing = Runnable { throw IllegalStateException() }
        runner.pendingRunnable = failing
        // The runnable's exception escapes the dispatch, and the field still holds the runnable
        // afterwards.
        fails<IllegalStateException>(runner, 9)
        assertSame(failing, runner.pendingRunnable)
    }

    @Test
    fun queuesRunInOrderAndEmpty() {
        val seen = ArrayList<Any>()
        val host = ActivityHost()
        // Kinds 10 and 25 run their pending runnables in insertion order and leave the queue
        // empty.
        host.pending += listOf(Runnable { seen += 1 }, Runnable { seen += 2 })
        assertTrue(host.ran(10).pending.isEmpty())
        val jobs = JobRunner()
        jobs.pending += listOf(Runnable { seen += 3 }, Runnable { seen += 4 })
        assertTrue(jobs.ran(25).pending.isEmpty())
        assertEquals(listOf<Any>(1, 2, 3, 4), seen)
        val events = listOf(SessionEvent(), SessionEvent())
        val worker = SessionWorker(object : SessionListener {
            override fun onEvent(event: SessionEvent) { seen += event }
            override fun onError(error: SessionError) {}
            override fun applySettings(settings: Settings) {}
        })
        // Kind 11 passes each queued event to the listener's onEvent, in order, and empties the
        // worker's queue.
        worker.events += events
        seen.clear()
        assertTrue(worker.ran(11).events.isEmpty())
        assertEquals(events, seen)
    }

    @Test
    fun countdown() {
        val countdown = CountdownCompletion(2)
        // Kind 12 decrements remaining from 2 to 1, and then to 0, which completes the source task
        // successfully.
        assertEquals(1, countdown.ran(12).remaining)
        assertTrue(countdown.ran(12).source.task.isSuccessful)
        // A third run throws IllegalStateException.
        fails<IllegalStateException>(countdown, 12)
        // Remaining is -1 after the failed run, so the decrement happens before the throw.
        assertEquals(-1, countdown.remaining)
        // A cancelled countdown is left untouched at 2.
        assertEquals(2, CountdownCompletion(2).apply { cancelled = true }.ran(12).remaining)
    }

    @Test
    fun handlerThreadQuits() {
        // Kind 14 quits the thread's looper, so the thread ends within the five-second join.
        val thread = HandlerThread("t").apply { start() }.ran(14)
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun configAndCloseDone() {
        // With config-and-close both running and requested, kind 21 moves state 2 to 1 and state 6
        // to 9 and clears both flags.
        for ((from, to) in listOf(2 to 1, 6 to 9)) {
            val cam = camera(from).apply { configAndCloseRunning = true; configAndCloseRequested = true }.ran(21)
            assertEquals(to, cam.state)
            assertFalse(cam.configAndCloseRunning || cam.configAndCloseRequested)
            // With the same state restored and a session still releasing, kind 21 throws
            // IllegalStateException instead.
            cam.state = from
            cam.releasingSessions += CaptureSessionHandle()
            fails<IllegalStateException>(cam, 21)
        }
        // State 8 with no error code goes to 4 inline.
        assertEquals(4, camera(8).ran(21).state)
        val exec = ArrayList<Runnable>()
        // With errorCode 1, kind 21 posts one runnable to the controller's executor. Running it
        // leaves the state at 4.
        val failed = CameraController { exec += it }.apply { state = 8; errorCode = 1 }.ran(21)
        exec.single().run()
        assertEquals(4, failed.state)
        // State 5 is left unchanged.
        assertEquals(5, camera(5).ran(21).state)
        val log = logs("Camera").joinToString()
        // Error code 1 is logged by name as ERROR_CAMERA_IN_USE, together with the state name
        // OPENED.
        assertTrue("in error: ERROR_CAMERA_IN_USE" in log && "while in state: OPENED" in log)
    }

    @Test
    fun reopen() {
        val cam = camera(8)
        // A cancelled ReopenTask changes nothing, and the state stays 8.
        run(ReopenTask(cam.stateCallback).apply { cancelled = true }, 23)
        assertEquals(8, cam.state)
        // For states 8 and 7 with a session still releasing, kind 23 moves to 4 when activeResume
        // is set and to 3 otherwise.
        for (state in listOf(8, 7)) {
            for ((resume, expected) in listOf(true to 4, false to 3)) {
                val c = camera(state).apply { releasingSessions += CaptureSessionHandle() }
                c.stateCallback.activeResume = resume
                run(ReopenTask(c.stateCallback), 23)
                assertEquals(expected, c.state)
            }
        }
        // From state 5, kind 23 throws IllegalStateException.
        fails<IllegalStateException>(ReopenTask(camera(5).stateCallback), 23)
    }

    @Test
    fun batchingCallback() {
        val got = ArrayList<List<Any?>>()
        // With nothing pending, kind 26 delivers no batch.
        val cb = BatchingCallback { got += it }.ran(26)
        assertTrue(got.isEmpty())
        // Pending items are delivered together as one list, [1, 2], and the pending list is
        // emptied.
        cb.pending.addAll(listOf(1, 2))
        assertTrue(cb.ran(26).pending.isEmpty())
        assertEquals(listOf(listOf(1, 2)), got)
        val failing = BatchingCallback { throw IllegalStateException() }
        failing.pending += 3
        // The consumer's exception propagates, and the pending list is empty afterwards all the
        // same.
        fails<IllegalStateException>(failing, 26)
        assertTrue(failing.pending.isEmpty())
    }
}
