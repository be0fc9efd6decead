// Stand-in for the Flutter engine's native bridge; the engine itself is not rebuilt here.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
