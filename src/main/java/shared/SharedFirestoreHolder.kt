/*
 * Groups a lock object with listener registrations, an optional completion subject and an untyped
 * registration.
 */
package shared

import camera.ListenerRegistration
import concurrent.CompleterSubject

class SharedFirestoreHolder {
    @JvmField val lock = Any()
    @JvmField val listeners = LinkedHashSet<ListenerRegistration>()
    @JvmField var subject: CompleterSubject? = null
    @JvmField var registration: Any? = null
}
