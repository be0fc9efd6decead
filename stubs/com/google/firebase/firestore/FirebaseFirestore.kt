// Stand-in for the Firestore client: a FirestoreEngine made on first use, its task queue, and
// termination. No server is contacted.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import engine.FirestoreEngine
import java.util.concurrent.Callable

class FirebaseFirestore(@JvmField val appName: String) {
    @JvmField val k = ClientProvider()

    fun a(): Task<*> {
        val engine = k.R()
        engine.ensureRunning()
        return engine.queue.enqueue(Callable { null })
    }

    fun j(): Task<*> {
        (k.d as FirestoreEngine?)?.terminated = true
        return Tasks.forResult(null)
    }
}

class ClientProvider {
    @JvmField var d: Any? = null

    @Synchronized
    fun R(): FirestoreEngine {
        if (d == null) {
            d = FirestoreEngine()
        }
        return d as FirestoreEngine
    }
}
