/*
 * Tests a child's settings screen, reached by starting the app with no account, adding a first
 * child, opening the app settings from Home and tapping that child's row. Each test reads the
 * household through MySingleton.usrConfigInfo, so edits made by the screens show up directly in
 * the assertions. childSettings must run first in each test: it fills the lateinit settings and
 * request, which later receiveResult calls use to feed a result back to the app settings. A
 * HouseholdPhone listens for HOUSEHOLD_UPDATED, and storedHousehold checks what was saved.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.activity.NotificationsActivity
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.DeviceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** A child's settings, opened from a row of the app settings. */
@RunWith(RobolectricTestRunner::class)
class ChildSettingsTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)
    @After fun closeAbly() = closeAppAbly()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var settings: SettingsActivity
    private lateinit var request: ShadowActivity.IntentForResult
    /**
     * Re-read on every access, so lists that the app or the helpers replace with new list objects
     * are always seen as they are now.
     */
    private val household: Household get() = MySingleton.usrConfigInfo!!.households.first()

    /**
     * Runs every task queued on the main looper, so that dialogs and work posted by a click exist
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * single throws unless exactly one child in the household has this name.
     */
    private fun child(name: String) = household.childList.single { it.name == name }

    /**
     * The no-account start with a child [name] and the [others] in the household data, [units] registered, the app
     * settings opened from Home and the first child's row tapped.
     */
    private fun childSettings(name: String, vararg others: String, units: () -> Unit = {}): NotificationsActivity {
        val main = startMain(addFirstChild(name)).first
        // Each extra child copies the first child's birth date and is added by assigning a new
        // list, after the first child already exists.
        household.childList = household.childList + others.map { n -> Child().also { it.name = n; it.dateOfBirth = household.childList[0].dateOfBirth } }
        // Runs before the settings screens open, so the unit list is built from a household that
        // already holds these units.
        units()
        settings = openSettings(main).first
        rows(settings.findViewById(R.id.rv_kids))[0].performClick()
        // Kept so a test can later hand the child screen's result back to the app settings through
        // receiveResult.
        request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(329, request.requestCode)
        return follow(request.intent, NotificationsActivity::class.java)
    }

    /** A unit put into the household and assigned to [children] as the registration code stores it. */
    private fun register(type: DeviceType, vararg children: Child): Device {
        // The record is built as a P1 and its type is overwritten afterwards, so the same helper
        // also yields HUB and P2 units.
        val device = DeviceUtil.createP1Device("C0:FF:EE:${(10..99).random()}:00:01", "PARVEL-${(100..999).random()}").also { it.type = type }
        // Appended in call order; tests later compare deviceList ids in exactly this order.
        household.deviceList = household.deviceList + device
        // Assignment is stored as device ids, so this needs createP1Device to have given the
        // record an id.
        children.forEach { it.devicesAssigned = it.devicesAssigned + device.id!! }
        return device
    }

    private fun unitRows(settings: NotificationsActivity) = rows(settings.findViewById(R.id.rv_kid_units))

    private fun removeUnit(settings: NotificationsActivity, bluetoothName: String) {
        // Rows are matched on the Bluetooth name shown in parentheses; single fails if no row or
        // several rows match.
        unitRows(settings).single { it.findViewById<TextView>(R.id.tv_unit_ble_name).text == "($bluetoothName)" }
            .findViewById<Button>(R.id.tv_remove).performClick()
        idle()
        // OK in the confirmation dialog; the idle after it lets the removal's posted work finish.
        latestAppDialog()!!.findViewById<Button>(R.id.btn_ok_).performClick()
        idle()
    }

    @Test
    fun childSettingsEditTheChildOpenTheAlarmToneAndAddUnits() {
        val name = uniqueName("Kira")
        val childSettings = childSettings(name)
        val phone = HouseholdPhone(household.id!!)
        assertEquals(name, childSettings.findViewById<TextView>(R.id.tv_kid_name).text.toString())
        assertEquals("Standard", childSettings.findViewById<TextView>(R.id.tv_alarm_signal).text.toString())

        // edit name, gender and birth date
        childSettings.findViewById<View>(R.id.btn_edit_child).performClick()
        idle()
        val form = latestAppDialog()!!
        assertEquals("EDIT ${name.uppercase()}", form.findViewById<TextView>(R.id.tv_add_child).text.toString())
        val renamed = uniqueName("Kaja")
        // Padded with spaces; the later lookup child(renamed) only succeeds if the name is stored
        // trimmed.
        form.findViewById<TextView>(R.id.et_name).text = " $renamed "
        // Spinner position 0 is expected to store Gender.MALE, as the assertion below checks.
        form.findViewById<Spinner>(R.id.gender_spinner).setSelection(0)
        form.findViewById<TextView>(R.id.et_birth_date).performClick()
        // Month 4 is stored as "2023-05-10", so pickDate takes a zero-based month.
        pickDate(childSettings, 2023, 4, 10)
        form.findViewById<Button>(R.id.btn_ok).performClick()
        idle()
        val child = child(renamed)
        assertEquals(Gender.MALE.name, child.gender)
        assertTrue(child.dateOfBirth!!.startsWith("2023-05-10"))
        assertEquals(renamed, childSettings.findViewById<TextView>(R.id.tv_kid_name).text.toString())

        // the alarm tone belongs to the app's notification channel
        childSettings.findViewById<View>(R.id.tv_alarm_signal).performClick()
        val tone = shadowOf(childSettings).nextStartedActivity
        // The tone is set in the system settings of the app's notification channel, not chosen
        // inside the app.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, tone.action)
        assertEquals(Config.NOTIFICATION_CHANNEL_ID, tone.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        // "add units": the registration screen for this child, whose result redraws the unit list
        assertTrue(unitRows(childSettings).isEmpty())
        childSettings.findViewById<View>(R.id.add_units).performClick()
        val addUnits = shadowOf(childSettings).nextStartedActivityForResult
        assertEquals(AddUnitActivity::class.java.name, addUnits.intent.component!!.className)
        assertEquals(329, addUnits.requestCode)
        // POSIOTION 0 is the first child's index in the household, and IS_HUB false asks for
        // non-hub units.
        assertEquals(0, addUnits.intent.getIntExtra(ConstantValue.POSIOTION, -1))
        assertFalse(addUnits.intent.getBooleanExtra(ConstantValue.IS_HUB, true))
        // Stands in for what the registration screen stores before it returns RESULT_OK; receiving
        // that result must redraw the list without closing the screen.
        val go = register(DeviceType.P1, child)
        shadowOf(childSettings).receiveResult(addUnits.intent, Activity.RESULT_OK, Intent())
        assertFalse(childSettings.isFinishing)
        // A P1 unit is listed under the GO product name.
        assertEquals(listOf("Parvel® GO"), unitRows(childSettings).map { it.findViewById<TextView>(R.id.tv_unit_name).text.toString() })

        // back saves the household and tells the other phones
        childSettings.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(childSettings.isFinishing)
        phone.hear("HOUSEHOLD_UPDATED")
        phone.close()
        // The saved copy must carry the trimmed name, the gender and the one registered unit.
        val stored = storedHousehold(household)!!
        assertEquals(Gender.MALE.name, stored.activeChildList.single().gender)
        assertEquals(renamed, stored.activeChildList.single().name)
        assertEquals(listOf(go.id), stored.deviceList.map { it.id })
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertFalse(settings.isFinishing)
    }

    @Test
    fun deleteSoftDeletesTheChildAndRemovesOnlyTheUnitsNoOtherChildUses() {
        val name = uniqueName("Dana")
        val sibling = uniqueName("Dirk")
        lateinit var shared: Device
        lateinit var own: Device
        // shared is assigned to both children, own only to the child about to be deleted.
        val childSettings = childSettings(name, sibling) {
            shared = register(DeviceType.P1, child(name), child(sibling))
            own = register(DeviceType.HUB, child(name))
        }
        // A sessions log named by the child's id; deleting the child must remove it.
        val log = File(app.filesDir, "sessions_${child(name).id}.json").apply { writeText("[]") }
        val phone = HouseholdPhone(household.id!!)
        assertEquals(listOf(shared.id, own.id), household.deviceList.map { it.id })

        childSettings.findViewById<View>(R.id.btn_delete_child).performClick()
        idle()
        val confirm = latestAppDialog()!!
        assertEquals("${app.getString(R.string.delete)} ${name.uppercase()}?", confirm.findViewById<TextView>(R.id.tv_add_child).text.toString())
        confirm.findViewById<Button>(R.id.btn_ok_).performClick()
        // Soft delete: the child stays in childList and is only marked inactive.
        assertFalse(child(name).active)
        // own is removed because no other child uses it; shared stays for the sibling.
        assertEquals(listOf(shared.id), household.deviceList.map { it.id })
        assertFalse(log.exists())
        assertTrue(childSettings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(childSettings).resultCode)
        phone.hear("HOUSEHOLD_UPDATED")
        phone.close()
        val stored = storedHousehold(household)!!
        assertEquals(listOf(sibling), stored.activeChildList.map { it.name })
        assertFalse(stored.childList.single { it.name == name }.active)
        assertEquals(listOf(shared.id), stored.deviceList.map { it.id })

        // back in the app settings (which redraw on resume), one child is left
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertFalse(settings.isFinishing)
        // Only active children get a row, so the count drops from 2 to 1.
        assertEquals(1, settings.findViewById<RecyclerView>(R.id.rv_kids).adapter!!.itemCount)
    }

    @Test
    fun deleteIsRefusedWhileAGrowIsAssigned() {
        val name = uniqueName("Greta")
        val childSettings = childSettings(name) { register(DeviceType.P2, child(name)) }
        childSettings.findViewById<View>(R.id.btn_delete_child).performClick()
        idle()
        // The refusal is a CustomDialog tagged "deleteGrowFirst", whose message names the child
        // and the GROW.
        val refusal = childSettings.supportFragmentManager.findFragmentByTag("deleteGrowFirst") as CustomDialog
        assertEquals(app.getString(R.string.to_delete_child_unregister_device_first, name, "GROW"), refusal.errorMessage)
        // No confirmation dialog opens, so the child can't be deleted from here.
        assertNull(latestAppDialog()?.findViewById<Button>(R.id.btn_ok_))
        assertTrue(child(name).active)
        assertFalse(childSettings.isFinishing)
    }

    @Test
    fun removingAUnitKeepsItInTheHouseholdWhileAnotherChildUsesIt() {
        val name = uniqueName("Lina")
        val sibling = uniqueName("Lukas")
        lateinit var shared: Device
        lateinit var own: Device
        val childSettings = childSettings(name, sibling) {
            shared = register(DeviceType.P1, child(name), child(sibling))
            own = register(DeviceType.P1, child(name))
        }
        assertEquals(2, unitRows(childSettings).size)

        // Removing a shared unit only takes it out of this child's devicesAssigned; the household
        // keeps it.
        removeUnit(childSettings, shared.bluetoothName!!)
        assertEquals(listOf(own.id), child(name).devicesAssigned)
        assertEquals(listOf(shared.id), child(sibling).devicesAssigned)
        assertEquals(listOf(shared.id, own.id), household.deviceList.map { it.id })

        // own is used by no other child, so removing it also drops it from deviceList.
        removeUnit(childSettings, own.bluetoothName!!)
        assertTrue(child(name).devicesAssigned.isEmpty())
        assertEquals(listOf(shared.id), household.deviceList.map { it.id })
        assertTrue(unitRows(childSettings).isEmpty())
        // idleUntil keeps running the looper until the stored household lists only the shared
        // unit, since saving may finish later.
        assertTrue(idleUntil { storedHousehold(household)?.deviceList?.map { it.id } == listOf(shared.id) })
    }
}
