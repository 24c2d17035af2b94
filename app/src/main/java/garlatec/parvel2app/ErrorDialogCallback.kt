/*
 * Single argument-free confirm callback for an error dialog button.
 */
package garlatec.parvel2app

interface ErrorDialogCallback {
    fun onDialogConfirm()
}
