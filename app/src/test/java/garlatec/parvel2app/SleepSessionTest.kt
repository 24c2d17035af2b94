package garlatec.parvel2app

import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Issue 6 jobs 1 and 2: sleep sessions run from the Monitor tab and from the foreground notification. */
@RunWith(RobolectricTestRunner::class)
class SleepSessionTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: SleepSessionService
    private lateinit var main: MainActivity
    private lateinit var hub: Device

    private fun idle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(seconds: Long = 20, what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("$what: not within $seconds s")
    }

    private lateinit var tab: MonitorTab

    /** The no-account start with one child and a HUB (as pairing leaves it), the Monitor tab opened. */
    private fun monitorTab(name: String): MonitorFragment {
        hub = newUnit(DeviceType.HUB)
        tab = monitorTab(name, hub)
        service = tab.service
        main = tab.main
        return tab.fragment
    }

    private fun page(monitor: MonitorFragment, position: Int = 0) = tab.page(position)

    private fun measureSession(): MeasureSession? {
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.single()
        var result: MeasureSession? = null
        var done = false
        AWSDynamoUtils.getExistingMeasureSession(child, object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {
            override fun onSuccessful(result0: MeasureSession?) { result = result0; done = true }
            override fun onFailure(exception: Exception) { done = true }
        })
        waitFor(10, "MeasureSession fetch") { done }
        return result
    }

    @Test
    fun monitorTabStartsPausesWithWakeUpResumesAndStopsASession() {
        val monitor = monitorTab("Lio")
        val household = MySingleton.usrConfigInfo!!.households.first()
        val child = household.activeChildList.single()
        assertEquals(1, monitor.recyclerViewKid!!.adapter!!.itemCount)
        // another phone of the household: a second client of the Ably stand-in on the household channel
        val config = AWSConfigUtil.getJSONConfig(app)
        val options = ClientOptions(config.getString("AblyToken"))
        options.realtimeHost = config.getString("AblyHost"); options.restHost = options.realtimeHost
        options.port = config.getInt("AblyPort"); options.tlsPort = options.port; options.tls = config.getBoolean("AblyTls")
        val phone = AblyRealtime(options)
        val heard = LinkedBlockingQueue<String>()
        val attached = CountDownLatch(1)
        phone.channels.get(household.id).subscribe(household.id) { heard.add(it.data as String) }
        phone.channels.get(household.id).attach(object : CompletionListener {
            override fun onSuccess() = attached.countDown()
            override fun onError(reason: ErrorInfo?) = Unit
        })
        assertTrue(attached.await(10, TimeUnit.SECONDS))

        page(monitor).startSleepSessionButton!!.performClick()
        val session = service.activeSleepSessions.single()
        assertEquals(child.id, session.childId)
        waitFor(what = "MeasureSession saved") { measureSession()?.startTime != null }
        assertNull(measureSession()!!.endTime)

        page(monitor).resumePauseSessionBtn!!.performClick()
        assertTrue(session.sleepSessionPaused)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_ok_)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        val events = session.eventData.sleepEvents!!
        assertEquals(listOf(SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name, SleepSessionUserEventType.WAKE_UP.name), events.map { it.eventType })
        waitFor(what = "WAKE_UP saved in the MeasureSession") { measureSession()?.sleepSessionEventData?.contains("WAKE_UP") == true }

        page(monitor).resumePauseSessionBtn!!.performClick()
        assertFalse(session.sleepSessionPaused)
        assertNull(session.stopTime)
        assertNotNull(session.eventData.sleepEvents!!.single { it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name }.endTime)

        page(monitor).stopSessionBtn!!.performClick()
        assertTrue(service.activeSleepSessions.isEmpty())
        waitFor(what = "MeasureSession ended") { measureSession()?.endTime != null }
        var logged: List<UserEventRoom>? = null
        waitFor(what = "session logged as a user event") {
            UserEventsUtil.getEventsOfType(app, child, UserEventType.SLEEP_SESSION, object : AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {
                override fun onSuccessful(result: List<UserEventRoom>?) { logged = result }
                override fun onFailure(exception: Exception) {}
            })
            idle(200)
            logged?.size == 1
        }
        val mine = ArrayList<String>()
        waitFor(10, "session end heard over Ably") {
            heard.drainTo(mine)
            mine.lastOrNull { it.contains(child.id!!) }?.let { it.contains("\"MEASURE_SESSION_UPDATED\"") && it.contains(Config.getStandardTimeUTCString((service.onBind(null) as SleepSessionServiceCallback).getStoppedSleepSession(child)!!.stopTime!!)) } == true
        }
        phone.close()
        val names = mine.filter { it.contains(child.id!!) }.map { Regex("\"name\":\"(\\w+)\"").find(it)!!.groupValues[1] }
        assertEquals("MEASURE_SESSION_CREATED", names.first())
        assertTrue(names.contains("MEASURE_SESSION_UPDATED"))
    }

    /** The PendingIntent a notification button of the app carries, found as the system keeps it. */
    private fun button(action: SleepSessionBroadcastReceiver.Events): PendingIntent? =
        PendingIntent.getBroadcast(app, 34234, Intent(app, SleepSessionBroadcastReceiver::class.java).setAction(action.name),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

    @Test
    fun notificationShowsTheChildAndTimerAndItsButtonsReachTheService() {
        val monitor = monitorTab("Ida")
        val household = MySingleton.usrConfigInfo!!.households.first()
        val child = household.activeChildList.single()
        page(monitor).startSleepSessionButton!!.performClick()
        idle()

        val notification = shadowOf(service).lastForegroundNotification!!
        val shown = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Ida", shown.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals(View.GONE, shown.findViewById<View>(R.id.disconnectSessionButton).visibility) // started here, not joined
        val timer = shown.findViewById<Chronometer>(R.id.cmTimer)
        assertTrue(Math.abs(SystemClock.elapsedRealtime() - timer.base) < 5000)

        // speaker: a HUB of the household gets a play button in the notification; pressing it reaches the service
        NotificationUtil.growStatusChangedUpdateBackgroundNotification(hub, service)
        button(SleepSessionBroadcastReceiver.Events.START_AUDIO)!!.send()
        idle()
        assertTrue(service.isStreamingSound)
        assertTrue(child.trySoundPlaying)

        // End
        button(SleepSessionBroadcastReceiver.Events.STOP_SLEEP)!!.send()
        idle()
        assertTrue(service.activeSleepSessions.isEmpty())
        assertFalse(service.isStreamingSound)
        waitFor(what = "MeasureSession ended") { measureSession()?.endTime != null }
    }

    private fun helper() = SleepSessionService::class.java.getDeclaredField("sleepSessionServiceHelper")
        .apply { isAccessible = true }.get(service) as SleepSessionServiceHelper

    @Test
    fun disconnectButtonOfAJoinedSessionLeavesForegroundButKeepsTheSession() {
        val monitor = monitorTab("Ben")
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.single()
        val joined = MeasureSession().apply { childId = child.id; startTime = Config.getStandardTimeUTCString() }
        SleepSessionUtil.startStopSleepSessionFromMeasureSession(joined, helper())
        idle()
        val shown = shadowOf(service).lastForegroundNotification!!.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Ben", shown.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.disconnectSessionButton).visibility)

        button(SleepSessionBroadcastReceiver.Events.DISCONNECT)!!.send()
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(helper().isRunningForeground)
        assertEquals(1, service.activeSleepSessions.size)
        assertNotNull(monitor.view)
    }
}
