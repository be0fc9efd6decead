/*
 * Thin Log wrappers; the debug check always uses the Camera tag, whatever the caller.
 */
package logging

import android.util.Log

object Logger {
    fun isDebugEnabled(): Boolean = Log.isLoggable("Camera", Log.DEBUG)

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
