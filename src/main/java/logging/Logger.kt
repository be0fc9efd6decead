package logging

import android.util.Log

object Logger {
    fun b(): Boolean = Log.isLoggable("Camera", Log.DEBUG)

    fun j(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
