/*
 * Caches one Firestore client per app name in a shared map, creating and registering a client on
 * first request; each helper also keeps listener registrations that reset clears.
 */
package firebase

import camera.ListenerRegistration
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap

class FirebaseRequest(@JvmField val appName: String)

class FirebaseHelper {
    @JvmField val listeners = LinkedHashMap<String, ListenerRegistration>()

    fun reset() {
        listeners.clear()
    }

    companion object {
        /** Each client with its app's name. */
        @JvmField val instances = ConcurrentHashMap<FirebaseFirestore, String>()

        @JvmStatic
        fun getFirestore(request: FirebaseRequest): FirebaseFirestore {
            // Lookup and insert share one lock, so two callers asking for the same new name cannot
            // both create a client.
            synchronized(instances) {
                // A linear scan over values, since the map is keyed by client rather than by name.
                for ((firestore, appName) in instances) {
                    if (appName == request.appName) {
                        return firestore
                    }
                }
                val firestore = FirebaseFirestore(request.appName)
                instances[firestore] = request.appName
                return firestore
            }
        }

        @JvmStatic
        fun removeInstance(firestore: FirebaseFirestore) {
            synchronized(instances) {
                instances.remove(firestore)
            }
        }
    }
}
