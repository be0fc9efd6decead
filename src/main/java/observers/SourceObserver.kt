/*
 * Holds a reference to an audio source controller.
 */
package observers

import audio.AudioSourceController

class SourceObserver(@JvmField val source: AudioSourceController)
