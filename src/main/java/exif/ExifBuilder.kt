/*
 * Collects EXIF values; timestamp stays at -1 until one is set.
 */
package exif

class ExifBuilder {
    @JvmField var timestamp = -1L
}
