// Stand-in for Apache Tika's external parser helper that drains and closes a process stream.
package org.apache.tika.parser.external

import java.io.InputStream

object ExternalParser {
    @JvmStatic
    fun drainAndClose(stream: InputStream) {
        stream.use { it.readBytes() }
    }
}
