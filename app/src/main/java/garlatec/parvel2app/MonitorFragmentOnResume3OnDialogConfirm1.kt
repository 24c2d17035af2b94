/*
 * Listener passed to the multi-user wizard. When the wizard asks for login, it forwards the
 * request to gotoLogin on the monitor fragment's MainActivity.
 */
package garlatec.parvel2app

import garlatec.parvel2app.settings.LoggedInSettingsFragment

internal class MonitorFragmentOnResume3OnDialogConfirm1(private val dialogCallback: MonitorFragmentOnResume3): LoggedInSettingsFragment.OnFragmentInteractionListener {
    override fun startLoginActivity() {
        dialogCallback.fragment.mainActivity!!.gotoLogin()
    }
}
