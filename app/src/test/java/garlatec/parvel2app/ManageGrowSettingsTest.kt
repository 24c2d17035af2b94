/*
 * Robolectric tests of ManageGrowSettingsActivity talking over the BluetoothReady rule to a
 * GrowUnit that the test controls. growSettings puts a P2 device into the in-memory household from
 * MySingleton and assigns it to the only child. It ties the GrowUnit to the same household and
 * device ids, then opens the activity as the child's unit list would. Each test clicks through the
 * screen, makes the unit advertise when a scan is expected, and waits for CustomDialog fragments
 * by tag. It then checks the unit, the in-memory household, and the copy returned by
 * storedHousehold.
 */
package garlatec.parvel2app

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import garlatec.parvel2app.activity.ManageGrowSettingsActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.RegisteredWifi
import garlatec.parvel2app.singleton.MySingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** A GROW's settings (ManageGrowSettingsActivity): Wi-Fi added over BLE, emergency number, removal. */
@RunWith(RobolectricTestRunner::class)
class ManageGrowSettingsTest {
    @get:Rule val bluetooth = BluetoothReady()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var household: Household
    private lateinit var child: Child
    private lateinit var device: Device
    private lateinit var grow: GrowUnit
    private lateinit var screen: ActivityController<ManageGrowSettingsActivity>

    /**
     * Closes the unit after each test; growSettings must have run first, or the lateinit grow
     * throws.
     */
    @After fun close() = grow.close()

    /**
     * From the start, with a GROW the household registered earlier (on Wi-Fi "Home", now in reach of [reachable]),
     * its settings opened as the child's unit list (KidUnitsAdapter) opens them.
     */
    private fun growSettings(name: String, reachable: Pair<String, String>): ManageGrowSettingsActivity {
        startMain(name)
        household = MySingleton.usrConfigInfo!!.households.first()
        child = household.activeChildList.single()
        // The last pair of the address is a random number from 60 to 99, so runs differ in
        // address.
        grow = GrowUnit("DC:A6:32:00:09:${(60..99).random()}", "Parvel-GROW-$name", homeWifi = reachable)
        device = Device().apply {
            id = UUID.randomUUID().toString(); type = DeviceType.P2; bluetoothMac = ""; bluetoothName = grow.name
            // One network is registered, "Home", at order 0.
            registeredWifiList = listOf(RegisteredWifi(0, "Home"))
        }
        // The unit shares the household and device ids, which the removal tests compare against.
        grow.householdId = household.id
        grow.deviceId = device.id
        household.deviceList = listOf(device)
        child.devicesAssigned = listOf(device.id!!)
        // The child id and position 0 select the unit, using the extra keys exactly as
        // ConstantValue names them.
        val intent = Intent(app, ManageGrowSettingsActivity::class.java).putExtra(ConstantValue.childId, child.id).putExtra(ConstantValue.POSIOTION, 0)
        screen = Robolectric.buildActivity(ManageGrowSettingsActivity::class.java, intent).setup()
        return screen.get()
    }

    private fun ManageGrowSettingsActivity.dialog(tag: String): CustomDialog? = supportFragmentManager.findFragmentByTag(tag) as CustomDialog?
    private fun shown(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Remove, and confirm it in the dialog. */
    private fun ManageGrowSettingsActivity.remove() {
        findViewById<View>(R.id.tv_remove).performClick()
        shown(R.id.btn_ok_)!!.findViewById<View>(R.id.btn_ok_).performClick()
        // Idles the main looper so the work posted by the confirmation runs before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addsAWifiOverBluetoothAndAnEmergencyNumber() {
        val settings = growSettings("Ava", reachable = "Cabin" to "cabin-secret")
        assertEquals(grow.name, settings.findViewById<TextView>(R.id.tv_unit_name).text.toString())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.noWifiRegistered).visibility)

