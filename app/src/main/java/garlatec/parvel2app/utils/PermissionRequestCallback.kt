/*
 * Callback pair reporting whether a requested permission was granted or denied.
 */
package garlatec.parvel2app.utils

interface PermissionRequestCallback {

    fun onPermissionGranted()

    fun onPermissionDenied()
}
