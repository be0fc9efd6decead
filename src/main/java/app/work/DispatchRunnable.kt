/*
 * Runs one of many small jobs, chosen by an integer opcode, and casts the untyped payloads `first`
 * and `second` to whatever that job needs. Capture-result opcodes (2–5) run on one executor and
 * re-post the actual delivery to the callback holder's executor, as a CaptureTask or as opcode 7
 * or 8. Other opcodes wrap executor work (9–11, 20), wire LiveData observers and merged sources
 * (15–17, 19), fill one-shot providers (0, 1), or tear down app and Firestore state and report
 * through a TaskCompletionSource or TaskCompletion (22–28 and the fallback). The caller must pair
 * each opcode with payloads of the expected types, or the first cast fails with
 * ClassCastException.
 */
package app.work

import livedata.LiveDataOwner
import livedata.RunnableTask
import shared.SharedFirestoreHolder
import camera.CallbackReceiver
import camera.DeferrableSurface
import camera.ListenerRegistration
import camera.LiveDataObserverWrapper
import camera.LiveDataValue
import camera.ResultDispatch
import capture.CaptureCallbackHolder
import capture.CaptureHolder
import capture.CaptureQueue
import capture.CaptureSession
import capture.CaptureTask
import executor.SemaphoreTask
import executor.ThreadPriorityTask
import transition.TransitionHolder
import state.AppMode
import state.LiveDataMerger
import state.LiveDataMerger.Source
import state.ObserverAdapter
import state.ObserverWrapper
import plugin.CallbackUtils
import plugin.ResultListener
import session.FirebaseSessionManager
import session.TaskCompletion
import future.FutureHolder
import firebase.FirebaseHelper
import firebase.FirebaseRequest
import engine.EngineTask
import engine.FirestoreEngine
import info.CameraInfoResult
import provider.ProvidedValue
import provider.ProviderCallback
import checks.Assertions
import taskutil.TaskUtils
import concurrent.CancellableFuture
import concurrent.CompleterSubject
import logging.Logger
import wrapper.FutureWrapper
import firebaseapp.FirebaseAppHandle
import image.CaptureFailure
import image.ImageProxy
import collection.LinkedEntry
import androidx.lifecycle.LiveData
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import android.graphics.Bitmap
import android.os.StrictMode
import android.view.ViewGroup
import java.io.File
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/**
 * `opcode` selects the job; `first` and `second` carry its two inputs and are never reassigned, so
 * each instance runs the same job every time it is run.
 */