        // add Wi-Fi: the unit is looked for over BLE, then set up on the network in its reach
        settings.findViewById<View>(R.id.iv_add_wifi).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The unit advertises after the click, so the scan the click started can find it.
        grow.advertise()
        assertTrue(idleUntil { shown(R.id.wifiPassword) != null })
        shown(R.id.wifiPassword)!!.apply {
            findViewById<EditText>(R.id.wifiSSID).setText("Cabin")
            findViewById<EditText>(R.id.wifiPassword).setText("cabin-secret")
            findViewById<View>(R.id.btn_continue).performClick()
        }
        // Waits up to 30 s; success is reported in the dialog tagged "device_not_found", titled
        // new_wifi_added.
        assertTrue(idleUntil(30000) { settings.dialog("device_not_found") != null })
        assertEquals(settings.getString(R.string.new_wifi_added).uppercase(), settings.dialog("device_not_found")!!.errorTitle)
        assertEquals("Cabin", grow.ssid)
        // The new network takes order 0 and "Home" moves to order 1.
        assertEquals(listOf("Cabin" to 0, "Home" to 1), device.registeredWifiList.map { it.ssid to it.order })

        // one emergency number
        settings.findViewById<View>(R.id.iv_add_call_number).performClick()
        shown(R.id.et_phone_number)!!.apply {
            findViewById<EditText>(R.id.et_phone_number).setText("+41 44 123 45 67")
            findViewById<View>(R.id.btn_ok).performClick()
        }
        assertEquals(listOf("+41 44 123 45 67"), device.registeredPhonerNumber.map { it.phoneNumber })
        // After one number the add button is hidden, so only one emergency number can be entered.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.iv_add_call_number).visibility)
        assertTrue(idleUntil {
            // Polls the stored household until it holds one number and two networks.
            storedHousehold(household)!!.deviceList.single().let { it.registeredPhonerNumber.size == 1 && it.registeredWifiList.size == 2 }
        })
    }

    @Test
    fun removingTheGrowUnregistersItOverBluetooth() {
        val settings = growSettings("Eli", reachable = "Home" to "wifi-secret")
        settings.remove()
        grow.advertise()
        assertTrue(idleUntil { settings.dialog("device_unregister_success") != null })
        // The unit has dropped its household id, and the device is removed from both the household
        // and the child.
        assertNull(grow.householdId)
        assertTrue(household.deviceList.isEmpty())
        assertTrue(child.devicesAssigned.isEmpty())
        assertTrue(idleUntil { storedHousehold(household)!!.deviceList.isEmpty() })
        // OK on the success dialog finishes the activity.
        settings.dialog("device_unregister_success")!!.requireView().findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(settings.isFinishing)
        screen.pause().stop().destroy() // as the system ends a finishing activity
    }

    @Test
    fun aGrowThatRefusesTheUnregisterAsksForARestart() {
        val settings = growSettings("Noa", reachable = "Home" to "wifi-secret")
        // The unit now belongs to a different household than the app's, which is expected to make
        // it refuse the unregister.
        grow.householdId = "another household"
        settings.remove()
        grow.advertise()
        assertTrue(idleUntil { settings.dialog("device_reboot_required") != null })
        assertEquals(settings.getString(R.string.device_restart_required), settings.dialog("device_reboot_required")!!.errorTitle)
    }

    @Test
    fun aGrowAnotherChildUsesIsOnlyUnassigned() {
        val settings = growSettings("Ari", reachable = "Home" to "wifi-secret")
        // A sibling is assigned the same device, so removal only unassigns it from this child,
        // with no Bluetooth link at all.
        val sibling = Child().also { it.name = "Ari's sister"; it.devicesAssigned = listOf(device.id!!) }
        household.childList = household.childList + sibling
        settings.remove()
        assertTrue(settings.isFinishing)
        assertTrue(child.devicesAssigned.isEmpty())
        assertEquals(listOf(device), household.deviceList)
        assertEquals(household.id, grow.householdId)
        assertTrue(grow.links.isEmpty())
    }

    @Test
    fun aGrowOutOfReachIsReportedAfter45Seconds() {
        val settings = growSettings("Uma", reachable = "Home" to "wifi-secret")
        settings.remove()
        // No advertise is sent; 46 s of looper time passes the 45 s in the test name, and the
        // device and the unit's household stay as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertEquals(settings.getString(R.string.could_not_connect_to_the_device).uppercase(), settings.dialog("device_not_found")!!.errorTitle)
        assertEquals(listOf(device), household.deviceList)
        assertEquals(household.id, grow.householdId)
        assertFalse(settings.isFinishing)
    }
}
