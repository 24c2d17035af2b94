/*
 * Runs Robolectric tests of AddUnitIntroActivity, the screen that lets the user choose how to add
 * a unit. @Before installs a configuration with one household of two active children, and each
 * test opens the screen with a child position. Tests move through the navigation graph by tapping
 * views in the current fragment and idling the main looper. They then check the current
 * destination, the activities started with their extras and request code, and the result the
 * screen finishes with. @After clears the shared configuration again.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.activity.AddUnitIntroActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.singleton.MySingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The add-unit chooser, opened as MonitorFragment.movetoAddUnit opens it
 * (POSIOTION extra, request code 329).
 */
@RunWith(RobolectricTestRunner::class)
class AddUnitIntroTest {

    @Before
    fun logIn() {
        // A position indexes this list: 0 is Anna and 1 is Ben.
        val household = Household()
        household.childList = listOf("Anna", "Ben").map { n -> Child().also { it.name = n; it.active = true } }
        MySingleton.usrConfigInfo = UserConfigInfo(UserInfo(), listOf(household))
    }

    @After
    fun logOut() {
        // Clears the process-wide singleton so no other test starts with this user.
        MySingleton.usrConfigInfo = null
    }

    private fun open(position: Int): AddUnitIntroActivity {
        // As MonitorFragment.movetoAddUnit builds it.
        val intent = Intent(RuntimeEnvironment.getApplication(), AddUnitIntroActivity::class.java)
        intent.putExtra(ConstantValue.POSIOTION, position)
        return Robolectric.buildActivity(AddUnitIntroActivity::class.java, intent).setup().get()
    }

    /**
     * Reads the id of the navigation controller's current destination.
     */
    private fun AddUnitIntroActivity.destination(): Int {
        val host = supportFragmentManager.findFragmentById(R.id.add_unit_nav_host_fragment) as NavHostFragment
        return host.navController.currentDestination!!.id
    }

    /**
     * Clicks inside the current fragment's view, then idles so that the click's navigation or
     * result has completed.
     */
    private fun AddUnitIntroActivity.tap(id: Int) {
        val host = supportFragmentManager.findFragmentById(R.id.add_unit_nav_host_fragment) as NavHostFragment
        host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startFragmentShowsForTheChosenChild() {
        val activity = open(1)
        // Position 1 selects Ben, and the label shows the name upper-cased.
        assertEquals("ADD DEVICES BEN", activity.findViewById<TextView>(R.id.tv_label).text.toString())
        assertEquals(R.id.add_unit_start, activity.destination())
    }

    @Test
    fun hubChoiceLeadsThroughOsChooserToAndroidThatRegistersThisPhoneAsHub() {
        val activity = open(1)
        activity.tap(R.id.use_phone_as_monitor_layout)
        assertEquals(R.id.setup_hub_choose_os, activity.destination())
        activity.tap(R.id.use_android_as_monitor_layout)
        assertEquals(R.id.addUnitIntroAndroidFragment, activity.destination())
        // The Android page reuses this id, so the second tap starts registration instead of
        // navigating again.
        activity.tap(R.id.use_android_as_monitor_layout)

        // Returns the next intent started for a result, together with its request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AddUnitActivity::class.java.name, started.intent.component!!.className)
        assertEquals(329, started.requestCode)
        assertTrue(started.intent.getBooleanExtra(ConstantValue.IS_HUB, false))
        // The child position is passed on unchanged.
        assertEquals(1, started.intent.getIntExtra(ConstantValue.POSIOTION, -1))

        // The registration screen comes back OK: the chooser closes with OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun androidPageOffersTheHomeAppWhenItIsNotInstalled() {
        val activity = open(0)
        activity.tap(R.id.use_phone_as_monitor_layout)
        activity.tap(R.id.use_android_as_monitor_layout)
        activity.tap(R.id.downloadHomeAppBtn)
        // Without the home app installed, a dialog tagged home_app_playstore appears and the
        // chooser stays open.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("home_app_playstore"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun androidPageOpensTheInstalledHomeAppAndCloses() {
        // Registers the home app's package with a launcher activity so the app finds it installed.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val home = ComponentName("garlatec.parvel2monitor", "garlatec.parvel2monitor.MainActivity")
        pm.installPackage(PackageInfo().also { it.packageName = home.packageName })
        pm.addActivityIfNotPresent(home)
        pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })

        val activity = open(0)
        activity.tap(R.id.use_phone_as_monitor_layout)
        activity.tap(R.id.use_android_as_monitor_layout)
        activity.tap(R.id.downloadHomeAppBtn)
        // The installed app is launched and the chooser finishes.
        assertEquals(home, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun iosPageClosesTheChooserWithOk() {
        val activity = open(0)
        activity.tap(R.id.use_phone_as_monitor_layout)
        activity.tap(R.id.use_ios_as_monitor_layout)
        assertEquals(R.id.addUnitIntroIOSFragment, activity.destination())
        // The button on the iOS page closes the chooser with RESULT_OK.
        activity.tap(R.id.use_ios_as_monitor_layout)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun goChoiceStartsFindingUnitsAndACancelledRegistrationReturnsCanceled() {
        val activity = open(0)
        activity.tap(R.id.use_go_as_monitor_layout)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AddUnitActivity::class.java.name, started.intent.component!!.className)
        assertEquals(329, started.requestCode)
        // The default of true means this check passes only when IS_HUB is present and false.
        assertFalse(started.intent.getBooleanExtra(ConstantValue.IS_HUB, true))
        assertEquals(0, started.intent.getIntExtra(ConstantValue.POSIOTION, -1))

        // A cancelled registration makes the chooser finish with RESULT_CANCELED.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun exitClosesTheChooserWithOk() {
        val activity = open(0)
        activity.findViewById<View>(R.id.iv_exit).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun withoutALoggedInUserItGoesToLogin() {
        // The user is cleared before opening, so the screen starts LoginActivity and finishes.
        MySingleton.usrConfigInfo = null
        val activity = open(0)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
