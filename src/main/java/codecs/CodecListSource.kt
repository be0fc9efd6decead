/*
 * Declares indexed access to media codec info, plus queries on codec feature support and
 * requirement and on explicit secure decoders.
 */
package codecs

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities

interface CodecListSource {
    fun getCodecCount(): Int

    fun getCodecInfoAt(index: Int): MediaCodecInfo

    fun isFeatureRequired(codecName: String, capabilities: CodecCapabilities): Boolean

    fun isFeatureSupported(feature: String, mimeType: String, capabilities: CodecCapabilities): Boolean

    fun secureDecodersExplicit(): Boolean
}
