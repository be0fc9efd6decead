/*
 * Keeps named handles in a synchronized map: initialize replaces any handle of the same name,
 * named throws IllegalStateException when none exists, and delete removes the entry only while it
 * still maps to this handle.
 */
package firebaseapp

import java.util.Collections

class FirebaseAppHandle private constructor(private val name: String) {
    fun delete() {
        apps.remove(name, this)
    }

    companion object {
        private val apps: MutableMap<String?, FirebaseAppHandle> = Collections.synchronizedMap(HashMap())

        @JvmStatic
        fun initialize(name: String): FirebaseAppHandle {
            val app = FirebaseAppHandle(name)
            apps[name] = app
            return app
        }

        @JvmStatic
        fun named(name: String?): FirebaseAppHandle {
            return apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }
    }
}
