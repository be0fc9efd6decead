/*
 * Declares module selection from a source of local and remote versions; the result holds both
 * versions and a selection, each starting at zero.
 */
package modules

import android.content.Context

class SelectionResult {
    @JvmField var localVersion = 0
    @JvmField var remoteVersion = 0
    @JvmField var selection = 0
}

interface VersionPolicy {
    fun selectModule(context: Context, moduleId: String, versions: VersionSource): SelectionResult
}

interface VersionSource {
    fun getRemoteVersion(context: Context, moduleId: String, flag: Boolean): Int

    fun getLocalVersion(context: Context, moduleId: String): Int
}
