/*
 * Records a method call's reply: success stores the value and marks it replied, notImplemented
 * marks it replied but unimplemented; a helper copies a capture timestamp into EXIF.
 */
package bridge

import capture.CaptureResultSource
import exif.ExifBuilder

/**
 * The reply end of a method call.
 */
class ResultRelay(@JvmField val delegate: Any? = null) {
    @JvmField var replied = false
    @JvmField var reply: Any? = null
    @JvmField var implemented = true

    fun success(result: Any?) {
        replied = true
        reply = result
    }

    fun notImplemented() {
        replied = true
        implemented = false
    }
}

object CaptureResultDefaults {
    fun populateExifData(source: CaptureResultSource, builder: ExifBuilder) {
        builder.timestamp = source.getTimestamp()
    }
}
