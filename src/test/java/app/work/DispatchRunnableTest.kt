/*
 * Exercises DispatchRunnable, which takes an operation number and two arguments and, when run,
 * performs the operation that number selects on them. Tests call it through job, and fails checks
 * the thrown type and, when given, its message. Capture operations report to the shared Rec and
 * post their callbacks to queued. drain runs those callbacks later, so a test can show nothing was
 * reported beforehand. reset clears the static Firebase caches, the app mode and the
 * DeferrableSurface counters before every test, because several operations read or change them.
 */
package app.work

import android.graphics.Bitmap
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import camera.CallbackReceiver
import camera.DeferrableSurface
import camera.ListenerRegistration
import camera.LiveDataObserverWrapper
import camera.LiveDataValue
import camera.ResultDispatch
import capture.CaptureCallback
import capture.CaptureCallbackHolder
import capture.CaptureHolder
import capture.CaptureQueue
import capture.CaptureSession
import capture.PendingCapture
import com.google.android.gms.common.api.internal.a_2
import com.google.android.gms.tasks.TaskCompletionSource
import concurrent.CancellableFuture
import concurrent.CompleterSubject
import config.Settings
import engine.FirestoreEngine
import executor.FutureCompleter
import executor.SemaphoreTask
import executor.ThreadPriorityTask
import firebase.FirebaseHelper
import firebase.FirebaseRequest
import firebaseapp.FirebaseAppHandle
import future.FutureHolder
import image.CaptureFailure
import image.ImageProxy
import info.CameraInfoResult
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import livedata.LiveDataOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.ResultListener
import provider.ProvidedValue
import session.FirebaseSessionManager
import session.SessionError
import session.SessionEvent
import session.SessionListener
import session.SessionWorker
import shared.SharedFirestoreHolder
import state.AppMode
import state.LiveDataMerger
import transition.TransitionHolder
import wrapper.FutureWrapper

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * Records every success and error in arrival order. The CallbackReceiver methods route into
     * the same lists, so one instance serves both interfaces.
     */
    private class Rec : ResultListener, CallbackReceiver {
        val ok = ArrayList<Any?>()
        val err = ArrayList<Throwable?>()
        override fun success(result: Any?) { ok += result }
        override fun error(error: Throwable?) { err += error }
        override fun onSuccess(value: Any?) = success(value)
        override fun onFailure(t: Throwable) = error(t)
    }

    /**
     * JUnit makes a new test instance per method, so rec and queued start empty in every test.
     */
    private val rec = Rec()
    private val queued = ArrayList<Runnable>()
    /**
     * Op 3 reports this file's absolute path as its success value.
     */
    private val file = File("a")

    @Before
    fun reset() {
        FirebaseHelper.instances.clear()
        FirebaseSessionManager.cache.clear()
        AppMode.mode = 0
        // Op 14 reads these counters: with 2 used and 3 total, one normal termination logs
        // used_surfaces=1.
        DeferrableSurface.usedCount.set(2)
        DeferrableSurface.totalCount.set(3)
    }

    /**
     * Runs on the calling thread, so any exception reaches the test directly.
     */
    private fun job(op: Int, a: Any?, b: Any?) = DispatchRunnable(op, a, b).run()

    private inline fun <reified T : Throwable> fails(op: Int, a: Any?, b: Any?, message: String? = null) =
        assertThrows(T::class.java) { job(op, a, b) }.also { if (message != null) assertEquals(message, it.message) }

    /**
     * Runs a copy of the queue and clears the original first. Work queued during the run waits for
     * the next drain instead of changing the list being iterated.
     */
    private fun drain() = ArrayList(queued).also { queued.clear() }.forEach { it.run() }

    /**
     * When done is true the capture's future is already complete. Its callback holder posts to
     * queued and reports to rec for file.
     */
    private fun cap(done: Boolean, aborted: Boolean = false) = CaptureHolder(
        CaptureSession(
            PendingCapture(CompletableFuture<Any>().apply { if (done) complete(1) }),
            CaptureCallbackHolder({ queued += it }, CaptureCallback(rec, file)),
        ).also { it.aborted = aborted }
    )

    // Runs op on an aborted capture, then a live one whose result waits for drain().
    private fun captured(op: Int, done: Boolean, sent: Any?): CaptureSession {
        // The aborted capture reports nothing, even after drain: each caller then finds exactly
        // one result in rec.
        job(op, cap(done, true), sent)
        val live = cap(done).also { job(op, it, sent) }
        // Nothing arrives from either capture until the posted callback runs.
        assertEquals(0, rec.ok.size + rec.err.size)
        drain()
        return live.session
    }

    // Tasks.await refuses the main thread, the test's thread under Robolectric.
    private fun off(body: () -> Unit) = Thread(body).apply { start() }.finish()

    /**
     * Waits up to ten seconds and fails if the thread is still alive.
     */
    private fun Thread.finish() = join(10_000).also { assertFalse(isAlive) }

    @Test
    fun provideD0AndCollectD1() {
        val got = ArrayList<Any?>()
        val holder = ProvidingHolder { got += it }
        val value = ProvidedValue { 1 }
        // Op 0 stores the value as the holder's state, passes it once to the callback and then
        // clears the callback. got has one entry, followed by the state and the null callback.
        job(0, holder, value)
        assertEquals(listOf(value, value, null), got + holder.state + holder.callback)
        fails<IllegalStateException>(0, holder, value, "provide() can be called only once.")
        // With no callback, the value is still stored.
        val unheard = ProvidingHolder(null)
        job(0, unheard, value)
        assertEquals(value, unheard.state)
        val collecting = CollectingHolder()
        // Op 1 adds the ProvidedValue itself to pending while result is null. Once result exists,
        // it adds the value produced instead, "y".
        job(1, collecting, value)
        collecting.result = LinkedHashSet()
        job(1, collecting, ProvidedValue { "y" })
        assertEquals(setOf(value) to setOf("y"), collecting.pending to collecting.result)
    }

    @Test
    fun imageCapturedD2() {
        val early = cap(false)
        // Op 2 throws IllegalStateException on a capture whose future has not completed.
        fails<IllegalStateException>(2, early, ImageProxy())
        val image = ImageProxy()
        // With the future completed, op 2 marks the live session complete, closes the image and
        // reports it. The early capture stays incomplete.
        assertTrue(captured(2, true, image).complete && image.closed && !early.session.complete)
        assertEquals(listOf(image), rec.ok)
    }

    @Test
    fun fileSavedD3AndSuccessD8() {
        // Op 3 completes the session and reports the file's absolute path.
        assertTrue(captured(3, true, a_2()).complete)
        assertEquals(listOf(file.absolutePath), rec.ok)
        // Op 8 throws NullPointerException on a holder with no callback.
        fails<NullPointerException>(8, CaptureCallbackHolder({}, null), a_2())
    }

    @Test
    fun bitmapD4() {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Op 4 reports the bitmap even though the future never completed, and leaves the session
        // incomplete.
        assertFalse(captured(4, false, bitmap).complete)
        assertEquals(listOf(bitmap), rec.ok)
    }

    @Test
    fun captureFailedD5AndErrorD7() {
        val failure = CaptureFailure("lens")
        // Op 5 reports the failure through the error side and completes the session.
        assertTrue(captured(5, true, failure).complete)
        assertEquals(listOf(failure), rec.err)
        // Op 7 throws with this message on a holder with no callback.
        fails<IllegalStateException>(7, CaptureCallbackHolder({}, null), failure, "One and only one callback is allowed.")
    }

    @Test
    fun queueD6() {
        val (a, b) = cap(true).session to cap(true).session
        val queue = CaptureQueue().apply { sessions += listOf(a, b) }
        // Op 6 removes only the given session from the queue.
        job(6, queue, a)
        assertEquals(listOf(b), queue.sessions)
    }

    @Test
    fun threadPriorityD9() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen: Any? = null
        // The thread returned by newThread sets the given priority and StrictMode policy before
        // running the body, which reads both back. The policies are compared through toString.
        ThreadPriorityTask(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread {
            seen = Process.getThreadPriority(Process.myTid()) to StrictMode.getThreadPolicy().toString()
        }.apply { start() }.finish()
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND to policy.toString(), seen)
    }

    @Test
    fun callableD10() {
        val (done, failed) = List(2) { FutureCompleter() }
        val boom = IOException()
        // Op 10 completes the completer with the Callable's value, 5, or exceptionally with the
        // IOException it throws. handle maps each outcome to that value or throwable.
        job(10, Callable { 5 }, FutureWrapper(done))
        job(10, Callable { throw boom }, FutureWrapper(failed))
        assertEquals(listOf(5, boom), listOf(done, failed).map { it.handle { r, t -> t ?: r }.get() })
    }

    @Test
    fun limitedExecutorD11() {
        val order = ArrayList<Int>()
        // One permit: a second task is held back until the first releases the permit.
        val limited = SemaphoreTask({ queued += it }, 1)
        limited.execute { order += 1; throw IllegalStateException() }
        limited.execute { order += 2 }
        // Only the first task has reached the underlying executor.
        assertEquals(1, queued.size)
        // The first task's exception propagates, yet its permit is released and the second task is
        // queued. drain runs that task, and the permit count returns to 1.
        assertThrows(IllegalStateException::class.java) { queued.removeAt(0).run() }
        drain()
        assertEquals(listOf(1, 2, 1), order + limited.semaphore.availablePermits())
    }

    @Test
    fun removeListenerD12() {
        val (a, b) = ListenerRegistration() to ListenerRegistration()
        val subject = CompleterSubject()
        val holder = SharedFirestoreHolder().apply { listeners += listOf(a, b); this.subject = subject; registration = 1 }
        fun state() = listOf(holder.listeners, holder.subject, holder.registration, subject.getNow(0))
        // Removing one of two listeners keeps the subject and registration, and the subject stays
        // incomplete (getNow gives the default 0).
        job(12, holder, a)
        assertEquals(listOf(setOf(b), subject, 1, 0), state())
        // Removing the last listener clears the subject and registration and completes the subject
        // with null.
        job(12, holder, b)
        assertEquals(listOf(setOf<Any>(), null, null, null), state())
    }

    @Test
    fun futureResultsD13AndD21() {
        val boom = RuntimeException()
        val failed = CancellableFuture().apply { completeExceptionally(boom) }
        val info = CameraInfoResult()
        job(13, ResultDispatch(CancellableFuture().apply { complete(7) }), rec)
        job(13, ResultDispatch(failed), rec)
        job(21, FutureHolder(CompletableFuture.completedFuture(info)), rec)
        job(21, FutureHolder(failed), rec)
        // Ops 13 and 21 forward a completed value to success and a failure to error. The error
        // arrives as an ExecutionException, as Future.get produces, whose cause is the original
        // exception.
        assertEquals(listOf(7, info, boom, boom), rec.ok + rec.err.map { (it as ExecutionException).cause })
    }

    @Test
    fun surfaceTerminationD14() {
        // For a normal termination, op 14 logs one debug line with the counters and lowers used
        // from 2 to 1. The third argument is the trace text, which is logged only on failure.
        job(14, DeferrableSurface().apply { terminationFuture.complete(null) }, "trace")
        val boom = RuntimeException()
        // On a failed termination, op 14 logs the trace under "Stack Trace:" and throws
        // IllegalArgumentException, with the original exception two causes down. The used count
        // stays 1.
        val e = fails<IllegalArgumentException>(14, DeferrableSurface().apply { terminationFuture.completeExceptionally(boom) }, "at X")
        assertTrue(e.message!!.endsWith("terminated with unexpected exception."))
        assertEquals(boom to 1, e.cause!!.cause to DeferrableSurface.usedCount.get())
        // substringAfter drops each message's first line, leaving the part the test checks.
        val logs = ShadowLog.getLogsForTag("DeferrableSurface").map { it.type to it.msg.substringAfter("\n") }
        val ok = Log.DEBUG to "Surface terminated[total_surfaces=3, used_surfaces=1]"
        assertEquals(listOf(ok, Log.ERROR to "Stack Trace:\nat X"), logs)
    }

    @Test
    fun observersD15AndD17() {
        val got = ArrayList<Any?>()
        val live = MutableLiveData<Any?>()
        val wrapper = LiveDataObserverWrapper({ queued += it }) { got += it }
        live.observeForever(wrapper)
        live.setValue(LiveDataValue("a"))
        drain()
        // After op 15, the wrapper no longer gets changes, so "b" never reaches got.
        job(15, LiveDataOwner(live), wrapper)
        live.setValue(LiveDataValue("b"))
        drain()
        wrapper.active.set(false)
        // With active false, op 17 drops "c".
        job(17, wrapper, LiveDataValue("c"))
        assertEquals(listOf("a"), got)
    }

    @Test
    fun currentValueD16() {
        val live = MutableLiveData<Any?>()
        val got = listOf(null, LiveDataValue("v"), LiveDataValue(null)).map { v ->
            if (v != null) live.setValue(v)
            // Op 16 completes the subject with the content of the LiveData's current value, null
            // for LiveDataValue(null). Before any value is set, it completes the subject with
            // IllegalStateException.
            CompleterSubject().also { job(16, LiveDataOwner(live), it) }.handle { r, t -> t ?: r }.getNow(0)
        }
        assertEquals(listOf("v", null), got.drop(1))
        assertEquals("Observable has not yet been initialized with a value.", (got[0] as IllegalStateException).message)
    }

    @Test
    fun endViewTransitionD18() {
        var ended = false
        val container = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            override fun endViewTransition(view: View?) = super.endViewTransition(view).also { ended = true }
        }
        val state = CompleterSubject()
        // Op 18 ends the container's view transition and completes the holder's state with null.
        job(18, container, TransitionHolder(state))
        assertEquals(true to null, ended to state.getNow(0))
    }

    @Test
    fun addSourceD19() {
        val merger = LiveDataMerger()
        val (s1, s2, s3) = List(3) { MutableLiveData<Any?>() }
        // Sources are kept in the order added. While the merger has no observer, s1 has none
        // either and the merger's value stays null.
        job(19, merger, s1)
        job(19, merger, s2)
        s1.setValue("a")
        val src = merger.sources
        assertEquals(listOf(2, s1, s2, false, null), listOf(src.size, src.start!!.key, src.end!!.key, s1.hasActiveObservers(), merger.value))
        // Once the merger is observed, it picks up s1's current value, and later sources feed it
        // too.
        merger.observeForever {}
        assertEquals("a", merger.value)
        job(19, merger, s3)
        s3.setValue("c")
        assertEquals("c", merger.value)
        // Adding a source that is already present fails with this message, and a null source fails
        // with NullPointerException.
        fails<IllegalArgumentException>(19, merger, s1, "This source was already added with the different observer")
        fails<NullPointerException>(19, merger, null, "source cannot be null")
    }

    @Test
    fun taskAndLatchD20() {
        val latches = List(3) { CountDownLatch(1) }
        var inTask = -1L
        // Op 20 runs the task before counting down: inside the task the count is still 1.
        job(20, Runnable { inTask = latches[0].count }, latches[0])
        // A throwing task and a null task both still leave their latch at 0.
        fails<IllegalStateException>(20, Runnable { throw IllegalStateException() }, latches[1])
        fails<NullPointerException>(20, null, latches[2])
        assertEquals(listOf(1L, 0L, 0L, 0L), listOf(inTask) + latches.map { it.count })
    }

    @Test
    fun sessionManagerD22() {
        val cache = FirebaseSessionManager.cache
        val sizes = ArrayList<Any?>()
        val boom = RuntimeException()
        val worker = SessionWorker(object : SessionListener {
            // Records the cache size on every event and throws from the second event on.
            override fun onEvent(event: SessionEvent) { sizes += cache.size; if (sizes.size > 1) throw boom }
            override fun onError(error: SessionError) {}
            override fun applySettings(settings: Settings) {}
        })
        cache["a"] = worker.apply { events += SessionEvent() }
        val (done, failed) = List(2) { TaskCompletionSource<Any?>() }
        // Op 22 delivers the cached worker's events and completes done with null.
        job(22, FirebaseSessionManager(), done)
        cache["b"] = worker.apply { events += SessionEvent() }
        // The size is 1 again, so the first run's entry was gone. The listener's exception goes to
        // failed rather than propagating.
        job(22, FirebaseSessionManager(), failed)
        assertEquals(listOf(1, 1, null, boom), sizes + done.task.result + failed.task.exception)
    }

    @Test
    fun completeAndCancelD23() {
        val subject = CompleterSubject()
        val future = CancellableFuture()
        var cancelledFirst: Boolean? = null
        subject.thenRun { cancelledFirst = future.isCancelled }
        // Op 23 completes the subject with null before cancelling the future, so the dependent
        // action sees the future not yet cancelled.
        job(23, subject, future)
        assertEquals(listOf(false, null, true), listOf(cancelledFirst, subject.getNow(0), future.isCancelled))
    }

    @Test
    fun deleteAppD24() {
        FirebaseAppHandle.initialize("d24")
        // Op 24 deletes the named app: the first call succeeds with null. A repeat for the same
        // name, and a call for an unknown name, both fail with IllegalStateException.
        val tasks = listOf("d24", "d24", "none").map { TaskCompletionSource<Any?>().also { t -> job(24, it, t) }.task }
        assertNull(tasks[0].result)
        assertTrue(tasks.drop(1).all { it.exception is IllegalStateException })
    }

    @Test
    fun engineJobsD25D26D29() {
        // networkEnabled starts false only for op 29. Op 25 leaves it true, op 26 turns it off and
        // op 29 turns it on.
        for ((op, net) in listOf(25 to null, 26 to false, 29 to true)) {
            val r = Rec()
            val request = FirebaseRequest("app$op")
            val engine = FirebaseHelper.getFirestore(request).clientProvider.ensureConfigured().apply { networkEnabled = net != true }
            // The job may report only after this task has run.
            val gate = CountDownLatch(1)
            engine.queue.enqueue(Callable { gate.await() })
            // Waits up to ten seconds for the job's thread to block behind the gate, then checks
            // nothing was reported yet.
            val t = Thread { job(op, request, r) }.apply { start() }
            val end = System.nanoTime() + 10_000_000_000
            while (t.isAlive && t.state != Thread.State.WAITING && System.nanoTime() < end) Thread.yield()
            assertTrue(r.ok.isEmpty())
            gate.countDown()
            t.finish()
            // After terminate, the same op reports one IllegalStateException, while the first
            // run's success stays as null.
            FirebaseHelper.getFirestore(request).terminate()
            off { job(op, request, r) }
            assertEquals(listOf(net ?: true, null), listOf(engine.networkEnabled) + r.ok)
            assertTrue(r.err.single() is IllegalStateException)
        }
    }

    @Test
    fun appModeD27() {
        // Op 27 sets mode 1 for true and 2 for false. For null it reports NullPointerException and
        // leaves mode 2.
        assertEquals(listOf(1, 2, 2), listOf(true, false, null).map { job(27, it, rec); AppMode.mode })
        assertEquals(listOf(null, null), rec.ok)
        assertTrue(rec.err.single() is NullPointerException)
    }

    @Test
    fun terminateAllD28() {
        val clients = listOf("a", "b").map { FirebaseHelper.getFirestore(FirebaseRequest(it)).apply { clientProvider.ensureConfigured() } }
        val helper = FirebaseHelper().apply { listeners["x"] = ListenerRegistration() }
        val done = TaskCompletionSource<Any?>()
        // Op 28 terminates every created Firestore engine, empties the instance map and the
        // helper's listeners, and completes the task with null.
        off { job(28, helper, done) }
        assertTrue(FirebaseHelper.instances.isEmpty() && helper.listeners.isEmpty())
        assertTrue(clients.all { (it.clientProvider.client as FirestoreEngine).terminated })
        assertNull(done.task.result)
    }
}
