/*
 * Robolectric tests of MainActivity as the app's shell. They cover starting and binding
 * SleepSessionService, moving through the bottom tabs, opening Monitor from a notification intent,
 * the time-offset dialog, the redirect to login when no child is active, campaign attribution from
 * a dynamic link, and a reload after another phone changes the household. Each test registers a
 * service binder with boundService before the activity starts, so the activity's bindService call
 * can connect. addFirstChild supplies the intent that opens main, and the tests read and change
 * the user config kept in MySingleton.
 */
package garlatec.parvel2app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.net.Uri
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import io.ably.lib.realtime.ChannelState
import garlatec.parvel2app.singleton.MySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Also signs out, so a test that signs in a fresh account is not affected by the previous
        // test's login.
        mobileClient().signOut()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Robolectric runs no services itself: the service the app starts is built here and bound as the system would. */
    private fun boundService(): SleepSessionService {
        val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        // Registering the binder under the service's component name makes any later bindService
        // call from the activity receive this binder in its connection callback.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
        return service
    }

    @Test
    fun mainShellBindsTheServiceNavigatesTheTabsAndOpensMonitorFromANotification() {
        val mainIntent = addFirstChild("Noa")
        // Cleared so that nextStartedService below can only be the start made by MainActivity.
        shadowOf(app).clearStartedServices()
        val service = boundService()

        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        val main = controller.get()
        assertEquals(SleepSessionService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // Advances the main looper so the posted service connection and fragment work run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertSame(service.onBind(null), main.mBoundService)
        assertSame(main, service.activityRef)
        assertEquals("Noa", service.latestUserConfigInfo!!.households.first().activeChildList.single().name)

        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.homeFragment, nav.currentDestination!!.id)
        // Each tab is selected in turn and the looper is idled before its destination is checked;
        // the list ends on home.
        for (tab in listOf(R.id.monitorFragment, R.id.growthFragment, R.id.weekViewFragment, R.id.homeFragment)) {
            bottom.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(tab, nav.currentDestination!!.id)
        }

        // newIntent delivers the extra through onNewIntent, which should switch both the nav
        // destination and the selected bottom item to Monitor.
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("notificationIntentExtra", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.id.monitorFragment, nav.currentDestination!!.id)
        assertEquals(R.id.monitorFragment, bottom.selectedItemId)
        assertEquals(MySingleton.usrConfigInfo!!.households.first().id, service.latestUserConfigInfo!!.households.first().id)
    }

    @Test
    fun aTimeSourceMoreThanThreeMinutesApartShowsTheTimeSettingsDialog() {
        // the SNTP stand-in the setting NtpServer names, its clock set ten minutes ahead of this machine's
        val offset = File("../stubs/servers/.run/sntp-offset-ms")
        try {
            // 600000 ms is ten minutes, which is past the three-minute limit the test name gives.
            offset.writeText("600000")
            boundService()
            val main = Robolectric.buildActivity(MainActivity::class.java, addFirstChild("Ada")).setup().get()
            val dialog = main.supportFragmentManager.findFragmentByTag("timeIncorrect") as CustomDialog
            assertEquals(main.getString(R.string.time_settings_issue).uppercase(), dialog.errorTitle)
        } finally {
            // Deleting in finally means later starts see no offset, even when an assertion above
            // fails.
            offset.delete()
        }
        // in time: the next start shows no dialog
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        boundService()
        // The second start goes through LoginActivity; follow builds the MainActivity it started,
        // using a newly bound service.
        val main = follow(waitForStartedActivity(), MainActivity::class.java)
        assertNull(main.supportFragmentManager.findFragmentByTag("timeIncorrect"))
    }

    @Test
    fun withoutAnActiveChildTheHomeTabSendsTheUserToLogin() {
        val mainIntent = addFirstChild("Eli")
        boundService()
        // The only child is marked inactive in the singleton before the activity reads it.
        MySingleton.usrConfigInfo!!.households.first().activeChildList.single().active = false
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every started activity because more than one may be queued; the sequence ends
        // when nextStartedActivity returns null.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(LoginActivity::class.java.name))
    }

    @Test
    fun aDynamicLinkSetsTheCampaignAttribution() {
        val mainIntent = addFirstChild("Uma")!!
        // Cleared so that any attribution found afterwards can only come from this start.
        MySingleton.attributionSource = null
        // the extra a dynamic link's click hands the app, read by the served firebase-dynamic-links
        val link = Uri.parse("https://app.example/start?utm_source=newsletter&utm_medium=email&utm_campaign=spring")
        // Serializes the link data into the intent under the extra key the dynamic-links library
        // reads.
        SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(link.toString(), link.toString(), 0, 0L, null, null),
            mainIntent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        boundService()
        Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val attribution = MySingleton.attributionSource
        assertNotNull(attribution)
        assertEquals(listOf("newsletter", "email", "spring"), listOf(attribution!!.source, attribution.medium, attribution.campaign))
    }

    @Test
    fun aHouseholdChangedOnAnotherPhoneReloadsTheConfigAndTheCurrentTab() {
        mobileClient().signIn(newAccount("reload"), testPassword, null)
        val mainIntent = addFirstChild("Eli")
        val service = boundService()
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        val householdId = MySingleton.usrConfigInfo!!.households.first().id!!
        // Waits until the channel named by the household id is attached; a message sent earlier
        // would reach no listener.
        assertTrue(idleUntil { service.ablyClient?.channels?.run { containsKey(householdId) && get(householdId).state == ChannelState.attached } == true })
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The current home fragment is kept so the test can later check that the reload replaced
        // it.
        val home = host.childFragmentManager.primaryNavigationFragment

        // another phone adds a child to the household in DynamoDB and announces it on the channel
        var stored: Household? = null
        // The fetch runs on a separate thread and join waits for it, which also makes the assigned
        // value visible here.
        thread { stored = AWSDynamoUtils.getHH(householdId, mobileClient().awsCredentials, mobileClient().configuration) }.join()
        stored!!.childList = stored!!.childList + Child().apply { name = "Ben"; active = true }
        var saved = false
        AWSDynamoUtils.updateDynamoDBDataAsync(stored, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: Exception) = throw AssertionError(exception)
        })
        assertTrue(idleUntil { saved })
        // use closes the phone after sending the announcement with an empty payload.
        HouseholdPhone(householdId).use { it.send("HOUSEHOLD_UPDATED", "") }

        // Waits until the reloaded config holds both children; the service must then share the
        // same config object.
        assertTrue(idleUntil { MySingleton.usrConfigInfo!!.households.first().activeChildList.map { it.name }.toSet() == setOf("Eli", "Ben") })
        assertSame(MySingleton.usrConfigInfo, service.latestUserConfigInfo)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.id.homeFragment, host.navController.currentDestination!!.id)
        // A different fragment instance shows that the current tab was rebuilt rather than kept.
        assertNotSame(home, host.childFragmentManager.primaryNavigationFragment)
    }
}
