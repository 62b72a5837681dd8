package nl.obdebex.android

import android.hardware.Camera
import com.google.android.gms.vision.CameraSource

/**
 * Applies the given focus mode to the camera owned by a camera source.
 *
 * Scans the fields declared by the camera source class until one whose type
 * is [Camera] is found. That field is made accessible and the focus mode is
 * set if the camera supports it. Returns `true` when the mode was applied,
 * `false` if it is unsupported, no such field exists or the field cannot be
 * accessed.
 */
object CameraFocus {
fun applyFocusMode(cameraSource: CameraSource, focusMode: String): Boolean {
    // Only fields declared directly on CameraSource are scanned, not inherited ones, and the first
    // Camera-typed field decides the result.
    val fields = CameraSource::class.java.declaredFields
    for (field in fields) {
        if (field.type == Camera::class.java) {
            // Make the private field accessible.
            field.isAccessible = true
            try {
                // Retrieve the actual Camera instance from the camera source object. It holds none
                // before it has started or after it released its camera.
                val cam = field.get(cameraSource) as Camera? ?: return false
                val param = cam.parameters
                // Apply the requested focus mode only if the device supports it.
                return if (param.supportedFocusModes.contains(focusMode)) {
                    param.focusMode = focusMode
                    // The parameters object is a copy, so the new mode takes effect only once it
                    // is written back.
                    cam.parameters = param
                    true
                } else {
                    false
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                // Stop at the first Camera field even on failure and return false.
                break
            }
        }
    }
    return false
}
}
