/*
 * Shows the connection-failed dialog with the hub flag, unless a registration-failed dialog is
 * already set.
 */
package garlatec.parvel2app.activity

internal class ShowConnectionFailedRunnable (private val householdCallback: GrowHouseholdUpdateCallback) : Runnable {

    override fun run() {
        if (householdCallback.addUnitActivity.registrationFailedDialog == null)
            householdCallback.addUnitActivity.showRegistrationFailedDueToConnectionDialog(householdCallback.isHub.element)
    }
}
