/*
 * Drives SettingsActivity and the Monitor tab under Robolectric to check the settings list of
 * children, the offer and launch of the Home app, and the suggestions shown to users with and
 * without an account. Each test starts MainActivity through the shared start helpers, opens
 * settings as a request for a result, and hands the settings' result back to MainActivity with
 * receiveResult, so Home reacts as it would on a real return. Some state outlives a test: the
 * default uncaught-exception handler, the signed-in mobile client and the app's open connection
 * are reset after each one. MySingleton.usrConfigInfo holds the household that most assertions
 * read.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.amazonaws.mobile.client.UserState
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.adapter.KidDashboardAdapter
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.singleton.MySingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The app settings from Home, and the suggestion dialogs. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * The handler is captured when the test instance is built, before any activity runs, so
     * restoring it here undoes whatever handler the activities installed during the test.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)
    // AWSMobileClient outlives a test: a user left signed in would start the next test's app.
    @After fun signOut() = mobileClient().signOut()
    @After fun closeAbly() = closeAppAbly()

    /**
     * A getter rather than a stored value, so each use returns the application of the current
     * Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs every task queued on the main looper; until then, posted clicks, dialogs and adapter
     * updates stay pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the laid-out rows of rv_kids; the list shows names upper-cased, so the callers compare
     * against uppercase() names.
     */
    private fun kidRows(settings: SettingsActivity) =
        rows(settings.findViewById(R.id.rv_kids)).map { it.findViewById<TextView>(R.id.tv_kid_name).text.toString() }

    /**
     * A hub with a random id and no MAC; handed to monitorTab so the child has a unit, which is
     * what the Monitor tab's suggestions below need.
     */
    private fun hub() = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.HUB }

    @Test
    fun settingsListAddsAChildOpensTheHomeAppAndSendsTheNoAccountUserToLogin() {
        val first = uniqueName("Sven")
        val main = startMain(addFirstChild(first)).first
        // A lambda rather than a value: each call re-reads MySingleton, so after the child is
        // added it returns the household object the singleton holds at that moment.
        val household = { MySingleton.usrConfigInfo!!.households.first() }
        val phone = HouseholdPhone(household().id!!)
        // Declared var because settings are opened a second time, and both the activity and the
        // request passed back to receiveResult must then be rebound.
        var (settings, request) = openSettings(main)
        assertEquals(listOf(first.uppercase()), kidRows(settings))

        // add a child: the dialog, then saved and announced, then the "added" dialog
        val second = uniqueName("Sofie")
        settings.findViewById<View>(R.id.iv_add_household_member).performClick()
        idle()
        val form = latestAppDialog()!!
        // The padding spaces check trimming: the stored child and the "ADDED" text both carry the
        // bare name.
        form.findViewById<EditText>(R.id.et_name).setText(" $second ")
        // Index 1 of the gender spinner is the female entry, as the Gender.FEMALE assertion below
        // confirms.
        form.findViewById<Spinner>(R.id.gender_spinner).setSelection(1)
        form.findViewById<EditText>(R.id.et_birth_date).performClick()
        // The picker's month is zero-based, so month 10 is written into the field as 11.
        pickDate(settings, 2023, 10, 2)
        assertEquals("2023-11-02", form.findViewById<EditText>(R.id.et_birth_date).text.toString())
        form.findViewById<Button>(R.id.btn_ok).performClick()
        // The "added" dialog appears only after the save completes, so the test polls for a dialog
        // that is not the form instead of idling once.
        assertTrue(idleUntil { latestAppDialog().let { it != null && it !== form } })
        val added = latestAppDialog()!!
        assertEquals("$second ADDED", added.findViewById<TextView>(R.id.tv_add_child).text.toString())
        val child = household().activeChildList.single { it.name == second }
        assertEquals(Gender.FEMALE.name, child.gender)
        assertTrue(child.dateOfBirth!!.startsWith("2023-11-02"))
        // Checks the stored household as well as the singleton: the existing child stays first and
        // the new one follows.
        assertEquals(listOf(first, second), storedHousehold(household())!!.activeChildList.map { it.name })
        // The update announcement must be heard while the phone is still open, so close comes
        // after.
        phone.hear("HOUSEHOLD_UPDATED")
        phone.close()
        added.findViewById<Button>(R.id.btn_ok_).performClick()
        idle()
        assertEquals(listOf(first, second).map { it.uppercase() }, kidRows(settings))

        // the HOME app: offered for install while missing, opened once installed (and settings close)
        settings.findViewById<View>(R.id.start_parvel_home_layout).performClick()
        idle()
        // With the Home app not installed, settings show the install offer as a CustomDialog
        // fragment tagged home_app_playstore.
        val offer = settings.supportFragmentManager.findFragmentByTag("home_app_playstore") as CustomDialog
        offer.dismiss()
        // Registering the package, its activity and a MAIN/LAUNCHER filter lets the package
        // manager resolve a launch intent for the Home app, so the next click opens it instead of
        // offering the install.
        val pm = shadowOf(app.packageManager)
        val home = ComponentName(Config.HOME_APP_PACKAGE_NAME, "${Config.HOME_APP_PACKAGE_NAME}.MainActivity")
        pm.installPackage(PackageInfo().also { it.packageName = home.packageName })
        pm.addActivityIfNotPresent(home)
        pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
        settings.findViewById<View>(R.id.start_parvel_home_layout).performClick()
        assertEquals(home, shadowOf(settings).nextStartedActivity.component)
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // Settings were started for a result; RESULT_OK delivered to MainActivity makes Home
        // reload, which shows in the name spinner now holding both children.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(2, main.findViewById<Spinner>(R.id.name_spinner).adapter.count)

        // the account area of the no-account user: login / create account, which Home answers with the login screen
        settings = openSettings(main).also { request = it.second }.first
        assertEquals(View.GONE, settings.findViewById<View>(R.id.userLoggedInSection).visibility)
        // The login / create-account link is visible only to the no-account user, whose signed-in
        // section is hidden.
        settings.findViewById<TextView>(R.id.loginCreateAccount).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertTrue(settings.isFinishing)
        // RESULT_CANCELED is what Home answers by starting LoginActivity with the offline-mode
        // extra and finishing itself.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        val login = waitForStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("OFFLINE_MODE_KEY", false))
        assertTrue(main.isFinishing)
    }

    @Test
    fun noAccountSuggestionsLinkTheHomeAppPageAnAccountAndTheStore() {
        val (main, service) = startMain(addFirstChild(uniqueName("Nils")))

        // the install offer for the HOME app (here from the settings) links its Play page
        val settings = openSettings(main).first
        settings.findViewById<View>(R.id.start_parvel_home_layout).performClick()
        idle()
        (settings.supportFragmentManager.findFragmentByTag("home_app_playstore") as CustomDialog)
            .requireView().findViewById<Button>(R.id.btn_ok).performClick()
        val play = waitForStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertTrue(play.dataString!!, play.dataString!!.contains(Config.HOME_APP_PACKAGE_NAME))
        settings.finish()

        // the Monitor tab, once the child has a unit, suggests an account
        val monitor = monitorTab(main, service, hub())
        // Giving the child a unit makes the Monitor tab open the account suggestion for a
        // no-account user.
        val suggestion = latestAppDialog()!!
        assertEquals(app.getString(R.string.take_advantage_of_extra_features).uppercase(),
            suggestion.findViewById<TextView>(R.id.dialog_title).text.toString())
        // The suggestion is recorded in the shared preferences as soon as it is shown.
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).hasShownCreateAccountSuggestion)

        // no GO for the child: its motion alarm button suggests the store, and confirming opens the store's page
        val page = rows(monitor.recyclerViewKid!!)[0]
        (monitor.recyclerViewKid!!.getChildViewHolder(page) as KidDashboardAdapter.ViewHolder).movementNotificationButton!!.performClick()
        idle()
        val store = latestAppDialog()!!
        assertEquals(app.getString(R.string.want_more), store.findViewById<TextView>(R.id.dialog_title).text.toString())
        store.findViewById<Button>(R.id.btn_create_account).performClick()
        assertEquals("shop.example", waitForStartedActivity()!!.data!!.host)

        // create an account: the login screen, asked to show account creation
        suggestion.findViewById<Button>(R.id.btn_create_account).performClick()
        val login = waitForStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("SHOW_CREATE_ACCOUNT_KEY", false))
        assertTrue(main.isFinishing)
    }

    @Test
    fun signedInMonitorSuggestsMultiUserWhoseConfirmStartsTheWizard() {
        // A real account is created and signed in before Home starts, so the Monitor tab sees a
        // signed-in user and offers multi-user instead of an account.
        val email = newAccount("multi")
        val client = mobileClient()
        client.signIn(email, testPassword, null)
        assertEquals(UserState.SIGNED_IN, client.currentUserState().userState)
        val (main, service) = startMain(addFirstChild(uniqueName("Mona")))
        monitorTab(main, service, hub())
        val suggestion = latestAppDialog()!!
        assertEquals(app.getString(R.string.multi_user), suggestion.findViewById<TextView>(R.id.dialog_title).text.toString())
        // Confirming the multi-user suggestion opens the setup wizard dialog, found as the newest
        // dialog after idling.
        suggestion.findViewById<Button>(R.id.btn_ok).performClick()
        idle()
        val wizard = latestAppDialog()!!
        assertNotNull(wizard.findViewById<Button>(R.id.btn_share_account))
        assertEquals(app.getString(R.string.setup_multiuser_heading), wizard.findViewById<TextView>(R.id.tv_msg).text.toString())
    }
}
