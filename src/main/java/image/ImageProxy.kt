/*
 * An image whose close only sets a flag, and a capture failure exception.
 */
package image

class ImageProxy : AutoCloseable {
    @JvmField var closed = false

    override fun close() {
        closed = true
    }
}

class CaptureFailure(message: String) : Exception(message)
