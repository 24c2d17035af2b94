package garlatec.parvel2app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.singleton.MySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    @Test
    fun mainShellBindsTheServiceNavigatesTheTabsAndOpensMonitorFromANotification() {
        val mainIntent = addFirstChild("Noa")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).clearStartedServices()

        // Robolectric runs no services itself: the service the app starts is built here and bound as the system would.
        val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))

        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        val main = controller.get()
        assertEquals(SleepSessionService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertSame(service.onBind(null), main.mBoundService)
        assertSame(main, service.activityRef)
        assertEquals("Noa", service.latestUserConfigInfo!!.households.first().activeChildList.single().name)

        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.homeFragment, nav.currentDestination!!.id)
        for (tab in listOf(R.id.monitorFragment, R.id.growthFragment, R.id.weekViewFragment, R.id.homeFragment)) {
            bottom.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(tab, nav.currentDestination!!.id)
        }

        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("notificationIntentExtra", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.id.monitorFragment, nav.currentDestination!!.id)
        assertEquals(R.id.monitorFragment, bottom.selectedItemId)
        assertEquals(MySingleton.usrConfigInfo!!.households.first().id, service.latestUserConfigInfo!!.households.first().id)
    }
}
