/*
 * Drives the registration of GROW and HOME units through the search screen, starting from the
 * app's start. A simulated unit advertises, the user taps Register, then the Wi-Fi form, if shown,
 * is filled in, and the wizard sets up the unit over BLE. The outcome appears as a CustomDialog
 * tagged "device_lost". The tests then compare the household in MySingleton, the stored household,
 * the child's assigned devices and the state the unit received (SSID, household id, device id).
 * The failure cases are a dropped link, a wrong password, a unit claimed elsewhere and a screen
 * rotation, and each must leave nothing registered. Every advertised unit is tracked in units and
 * closed after the test.
 */
package garlatec.parvel2app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.activity.RegisterGrowWifiDialog
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Registering a GROW (and a HOME) with the BLE + Wi-Fi wizard from the app's start, and its failures. */
@RunWith(RobolectricTestRunner::class)
class RegisterGrowTest {
    /**
     * JUnit applies this rule around every test in the class.
     */
    @get:Rule val bluetooth = BluetoothReady()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * registerGrow adds its unit here itself. Tests that advertise a unit directly must add it by
     * hand (as the HOME tests do) so that it is closed too.
     */
    private val units = mutableListOf<GrowUnit>()

    /**
     * Runs after each test, even a failed one, so a unit left open cannot leak into the next test.
     */
    @After fun close() = units.forEach { it.close() }

    /** From the start to the search with a GROW in range on whose Register the user tapped; returns the search. */
    private fun registerGrow(child: String, grow: GrowUnit): AddUnitActivity {
        // The unit is added to units before it advertises, so it is closed even if a later step
        // fails. single() requires exactly one listed unit.
        val search = addUnitScreen(startMain(child).first)
        units += grow
        grow.advertise()
        unitRows(search).single().buttonRegister!!.performClick()
        return search
    }

