// Stand-in for the Firestore client: a FirestoreEngine made on first use, its task queue, and
// termination. No server is contacted.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import engine.FirestoreEngine
import java.util.concurrent.Callable

class FirebaseFirestore(@JvmField val appName: String) {
    @JvmField val clientProvider = ClientProvider()

    fun waitForPendingWrites(): Task<*> {
        val engine = clientProvider.ensureConfigured()
        engine.ensureRunning()
        return engine.queue.enqueue(Callable { null })
    }

    fun terminate(): Task<*> {
        clientProvider.client?.terminated = true
        return Tasks.forResult(null)
    }
}

class ClientProvider {
    @JvmField var client: FirestoreEngine? = null

    @Synchronized
    fun ensureConfigured(): FirestoreEngine {
        return client ?: FirestoreEngine().also { client = it }
    }
}