class DispatchRunnable(
    val opcode: Int,
    val first: Any?,
    val second: Any?,
) : Runnable {
    override fun run() {
        // Any opcode not listed, including negative values and values above 28, falls through to
        // the `else` branch and is treated as a Firestore request.
        when (opcode) {
            0 -> {
                provideOnce()
            }

            1 -> {
                addToCollection()
            }

            2 -> {
                val holder = first as CaptureHolder
                val session = holder.session
                Logger.isDebugEnabled()
                // An aborted session still owns the ImageProxy handed to this path, so it is
                // closed here because nothing downstream will receive it.
                if (session.aborted) {
                    (second as ImageProxy).close()
                    return
                }
                // The capture future must already be done before a final result is accepted; if it
                // is not, checkState fails with the given message and the session is not marked
                // complete.
                Assertions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    session.capture.future.isDone
                )
                // The session is marked complete before the result is posted, so it is complete by
                // the time the callback executor runs the task.
                session.markComplete()
                val executor = session.callbackHolder.executor
                // The CaptureTask's third argument is 0 for an ImageProxy here and 1 for a Bitmap
                // in opcode 4.
                val task = CaptureTask(session.callbackHolder, second as ImageProxy?, 0)
                executor.execute(task)
            }

            // This mirrors opcode 2, but there is no image to close on abort, and success is
            // delivered by re-posting this class as opcode 8 on the callback executor.
            3 -> {
                val holder = first as CaptureHolder
                val session = holder.session
                Logger.isDebugEnabled()
                if (session.aborted) {
                    return
                }
                Assertions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    session.capture.future.isDone
                )
                session.markComplete()
                val executor = session.callbackHolder.executor
                val task = DispatchRunnable(
                    8,
                    session.callbackHolder,
                    second as com.google.android.gms.common.api.internal.a_2?
                )
                executor.execute(task)
            }

            // Unlike opcodes 2, 3 and 5, this path neither checks the capture future nor marks the
            // session complete, so it does not end the session.
            4 -> {
                val holder = first as CaptureHolder
                val session = holder.session
                Logger.isDebugEnabled()
                if (session.aborted) {
                    return
                }
                val executor = session.callbackHolder.executor
                val task = CaptureTask(session.callbackHolder, second as Bitmap?, 1)
                executor.execute(task)
            }

            5 -> {
                val holder = first as CaptureHolder
                val session = holder.session
                Logger.isDebugEnabled()
                if (session.aborted) {
                    return
                }
                Assertions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    session.capture.future.isDone
                )
                session.markComplete()
                // The failure is handed on as opcode 7, which sends it to the single registered
                // callback's listener.
                val result = second as CaptureFailure?
                Logger.isDebugEnabled()
                val executor = session.callbackHolder.executor
                val task = DispatchRunnable(7, session.callbackHolder, result)
                executor.execute(task)
            }

            6 -> {
                val queue = first as CaptureQueue
                // Removes the session from the queue's `sessions` collection.
                queue.sessions.remove(second as CaptureSession?)
            }

            7 -> {
                val holder = first as CaptureCallbackHolder
                // A missing callback is an error here: the job throws IllegalStateException
                // instead of dropping the failure.
                val callback = holder.callback
                    ?: throw IllegalStateException("One and only one callback is allowed.")
                CallbackUtils.sendError(
                    second as CaptureFailure?,
                    callback.listener
                )
            }

            8 -> {
                val holder = first as CaptureCallbackHolder
                val callback = holder.callback
                // Both the callback and the result payload must be non-null, or requireNonNull
                // throws NullPointerException before anything is sent.
                Objects.requireNonNull(callback)
                Objects.requireNonNull(second as com.google.android.gms.common.api.internal.a_2?)
                // The success value sent is the absolute path of the callback's file, not the
                // result payload itself.
                CallbackUtils.sendSuccess(
                    (callback!!.file as File).absolutePath,
                    callback.listener
                )
            }

            9 -> {
                val wrapper = first as ThreadPriorityTask
                // Priority and thread policy are set on the current worker thread before the
                // wrapped runnable runs, and this code does not restore either afterwards.
                android.os.Process.setThreadPriority(wrapper.priority)
                val policy = wrapper.threadPolicy
                // With a null policy, the thread keeps whatever StrictMode policy it already had.
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (second as Runnable).run()
            }

            10 -> {
                val callable = first as Callable<*>
                val handle = (second as FutureWrapper).completer
                try {
                    // Whatever the callable returns, or any Exception it throws, settles the
                    // completer; an Error is not caught and leaves the completer unset.
                    handle.set(callable.call())
                } catch (e: Exception) {
                    handle.setException(e)
                }
            }

            11 -> {
                val runnable = second as Runnable
                val semaphoreTask = first as SemaphoreTask
                val semaphore = semaphoreTask.semaphore
                try {
                    // The permit is released in `finally`, so a throwing runnable still frees its
                    // slot, and scheduleNext runs only after that release.
                    runnable.run()
                } finally {
                    semaphore.release()
                    semaphoreTask.scheduleNext()
                }
            }

            12 -> {
                removeAndRelease()
            }

            13 -> {
                val callbackReceiver = second as CallbackReceiver
                val dispatch = first as ResultDispatch
                try {
                    // Reading the future's value can throw ExecutionException or
                    // InterruptedException, which both go to onFailure; any other exception
                    // propagates out of run.
                    callbackReceiver.onSuccess(dispatch.future.value)
                } catch (e: ExecutionException) {
                    callbackReceiver.onFailure(e)
                } catch (e: InterruptedException) {
                    callbackReceiver.onFailure(e)
                }
            }

            14 -> {
                checkSurfaceTermination()
            }

            15 -> {
                // Removal happens only when a wrapper was passed; a null wrapper leaves the
                // observers unchanged.
                val liveData = (first as LiveDataOwner).liveData
                (second as LiveDataObserverWrapper?)?.let { liveData.removeObserver(it) }
            }

            16 -> {
                val liveData = (first as LiveDataOwner).liveData
                val dataValue = liveData.value as LiveDataValue?
                val handle = second as CompleterSubject
                // A LiveData with no value fails the handle; once a LiveDataValue exists, its
                // wrapped value completes the handle even if that value is null.
                if (dataValue == null) {
                    handle.fail(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    handle.complete(dataValue.value)
                }
            }

            17 -> {
                val wrapper = first as LiveDataObserverWrapper
                // The active flag is read at delivery time, so a value posted before the wrapper
                // was deactivated is dropped instead of reaching the observer.
                if (wrapper.active.get()) {
                    val dataValue = second as LiveDataValue
                    wrapper.observer.onValue(dataValue.value)
                }
            }

            18 -> {
                val container = first as ViewGroup
                val holder = second as TransitionHolder
                // The view transition is ended on the container before the transition state is
                // completed with null.
                container.endViewTransition(null)
                val transitionState = holder.transitionState
                transitionState.complete(null)
            }

            19 -> {
                // A fresh adapter is built on every run, and the check at the end compares an
                // existing source's observer with it by identity.
                val observerWrapper = ObserverWrapper(first as LiveDataMerger, 0)
                val observerAdapter = ObserverAdapter(observerWrapper)
                val liveDataMerger = first as LiveDataMerger
                // A null source fails fast with NullPointerException before the linked map is
                // touched.
                val source = second as LiveData<*>? ?: throw NullPointerException("source cannot be null")
                val newObserver = Source(source, observerAdapter)
                val sources = liveDataMerger.sources
                // A hit yields the Source already stored; a miss appends a new entry and leaves
                // `existing` null.
                val entry = sources.get(source)
                val existing = if (entry != null) {
                    entry.value as Source?
                } else {
                    // Append a new entry at the end of the linked map.
                    val newEntry = LinkedEntry(source, newObserver)
                    // The size is increased before the new entry is linked in, so the count
                    // includes it.
                    sources.size++
                    val last = sources.end
                    // With an empty list, the new entry becomes both start and end.
                    if (last == null) {
                        sources.start = newEntry
                        sources.end = newEntry
                        null
                    } else {
                        // Otherwise the entry is doubly linked after the old end and becomes the
                        // new end, keeping insertion order.
                        last.next = newEntry
                        newEntry.previous = last
                        sources.end = newEntry
                        null
                    }
                }
                if (existing != null && existing.observer !== observerAdapter) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                }
                // Only reaches the source when it was newly added and the merger has active
                // observers.
                if (existing == null && liveDataMerger.hasActiveObservers()) {
                    // The source is observed forever, without a lifecycle, so the merger receives
                    // its updates until the observer is removed elsewhere.
                    source.observeForever(newObserver)
                }
            }

            20 -> {
                val task = first as RunnableTask?
                val latch = second as CountDownLatch
                try {
                    // The latch is counted down in `finally`, so a thread waiting on it is
                    // released even if the task throws or is null.
                    task!!.run()
                } finally {
                    latch.countDown()
                }
            }

            21 -> {
                val holder = first as FutureHolder
                val listener = second as ResultListener
                try {
                    // holder.get() can block until the result is ready; interruption and execution
                    // failures are both sent to the listener as errors.
                    CallbackUtils.sendSuccess(holder.get() as CameraInfoResult?, listener)
                } catch (e: InterruptedException) {
                    CallbackUtils.sendError(e, listener)
                } catch (e: ExecutionException) {
                    CallbackUtils.sendError(e, listener)
                }
            }

            22 -> {
                val completion = second as TaskCompletionSource<Any?>
                val manager = first as FirebaseSessionManager
                try {
                    // The result is set only if tearDown and clearing the shared cache both
                    // succeed; the first exception goes to the completion instead.
                    manager.tearDown()
                    FirebaseSessionManager.cache.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            23 -> {
                val subject = first as CompleterSubject
                // The subject is completed before the future is cancelled, with interruption
                // allowed.
                subject.complete(null)
                val future = second as CancellableFuture
                future.cancel(true)
            }

            24 -> {
                val appName = first as String?
                val completion = second as TaskCompletionSource<Any?>
                try {
                    // A failed lookup by name settles the completion with an exception, while an
                    // IllegalStateException from delete is swallowed and still counts as success.
                    val firebaseAppHandle = FirebaseAppHandle.named(appName)
                    try {
                        firebaseAppHandle.delete()
                    } catch (e: IllegalStateException) {
                        // Ignored.
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            25 -> {
                val request = first as FirebaseRequest
                val completion = second as TaskCompletion
                try {
                    // Tasks.await blocks this thread until pending writes are done; its failures,
                    // including being called on the main thread, are reported through the
                    // completion.
                    Tasks.await(FirebaseHelper.getFirestore(request).waitForPendingWrites())
                    completion.success(null)
                } catch (e: Exception) {
                    TaskUtils.reportError(completion, e)
                }
            }

            26 -> {
                awaitAndReportTask()
            }

            27 -> {
                val enabled = first as Boolean?
                val completion = second as TaskCompletion
                try {
                    // True maps to mode 1 and false to mode 2; a null flag throws at `!!` and is
                    // reported through the completion like any other exception.
                    if (enabled!!) {
                        AppMode.mode = 1
                    } else {
                        AppMode.mode = 2
                    }
                    completion.success(null)
                } catch (e: Exception) {
                    TaskUtils.reportError(completion, e)
                }
            }

            28 -> {
                awaitFirestoreTermination()
            }

            else -> {
                val request = first as FirebaseRequest
                val completion = second as TaskCompletion
                try {
                    val clientProvider = FirebaseHelper.getFirestore(request).clientProvider
                    val task: Task<*>
                    // Start and enqueue happen under the client provider's lock. The wait happens
                    // outside it, so waiting does not hold the lock. This branch enqueues
                    // EngineTask 1 and awaitAndReportTask enqueues 2.
                    synchronized(clientProvider) {
                        clientProvider.ensureConfigured()
                        val engine = clientProvider.client as FirestoreEngine
                        engine.ensureRunning()
                        task = engine.queue.enqueue(EngineTask(engine, 1))
                    }
                    // The await runs after the lock is released; a failed engine task surfaces
                    // here as an exception and is reported through `reportError`.
                    Tasks.await(task)
                    completion.success(null)
                } catch (e: Exception) {
                    TaskUtils.reportError(completion, e)
                }
            }
        }
    }

    private fun provideOnce() {
        // The provider sentinel is checked before the lock is taken, and a second call after a
        // value is stored throws.
        val holder = first as ProvidingHolder
        val value = second as ProvidedValue
        if (holder.state !== ProvidingHolder.NOT_PROVIDED) {
            throw IllegalStateException("provide() can be called only once.")
        }
        val callback: ProviderCallback?
        synchronized(holder) {
            // The callback is taken and cleared under the lock together with the state change, so
            // this path invokes it at most once.
            callback = holder.callback
            holder.callback = null
            holder.state = value
        }
        // Outside the lock.
        callback?.onProvide(value)
    }

    /**
     * Until `result` exists, provided values are buffered in `pending`; after that, each value's
     * `get()` is appended directly, and both branches run under the holder's lock.
     */
    private fun addToCollection() {
        val holder = first as CollectingHolder
        val value = second as ProvidedValue
        synchronized(holder) {
            if (holder.result == null) {
                holder.pending.add(value)
            } else {
                holder.result!!.add(value.get())
            }
        }
    }

    private fun checkSurfaceTermination() {
        val surface = first as DeferrableSurface
        val stackTraceError = second as String?

        try {
            // Waits on termination before decrementing the count. On any exception the count is not
            // decremented. The error is logged with the given stack trace, then rethrown as
            // IllegalArgumentException with the original cause.
            surface.terminationFuture.get()
            // decrementAndGet returns the used count after this surface is removed, so 3 used and
            // 5 total is logged as 2 and 5.
            surface.logSurfaceCounts(
                DeferrableSurface.usedCount.decrementAndGet(),
                DeferrableSurface.totalCount.get(),
                "Surface terminated"
            )
        } catch (e: Exception) {
            // The error is logged with the caller's stack trace text before the surface lock is
            // taken.
            Logger.error("DeferrableSurface", "Unexpected surface termination for $surface\nStack Trace:\n$stackTraceError")
            // Closed state and use count are read under the surface lock so the message shows one
            // consistent snapshot.
            synchronized(surface.lock) {
                val message = String.format(
                    "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                    surface, surface.closed, surface.useCount
                )
                throw IllegalArgumentException(message, e)
            }
        }
    }

    private fun removeAndRelease() {
        val holder = first as SharedFirestoreHolder
        val listener = second as ListenerRegistration

        synchronized(holder.lock) {
            // When this removes the last listener, the subject is completed and it and the
            // registration are cleared, so the next listener starts from empty fields; `subject`
            // must be non-null whenever listeners were present.
            holder.listeners.remove(listener)
            if (holder.listeners.isEmpty()) {
                holder.subject!!.complete(null)
                holder.subject = null
                holder.registration = null
            }
        }
    }

    private fun awaitFirestoreTermination() {
        val helper = first as FirebaseHelper
        val completion = second as TaskCompletionSource<Any?>

        try {
            // Each instance is terminated and awaited in turn while the instance map stays locked,
            // and it is removed only after its termination finishes.
            synchronized(FirebaseHelper.instances) {
                for (entry in FirebaseHelper.instances.entries) {
                    val firestore = entry.key
                    val termFuture = firestore.terminate()
                    Tasks.await(termFuture)
                    FirebaseHelper.removeInstance(firestore)
                }
            }
            // The helper is reset and the result set only after every instance is terminated; any
            // failure skips the reset and goes to setException.
            helper.reset()
            completion.setResult(null)
        } catch (e: Exception) {
            completion.setException(e)
        }
    }

    private fun awaitAndReportTask() {
        val request = first as FirebaseRequest
        val completion = second as TaskCompletion

        try {
            val clientProvider = FirebaseHelper.getFirestore(request).clientProvider
            val task: Task<*>
            synchronized(clientProvider) {
                clientProvider.ensureConfigured()
                val engine = clientProvider.client as FirestoreEngine
                engine.ensureRunning()
                // Engine startup and the enqueue happen under the provider's lock, so concurrent
                // requests cannot configure or start the engine twice.
                task = engine.queue.enqueue(EngineTask(engine, 2))
            }
            // Waiting on the task outside the lock lets other requests use the provider meanwhile;
            // failures are reported through `reportError`.
            Tasks.await(task)
            completion.success(null)
        } catch (e: Exception) {
            TaskUtils.reportError(completion, e)
        }
    }
}
