package profile

import java.io.Serializable

interface InstallListener {
    fun onResultReceived(number: Int, serializable: Serializable?)

    fun onDiagnosticReceived()
}
