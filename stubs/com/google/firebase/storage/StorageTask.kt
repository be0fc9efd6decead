// Stand-in for a Firebase Storage task: run() runs its body, ensureFinalState() marks it finished.
package com.google.firebase.storage

class StorageTask(private val body: Runnable) {
    @JvmField var finished = false

    fun run() {
        body.run()
    }

    fun ensureFinalState() {
        finished = true
    }
}
