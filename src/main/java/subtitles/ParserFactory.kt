/*
 * Declares a factory that checks track formats, builds cue parsers and reports cue replacement
 * behaviour.
 */
package subtitles

import media.TrackFormat

interface CueParser

interface ParserFactory {
    fun supportsFormat(format: TrackFormat): Boolean

    fun createParser(format: TrackFormat): CueParser

    fun getCueReplacementBehavior(format: TrackFormat): Int
}
