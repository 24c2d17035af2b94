package garlatec.parvel2app

import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import java.util.UUID
import android.media.AudioTrack
import android.net.wifi.WifiManager
import android.widget.EditText
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.google.android.material.button.MaterialButtonToggleGroup
import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.activity.StatisticsActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.UserFeedback
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.util.Date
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
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.adapter.KidDashboardAdapter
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Issue 6 jobs 1, 2 and 6-8 and issue 7 job 5: sleep sessions run from the Monitor tab and from the foreground notification,
 * live sound, the rate-us prompt, the statistics screen and editing the running session.
 */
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

    /** The no-account start with one child, the service bound as the system would, the Monitor tab opened. */
    private fun monitorTab(name: String): MonitorFragment {
        val mainIntent = addFirstChild(name)
        service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
        main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        idle(500)
        // The tab shows the dashboard once the child has a device (else the pairing screen): a HUB, as pairing leaves it.
        val household = MySingleton.usrConfigInfo!!.households.first()
        hub = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.HUB }
        household.deviceList = listOf(hub)
        household.activeChildList.single().devicesAssigned = listOf(hub.id!!)
        (service.onBind(null) as SleepSessionServiceCallback).setUserConfigInfo(MySingleton.usrConfigInfo!!)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.monitorFragment
        idle(500)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val start = host.childFragmentManager.primaryNavigationFragment as MonitorFragmentStart
        val nested = start.childFragmentManager.findFragmentById(R.id.monitorFragmentContainer) as NavHostFragment
        return nested.childFragmentManager.primaryNavigationFragment as MonitorFragment
    }

    private fun page(monitor: MonitorFragment, position: Int = 0): KidDashboardAdapter.ViewHolder {
        idle()
        val list = monitor.recyclerViewKid!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position) as KidDashboardAdapter.ViewHolder
    }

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
    // Issue 6 job 6: live sound from the HOME unit (the device stand-in: Ably, HTTP /currentSysInfo, UDP audio)

    /** The phone on Wi-Fi at the loopback address, as WifiManager reports it. */
    private fun onWifi() = shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
        ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) })

    private fun unit(vararg options: String): DeviceStandIn {
        val device = DeviceStandIn("--household", MySingleton.usrConfigInfo!!.households.first().id!!, "--device", hub.id!!, "--type", "HUB", *options)
        // its address arrives with its connection data
        waitFor(what = "the unit online with its address") { hub.deviceStatus == DeviceStatus.CONNECTED && hub.ipAddress == "127.0.0.1" }
        return device
    }

    @Test
    fun speakerButtonPlaysTheUnitOverTheLanAfterThePing() {
        val monitor = monitorTab("Tom")
        onWifi()
        val device = unit()
        try {
            page(monitor).imageViewSpeaker!!.performClick()
            waitFor(what = "START_AUDIO_STREAM after the ping") { device.logged("audio stream to 127.0.0.1:50000 started") }
            waitFor(what = "the sound playing") { service.udpListener?.track?.playState == AudioTrack.PLAYSTATE_PLAYING }
            assertTrue(MySingleton.usrConfigInfo!!.households.first().activeChildList.single().soundPlaying)

            page(monitor).imageViewSpeaker!!.performClick()
            assertFalse(service.isStreamingSound)
            waitFor(what = "the listener stopped") { !service.udpListener!!.isPlaying() }
        } finally {
            device.stop()
        }
    }

    @Test
    fun notificationSpeakerFallsBackToWebRtcWhenTheLanPingFails() {
        val monitor = monitorTab("Liv")
        onWifi()
        page(monitor).startSleepSessionButton!!.performClick()
        // the unit's LAN side is not where the app pings it (port 10200)
        val device = unit("--http-port", "10209")
        try {
            button(SleepSessionBroadcastReceiver.Events.START_AUDIO)!!.send()
            waitFor(what = "the WebRTC request answered") { device.logged("sent MEDIA_STREAM_COMMAND_REPLY_ANT") }
            assertFalse(device.logged("received START_AUDIO_STREAM"))
            assertNotNull(service.webRTCListener)
            // the stand-in WebRTC client finds no media server: the stream ends and the speaker shows it
            waitFor(what = "the stream ended") { !service.isStreamingSound }
            assertFalse(MySingleton.usrConfigInfo!!.households.first().activeChildList.single().trySoundPlaying)
        } finally {
            device.stop()
        }
    }

    // Issue 6 job 7: the rate-us prompt

    /** Starts and stops a session from the dashboard; returns the rate-us dialog if one is showing. */
    private fun startAndStop(monitor: MonitorFragment): AlertDialog? {
        page(monitor).startSleepSessionButton!!.performClick()
        page(monitor).stopSessionBtn!!.performClick()
        idle()
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<View>(R.id.star1) != null }
    }

    private fun countSessions(n: Int) = repeat(n) { SettingsManager(Config.getSharedPreferences(app)).increaseNumberOfSleepSessionsInCounter() }

    private fun feedback(comment: String): UserFeedback? =
        DynamoDBMapper.builder().dynamoDBClient(AmazonDynamoDBClient(AWSMobileClient.getInstance().awsCredentials))
            .awsConfiguration(AWSMobileClient.getInstance().configuration).build()
            .scan(UserFeedback::class.java, DynamoDBScanExpression()).firstOrNull { it.comment == comment }

    @Test
    fun rateUsAfterMoreThanTwentySessionsSavesTheFeedbackOnce() {
        val monitor = monitorTab("Rio")
        countSessions(20)
        val dialog = startAndStop(monitor)!!
        val comment = dialog.findViewById<EditText>(R.id.editText)!!
        assertEquals(View.GONE, comment.visibility)
        dialog.findViewById<View>(R.id.star2)!!.performClick()
        assertEquals(View.VISIBLE, comment.visibility)
        val text = "Too loud ${UUID.randomUUID()}"
        comment.setText(text)
        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        var saved: UserFeedback? = null
        waitFor(what = "UserFeedback saved") { saved = feedback(text); saved != null }
        assertEquals(2, saved!!.rating)
        assertEquals(false, saved!!.unconfirmed)
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).applicationRated)
        // rated: not asked again
        assertNull(startAndStop(monitor))
    }

    @Test
    fun rateUsWaitsForTheTwentyFirstSessionAndADismissalIsKept() {
        val monitor = monitorTab("Ela")
        countSessions(19)
        assertNull(startAndStop(monitor)) // the 20th
        val dialog = startAndStop(monitor)!! // the 21st
        dialog.findViewById<View>(R.id.star2)!!.performClick()
        dialog.findViewById<View>(R.id.star4)!!.performClick()
        // 3-5 stars: no comment asked
        assertEquals(View.GONE, dialog.findViewById<EditText>(R.id.editText)!!.visibility)
        dialog.cancel()
        idle()
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).applicationRatingDismissed)
        assertNull(startAndStop(monitor))
    }

    // Issue 6 job 8: the statistics screen. Nothing in the app starts it; it is started as its manifest entry allows.

    private fun statistics() = Robolectric.buildActivity(StatisticsActivity::class.java,
        Intent(app, StatisticsActivity::class.java).putExtra(ConstantValue.POSIOTION, 0)).setup().also { idle() }

    @Test
    fun statisticsChartTheRunningSessionThenTheLastOneAndTheirTimersStopWithTheScreen() {
        val monitor = monitorTab("Eli")
        page(monitor).startSleepSessionButton!!.performClick()
        val running = statistics()
        val screen = running.get()
        assertEquals("ELI", screen.findViewById<TextView>(R.id.childName).text.toString())
        val drawn = screen.miniChartSoundView!!.data
        assertNotNull(drawn)
        // no GO: the motion chart says so
        assertEquals(app.getString(R.string.no_device_registered_to_child, "Parvel® GO", "Eli"), screen.miniChartView!!.description.text)
        idle(1100)
        assertNotSame(drawn, screen.miniChartSoundView!!.data) // redrawn each second
        // closed: as on a device, unbinding does not report the service disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        running.pause().stop().destroy()
        val last = screen.miniChartSoundView!!.data
        idle(3000)
        assertSame(last, screen.miniChartSoundView!!.data)

        page(monitor).stopSessionBtn!!.performClick()
        val stopped = (service.onBind(null) as SleepSessionServiceCallback).getStoppedSleepSession(MySingleton.usrConfigInfo!!.households.first().activeChildList.single())!!
        val after = statistics().get()
        assertEquals(((stopped.stopTime!!.time - stopped.startTime.time) / 1000).toFloat(), after.miniChartSoundView!!.xAxis.axisMaximum)
    }

    // Issue 7 job 5: the running session edited from its dashboard page

    @Test
    fun editingTheRunningSessionPushesItsStartNotesAndWakeUpsToTheService() {
        val monitor = monitorTab("Ada")
        page(monitor).startSleepSessionButton!!.performClick()
        val session = service.activeSleepSessions.single()
        waitFor(what = "MeasureSession saved") { measureSession()?.startTime != null }
        page(monitor).editSessionBtn!!.performClick()
        val editor = Robolectric.buildActivity(AddModifySleepSessionEventActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        idle()
        assertEquals(editor.dateTimeFormat.format(session.startTime), editor.startTimeText.text.toString())

        val start = Date(session.startTime.time - session.startTime.time % 60000 - 40 * 60000)
        val wokeUp = Date(start.time + 10 * 60000)
        editor.pick(R.id.startTime, start)
        editor.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.stroller_selected_btn)
        editor.findViewById<EditText>(R.id.custom_notes_et).setText("asleep on the walk")
        editor.findViewById<View>(R.id.expandTimelineImg).performClick()
        editor.pick(R.id.add_wakeup_btn, wokeUp)
        editor.findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals(app.getString(R.string.sleep_session_updated), ShadowToast.getTextOfLatestToast())

        assertEquals(start, session.startTime)
        assertEquals(listOf("LOCATION_STROLLER"), session.eventData.attributes)
        assertEquals(listOf(Config.getStandardTimeUTCString(wokeUp)), session.eventData.sleepEvents!!.filter { it.eventType == "WAKE_UP" }.map { it.startTime })
        waitFor(what = "the MeasureSession updated") {
            measureSession()?.let { it.startTime == Config.getStandardTimeUTCString(start) && it.sleepSessionEventData!!.contains("asleep on the walk") } == true
        }
    }
}
