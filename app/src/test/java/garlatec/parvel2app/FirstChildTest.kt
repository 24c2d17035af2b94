/*
 * Checks the first start without an account: LoginActivity, run with no user config, leads to
 * AddChildActivity, whose intro fragment offers to add a child, to sign in, or to show a QR code
 * or install the HOME app. startScreen reaches that screen, and the tests idle the main looper
 * after each tap that swaps fragments, so introFragment returns the new fragment. A first child
 * must show up in the local cache, in MySingleton and in DynamoDB.
 */
package garlatec.parvel2app

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.RelativeLayout
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstChildTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * JUnit creates a new instance for each test, so handler holds the handler in force before
     * that test, and it is put back afterwards even when the test fails.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)


    @Test
    fun noAccountStartAddsTheFirstChildToTheCachedHouseholdAndOpensMain() {
        // The name is padded with spaces; the stored "Mia" shows it is trimmed before it is saved.
        val main = addFirstChild("  Mia ")
        assertEquals(MainActivity::class.java.name, main?.component?.className)

        val app = RuntimeEnvironment.getApplication()
        val user = CacheUtil.getLocalUserInfo(app)
        assertEquals("TEMP_CONGNITO_SUBID", user.cognitoSub)
        var households: List<Household>? = null
        // households is read straight after this call without idling, so the test relies on the
        // callback running before the call returns; onFailure rethrows the exception to fail the
        // test.
        CacheUtil.getLocalCachedUserConfig(app, user, object : AWSDynamoDBUserConfigInfoCallback {
            override fun onCompleted(userConfigInfo: UserConfigInfo) { households = userConfigInfo.households }
            override fun onFailure(exception: Exception) { throw exception }
        })
        val child = households!!.first().activeChildList.single()
        assertEquals("Mia", child.name)
        // Only the date prefix is compared, so anything that follows it in the stored string does
        // not matter.
        assertTrue(child.dateOfBirth!!.startsWith("2024-03-07"))
        assertEquals("Mia", MySingleton.usrConfigInfo!!.households.first().activeChildList.single().name)

        // The household, created on the no-account start, was saved with the child to DynamoDB (the stand-in) too.
        var stored: Household? = null
        // The household is read back from DynamoDB; the callback comes later, so stored is polled.
        AWSDynamoUtils.getExistingHH(households!!.first(), object : AWSDynamoDBAsyncFetchCallback<Household> {
            override fun onSuccessful(result: Household?) { stored = result }
            override fun onFailure(exception: Exception) { throw exception }
        })
        idleUntil(10000) { stored != null }
        assertEquals(listOf("Mia"), stored!!.activeChildList.map { it.name })
    }

    @Test
    fun emptyNameIsRefused() {
        val addChild = startScreen()
        // The tap swaps in the form, and idling runs that change, so the fragment is looked up
        // again before it is cast.
        introFragment(addChild).requireView().findViewById<RelativeLayout>(R.id.add_child_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = introFragment(addChild) as ParvelIntroAddChildLogin
        // A valid date is set first, so the name made only of spaces is the one thing wrong.
        form.onDateSelect(2024, 3, 7)
        form.editTextName.setText("   ")
        form.addChildButton.performClick()
        // No activity started within 1500 means the form did not move on; the button stays usable
        // and the household gains no child.
        assertNull(waitForStartedActivity(1500))
        assertTrue(form.addChildButton.isEnabled)
        assertFalse(addChild.isFinishing)
        assertTrue(MySingleton.usrConfigInfo!!.households.first().childList.isEmpty())
    }

    @Test
    fun aDatePickerOpenWhenTheScreenTurnsIsClosed() {
        val addChild = startScreen()
        introFragment(addChild).requireView().findViewById<RelativeLayout>(R.id.add_child_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        introFragment(addChild).requireView().findViewById<TextView>(R.id.et_birth_date).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The birth-date picker is still open; recreate() rebuilds the activity as a configuration
        // change does, and no DatePickerDialog may be left showing.
        addChild.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is DatePickerDialog && it.isShowing })
    }

    private fun startScreen(): AddChildActivity {
        // With the singleton cleared, LoginActivity takes the no-account path; the activity it
        // starts is followed into AddChildActivity.
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        return follow(waitForStartedActivity(), AddChildActivity::class.java)
    }

    @Test
    fun startScreenSignInOpensTheSignInScreen() {
        val addChild = startScreen()
        introFragment(addChild).requireView().findViewById<TextView>(R.id.sign_in_tv).performClick()
        // Sign-in opens LoginActivity with offlineModeIntentKey set and finishes the add-child
        // screen.
        val login = shadowOf(addChild).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(LoginActivity.offlineModeIntentKey, false))
        assertTrue(addChild.isFinishing)
    }

    @Test
    fun startScreenOffersTheHomeAppOrOpensItsQrCode() {
        val addChild = startScreen()
        val showQr = introFragment(addChild).requireView().findViewById<RelativeLayout>(R.id.show_qr_layout)
        // no HOME app: the offer to install it, whose button opens its store page
        showQr.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Without the HOME package, the tap shows this CustomDialog; its OK button starts an
        // ACTION_VIEW intent and leaves the screen open.
        val offer = addChild.supportFragmentManager.findFragmentByTag("home_app_playstore") as CustomDialog
        offer.requireView().findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(addChild).nextStartedActivity.action)
        assertFalse(addChild.isFinishing)

        // the HOME app installed: it is opened
        val home = ComponentName("garlatec.parvel2monitor", "garlatec.parvel2monitor.MainActivity")
        // The package is installed along with an activity that has a MAIN/LAUNCHER filter, so it
        // has a launchable entry; the next tap starts that component and finishes this screen.
        shadowOf(addChild.packageManager).installPackage(PackageInfo().apply { packageName = home.packageName })
        shadowOf(addChild.packageManager).addActivityIfNotPresent(home)
        shadowOf(addChild.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        showQr.performClick()
        assertEquals(home, shadowOf(addChild).nextStartedActivity.component)
        assertTrue(addChild.isFinishing)
    }
}
