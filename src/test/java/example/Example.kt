/*
 * Runs two library classes the way a caller does. First, DispatchRunnable op 10 runs on an
 * executor from CompatHelper and completes a FutureCompleter, whose get waits for that. Then
 * TaskDispatcher kind 12 runs twice on a CountdownCompletion of 2, printing remaining 1 and then
 * 0, with the task complete after the second run.
 */
package example

import app.compat.CompatHelper
import app.dispatch.TaskDispatcher
import app.work.DispatchRunnable
import executor.FutureCompleter
import tasks.CountdownCompletion
import wrapper.FutureWrapper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * Builds a few of the library's classes the way a caller does and prints what they did.
 */
fun main() {
    val helper = CompatHelper()
    val executor = helper.create() as ExecutorService
    val completer = FutureCompleter()
    executor.execute(
        DispatchRunnable(10, Callable { "computed on " + Thread.currentThread().name }, FutureWrapper(completer))
    )
    println("DispatchRunnable(10): the FutureCompleter got \"${completer.get()}\"")
    helper.close(executor)

    val countdown = CountdownCompletion(2)
    TaskDispatcher(countdown, 12).run()
    println("TaskDispatcher(countdown, 12): remaining ${countdown.remaining}, task complete ${countdown.source.task.isComplete}")
    TaskDispatcher(countdown, 12).run()
    println("TaskDispatcher(countdown, 12): remaining ${countdown.remaining}, task complete ${countdown.source.task.isComplete}")
}
