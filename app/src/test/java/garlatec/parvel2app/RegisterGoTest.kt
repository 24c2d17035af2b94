package garlatec.parvel2app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.activity.AddUnitIntroActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.singleton.MySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Registering a GO for a child from the app's start; the Monitor tab's add-unit result (329). */
@RunWith(RobolectricTestRunner::class)
class RegisterGoTest {
    @get:Rule val bluetooth = BluetoothReady()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun registersAGoForTheChildReadsItsDeviceInfoAndTellsTheHousehold() {
        val (main, _) = startMain("Nell")
        val search = addUnitScreen(main)
        val household = MySingleton.usrConfigInfo!!.households.first()
        val child = household.activeChildList.single()
        val phone = HouseholdPhone(household.id!!)
        val go = GoUnit("C8:FD:19:00:09:11", "Jaalee", battery = 64)
        go.advertise()
        unitRows(search).single().buttonRegister!!.performClick()

        val added = ShadowDialog.getLatestDialog()
        assertEquals(search.getString(R.string.device_added_to_child, "Parvel® GO", "Nell"), added.findViewById<TextView>(R.id.tv_msg).text.toString())
        val device = household.deviceList.single()
        assertEquals(DeviceType.P1, device.type)
        assertEquals(go.address, device.bluetoothMac)
        assertTrue(device.bluetoothName!!.matches(Regex("Parvel_\\d{3}"))) // a factory "jaalee" name is replaced
        assertEquals(listOf(device.id), child.devicesAssigned)
        assertFalse(unitRows(search).single().buttonRegister!!.isEnabled)

        // the device info read (DeviceDump) renames the GO, is saved as DeviceStartupInfo, and its MAC is mapped to the id
        val settings = SettingsManager(Config.getSharedPreferences(app))
        assertTrue(idleUntil { settings.getP1DeviceUUID(go.address) == device.id })
        assertEquals(device.bluetoothName, go.name)
        assertTrue(go.links.isEmpty())
        assertEquals(listOf(device.id), storedHousehold(household)!!.deviceList.map { it.id })
        phone.hear("HOUSEHOLD_UPDATED")

        // closing the search returns to the Monitor tab, which now shows the child's dashboard
        search.findViewById<View>(R.id.iv_exit).performClick()
        assertTrue(search.isFinishing)
        shadowOf(main).receiveResult(search.intent, shadowOf(search).resultCode, Intent())
        val dashboard = monitorPage(main) as MonitorFragment

        // adding units from the dashboard (what a child page's add-unit button calls): the chooser's OK result (329)
        // shows the config again
        dashboard.onAddUnitButtonClickListner(dashboard.recyclerViewKid!!, 0)
        val chooser = follow(waitForStartedActivity(), AddUnitIntroActivity::class.java)
        chooser.findViewById<View>(R.id.iv_exit).performClick()
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent())
        assertNotSame(dashboard, monitorPage(main))
        assertTrue(monitorPage(main) is MonitorFragment)
    }

    @Test
    fun theHouseholdsGoOfThisChildIsListedRegisteredAndAnotherChildsGoIsOffered() {
        val own = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.P1; bluetoothMac = "C8:FD:19:00:09:12"; bluetoothName = "Parvel_012" }
        val siblings = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.P1; bluetoothMac = "C8:FD:19:00:09:13"; bluetoothName = "Parvel_013" }
        val household = Household()
        household.deviceList = listOf(own, siblings)
        household.childList = listOf(
            Child().also { it.name = "Ilka"; it.active = true; it.devicesAssigned = listOf(own.id!!) },
            Child().also { it.name = "Olek"; it.active = true; it.devicesAssigned = listOf(siblings.id!!) })
        MySingleton.usrConfigInfo = UserConfigInfo(UserInfo(), listOf(household))
        // no SleepSessionService here: the search runs without it (mBoundService stays null until it binds)
        shadowOf(app).declareComponentUnbindable(ComponentName(app, SleepSessionService::class.java))
        val intent = Intent(app, AddUnitActivity::class.java).putExtra(ConstantValue.POSIOTION, 0).putExtra(ConstantValue.IS_HUB, false)
        val search = Robolectric.buildActivity(AddUnitActivity::class.java, intent).setup().get()
        // the child's GO is in range too: it is not listed a second time
        GoUnit(own.bluetoothMac!!, own.bluetoothName!!).advertise()
        shadowOf(Looper.getMainLooper()).idle()

        val rows = unitRows(search)
        assertEquals(2, rows.size)
        assertEquals(search.getString(R.string.device_registered).uppercase(), rows[0].buttonRegister!!.text.toString())
        assertFalse(rows[0].buttonRegister!!.isEnabled)
        assertEquals(search.getString(R.string.device_register).uppercase(), rows[1].buttonRegister!!.text.toString())
        assertTrue(rows[1].buttonRegister!!.isEnabled)
        // known units are not connected from the list: no find-me sound
        assertTrue(rows.all { it.buttonPlaySound!!.visibility == View.GONE })
        assertNotNull(search.foundP1Devices.single { it.id == own.id })
    }
}
