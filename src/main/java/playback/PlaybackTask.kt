/*
 * A playback task whose release only sets its released flag.
 */
package playback

class PlaybackTask {
    @JvmField var released = false

    fun release() {
        released = true
    }
}
