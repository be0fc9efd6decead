/*
 * Wraps a CameraManager availability callback in a plain holder.
 */
package availability

import android.hardware.camera2.CameraManager

class AvailabilityCallbackWrapper(@JvmField val callback: CameraManager.AvailabilityCallback)
