/*
 * Declares callbacks for install result codes with optional serializable data, and for
 * diagnostics.
 */
package profile

import java.io.Serializable

interface InstallListener {
    fun onResultReceived(code: Int, data: Serializable?)

    fun onDiagnosticReceived()
}
