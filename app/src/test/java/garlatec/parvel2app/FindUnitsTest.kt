/*
 * Drives AddUnitActivity under Robolectric and judges the unit search by what it leaves visible: a
 * registered BLE scan callback, the label text, the progress bar and the rows of found units. Each
 * test opens the screen through startMain and addUnitScreen, or through open(), which seeds
 * MySingleton with a one-child household first. Time moves only when the main looper is idled, so
 * each timeout is checked by idling just short of it and just past it.
 */
package garlatec.parvel2app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.PermissionsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Finding units (AddUnitActivity) with a GO and GROWs in range, and its find-me sounds. */
@RunWith(RobolectricTestRunner::class)
class FindUnitsTest {
    @get:Rule val bluetooth = BluetoothReady()
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifi = "Home" to "wifi-secret"

    /**
     * Advances the main looper's clock by the given seconds and runs whatever falls due, which is
     * how the search timers fire here.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * True only while the adapter has an LE scanner and at least one scan callback is registered
     * on its shadow; with no scanner it is false.
     */
    private fun scanning() = bluetoothAdapter().bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.isNotEmpty() } ?: false
    private fun AddUnitActivity.label() = findViewById<TextView>(R.id.tv_label).text.toString()

    /** As MonitorFragment.movetoAddUnit and AddUnitIntroActivity open it, for a logged-in user with one child. */
    private fun open(): AddUnitActivity {
        val household = Household()
        household.childList = listOf(Child().also { it.name = "Ilka"; it.active = true })
        // Set before the activity is built; the label checks below expect this child's name, in
        // capitals.
        MySingleton.usrConfigInfo = UserConfigInfo(UserInfo(), listOf(household))
        // no SleepSessionService here: the search runs without it (mBoundService stays null until it binds)
        shadowOf(app).declareComponentUnbindable(ComponentName(app, SleepSessionService::class.java))
        val intent = Intent(app, AddUnitActivity::class.java).putExtra(ConstantValue.POSIOTION, 0).putExtra(ConstantValue.IS_HUB, false)
        // setup() takes the activity through create, start and resume, so the search has already
        // begun when it returns.
        return Robolectric.buildActivity(AddUnitActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsUnregisteredUnitsPlaysTheirFindMeSoundsAndStopsSearchingOnceUnitsAreFound() {
        val search = addUnitScreen(startMain("Kai").first)
        assertEquals("FOUND DEVICES KAI", search.label())
        assertTrue(scanning())
        val go = GoUnit("C8:FD:19:00:09:01", "Jaalee")
        val grow = GrowUnit("DC:A6:32:00:09:01", "Parvel-GROW-0901", homeWifi = wifi)
        // a GROW that another household registered advertises so (manufacturer byte 0x01) and is not offered
        val taken = GrowUnit("DC:A6:32:00:09:02", "Parvel-GROW-0902", homeWifi = wifi).apply { householdId = "another household" }
        // The GO and the free GROW each advertise twice and the taken GROW once; the two expected
        // rows show one row per unit and no row for the taken one.
        listOf(go, grow, taken, go, grow).forEach { it.advertise() }

        val rows = unitRows(search)
        assertEquals(listOf("Parvel® GO", "Parvel® GROW"), rows.map { it.unitIdTextView!!.text.toString() })
        assertTrue(rows.all { it.buttonRegister!!.isEnabled })

        rows[0].buttonPlaySound!!.performClick()
        // The button stays disabled while the sound plays and is enabled again once the unit has
        // played it, which idleUntil waits for.
        assertFalse(rows[0].buttonPlaySound!!.isEnabled)
        assertTrue(idleUntil { go.findMeSounds == 1 && rows[0].buttonPlaySound!!.isEnabled })
        assertTrue(go.links.isEmpty()) // the GO is let go once it played
        rows[1].buttonPlaySound!!.performClick()
        assertTrue(idleUntil { grow.findMeSounds == 1 && rows[1].buttonPlaySound!!.isEnabled })

        // 40 s after the first unit was seen the search ends
        idle(41)
        assertFalse(scanning())
        assertEquals(View.GONE, search.findViewById<View>(R.id.ll_progressbar).visibility)
    }

    @Test
    fun withNothingInRangeTheSearchEndsAfter45Seconds() {
        val search = open()
        assertTrue(scanning())
        // At 44 s the 45 s limit has not passed, so scanning and the progress bar go on; 2 s more
        // (46 s) passes it.
        idle(44)
        assertTrue(scanning())
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.ll_progressbar).visibility)
        idle(2)
        assertFalse(scanning())
        assertEquals(View.GONE, search.findViewById<View>(R.id.ll_progressbar).visibility)
        assertTrue(unitRows(search).isEmpty())
    }

    @Test
    fun withBluetoothOffItAsksToTurnItOnAndSearchesOnceItIsOn() {
        switchBluetooth(false)
        val search = open()
        // With the radio off, the activity asks the system to enable Bluetooth instead of
        // scanning, and the label says why.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).nextStartedActivity.action)
        assertEquals(search.getString(R.string.bluetooth_disabled_searching_for_units), search.label())
        assertFalse(scanning())

        switchBluetooth(true)
        // Idling delivers the queued state change; the label then returns to the child-name form
        // and scanning starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(search.label().endsWith("ILKA"))
        assertTrue(scanning())
    }

    @Test
    fun withoutLocationPermissionItAsksForItAndSearchesOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val search = open()
        // The shadow records the permission request instead of showing a dialog; its code and
        // permissions are checked, then passed back below.
        val request = shadowOf(search).lastRequestedPermission
        assertEquals(PermissionsUtil.PERMISSIONS_REQUEST_CODE, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertEquals(search.getString(R.string.location_services_disabled_searching_for_units), search.label())
        assertFalse(scanning())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not answer the request itself, so the result is handed over by hand
        // after it has been granted in the shadow.
        search.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The beacon manager reports ready on the main looper, and the search starts then.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("FOUND DEVICES ILKA", search.label())
        assertTrue(scanning())
    }
}