    /** The wizard's Wi-Fi form, once it shows. */
    private fun wifiForm(): Dialog {
        // Only a dialog that is showing and has the password field counts as the form. lastOrNull
        // picks the newest, so after the form is shown again this returns the new instance, not
        // the dismissed one.
        fun form() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.wifiPassword) != null }
        // The assertion fails the test if the form never appears before idleUntil gives up.
        assertTrue(idleUntil { form() != null })
        return form()!!
    }

    private fun Dialog.enter(ssid: String, password: String) {
        findViewById<EditText>(R.id.wifiSSID).setText(ssid)
        findViewById<EditText>(R.id.wifiPassword).setText(password)
        // The two fields are filled before continue is tapped, because the tap is what hands the
        // credentials to the wizard.
        findViewById<View>(R.id.btn_continue).performClick()
    }

    /**
     * Both success and failure are shown under the same "device_lost" tag. Null means the outcome
     * has not been shown yet.
     */
    private fun AddUnitActivity.resultDialog(): CustomDialog? = supportFragmentManager.findFragmentByTag("device_lost") as CustomDialog?

    @Test
    fun registersAGrowOverBluetoothOnceItsWifiIsSetUp() {
        // The unit can join only the Home network with this password. The wrong-password test
        // below enters a different one.
        val grow = GrowUnit("DC:A6:32:00:09:21", "Parvel-GROW-0921", homeWifi = "Home" to "wifi-secret")
        val search = registerGrow("Ela", grow)
        val household = MySingleton.usrConfigInfo!!.households.first()
        val phone = HouseholdPhone(household.id!!)
        // the unit is not on Wi-Fi yet: the wizard asks for the network, sets it up over BLE and reaches the unit on the LAN
        wifiForm().enter("Home", "wifi-secret")

        // Setting up Wi-Fi and reaching the unit takes many steps, so this wait uses a longer
        // limit than the default.
        assertTrue(idleUntil(30000) { search.resultDialog() != null })
        assertEquals(search.getString(R.string.device_registered_success, "Parvel® GROW"), search.resultDialog()!!.errorMessage)
        val device = household.deviceList.single()
        // A GROW is stored as DeviceType.P2, keeping the name the unit advertises.
        assertEquals(DeviceType.P2, device.type)
        assertEquals(grow.name, device.bluetoothName)
        // The device's registered Wi-Fi list holds only the SSID entered in the form.
        assertEquals(listOf("Home"), device.registeredWifiList.map { it.ssid })
        assertEquals(listOf(device.id), household.activeChildList.single().devicesAssigned)
        // The unit itself must now hold the network, the household id and the id of the new
        // device.
        assertEquals("Home", grow.ssid)
        assertEquals(household.id, grow.householdId)
        assertEquals(device.id, grow.deviceId)
        assertEquals(listOf(device.id), storedHousehold(household)!!.deviceList.map { it.id })
        phone.hear("HOUSEHOLD_UPDATED")
        // a link lost once the unit is registered leaves it registered
        grow.dropLinks()
        // One second of looper time lets any reaction to the dropped link run before the stored
        // household is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(device.id), storedHousehold(household)!!.deviceList.map { it.id })
    }

    @Test
    fun aLinkLostWhileTheUnitRegistersEndsInTheFailedDialogAndRollsBack() {
        // With dropOnRegister set, the test expects the not-found message and a full rollback
        // instead of success.
        val grow = GrowUnit("DC:A6:32:00:09:25", "Parvel-GROW-0925", homeWifi = "Home" to "wifi-secret").apply { dropOnRegister = true }
        val search = registerGrow("Kim", grow)
        wifiForm().enter("Home", "wifi-secret")

        assertTrue(idleUntil(30000) { search.resultDialog() != null })
        assertEquals(search.getString(R.string.registration_device_not_found), search.resultDialog()!!.errorMessage)
        val household = MySingleton.usrConfigInfo!!.households.first()
        assertTrue(household.deviceList.isEmpty())
        // The rollback also covers the unit, which keeps no household id.
        assertNull(grow.householdId)
    }

    @Test
    fun aWizardOpenWhenTheScreenTurnsIsClosed() {
        startMain("Ivo")
        val search = hubSearch()
        // hub = true makes this a HOME. Without onWifi it starts off Wi-Fi, which keeps the wizard
        // open.
        val home = GrowUnit("5C:E9:1E:00:09:26", "Parvel-HOME-0926", hub = true, homeWifi = "Home" to "wifi-secret")
        units += home
        home.advertise()
        unitRows(search).single().buttonRegister!!.performClick()
        // a HOME off Wi-Fi keeps the wizard open on its status
        assertTrue(idleUntil { search.supportFragmentManager.fragments.any { it is RegisterGrowWifiDialog } })
        // recreate() rebuilds the activity as a configuration change would. Afterwards no dialog
        // of any kind may still be showing.
        search.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun aHomeOnWifiIsRegisteredForEveryChildWithoutTheWifiForm() {
        startMain("Rio")
        val household = MySingleton.usrConfigInfo!!.households.first()
        val search = hubSearch()
        // With onWifi = true the unit is already on the network, and the assertion below checks
        // that the Wi-Fi form never appeared.
        val home = GrowUnit("5C:E9:1E:00:09:24", "Parvel-HOME-0924", hub = true, homeWifi = "Home" to "wifi-secret", onWifi = true)
        units += home
        home.advertise()
        unitRows(search).single().buttonRegister!!.performClick()

        assertTrue(idleUntil(30000) { search.resultDialog() != null })
        assertEquals(search.getString(R.string.device_registered_success, "Parvel® HOME"), search.resultDialog()!!.errorMessage)
        assertNull(ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.wifiPassword) != null })
        val device = household.deviceList.single()
        // A HOME is stored as DeviceType.HUB under its BLE MAC and assigned to the one active
        // child.
        assertEquals(DeviceType.HUB, device.type)
        assertEquals(home.address, device.bluetoothMac)
        assertEquals(listOf(device.id), household.activeChildList.single().devicesAssigned)
        assertEquals(household.id, home.householdId)
    }

    @Test
    fun aWrongWifiPasswordBringsTheFormBackOnceTheUnitGaveUpJoining() {
        val grow = GrowUnit("DC:A6:32:00:09:22", "Parvel-GROW-0922", homeWifi = "Home" to "wifi-secret")
        val search = registerGrow("Tom", grow)
        val form = wifiForm()
        // The password is misspelled against wifi-secret, so the unit fails to join.
        form.enter("Home", "wifi-secrte")
        // the app asks the unit for its Wi-Fi status five times, 4 s apart, then checks it once more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        val again = wifiForm()
        // The form shown again is a new dialog; the one first filled in has been dismissed.
        assertNotSame(form, again)
        assertFalse(form.isShowing)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.connectionFailedImg).visibility)
        assertEquals(search.getString(R.string.device_could_not_connect_to_wifi), again.findViewById<TextView>(R.id.tv_msg).text.toString())
        // After the failed join, neither the unit nor the household keeps anything from the
        // attempt.
        assertNull(grow.ssid)
        assertNull(grow.householdId)
        assertTrue(MySingleton.usrConfigInfo!!.households.first().deviceList.isEmpty())
    }

    @Test
    fun aUnitRegisteredElsewhereInTheMeantimeIsRolledBackAndTheSearchOfferedAgain() {
        val grow = GrowUnit("DC:A6:32:00:09:23", "Parvel-GROW-0923", homeWifi = "Home" to "wifi-secret")
        val search = registerGrow("Liv", grow)
        // another phone registers the listed unit to its household first
        grow.householdId = "another household"
        wifiForm().enter("Home", "wifi-secret")

        assertTrue(idleUntil(30000) { search.resultDialog() != null })
        val failed = search.resultDialog()!!
        assertEquals(search.getString(R.string.registration_failed).uppercase(), failed.errorTitle)
        val household = MySingleton.usrConfigInfo!!.households.first()
        assertTrue(household.deviceList.isEmpty())
        // The rollback undoes both the household's device list and the child's assignment.
        assertTrue(household.activeChildList.single().devicesAssigned.isEmpty())
        // The stored copy is polled rather than read once, as it is only expected to lose the
        // device eventually.
        assertTrue(idleUntil { storedHousehold(household)!!.deviceList.isEmpty() })
        // The rollback leaves the other household's claim on the unit untouched.
        assertEquals("another household", grow.householdId)

        // Tapping OK closes the failure dialog and restarts the search: the progress bar shows
        // again and an LE scan callback is registered.
        failed.requireView().findViewById<View>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(search.resultDialog())
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.ll_progressbar).visibility)
        assertTrue(shadowOf(bluetoothAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty())
    }
}
