/*
 * Callback with a single no-argument completion method.
 */
package garlatec.parvel2app.utils

interface RequestPermissionCallback {
    fun onCompleted()
}
