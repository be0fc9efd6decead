package taskutil

import session.TaskCompletion
import java.util.concurrent.ExecutionException

object TaskUtils {
    /**
     * Reports what a task failed with: the cause of an ExecutionException (as Tasks.await wraps
     * it), else e itself.
     */
    fun reportError(completion: TaskCompletion, e: Exception) {
        completion.error(if (e is ExecutionException) e.cause else e)
    }
}
