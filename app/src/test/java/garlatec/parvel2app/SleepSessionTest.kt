/*
 * Robolectric tests drive sleep sessions end to end through a MonitorTab that holds one household
 * with one child and one paired unit, and gives access to its Monitor fragment,
 * SleepSessionService and device. Each test clicks dashboard buttons or sends the notification's
 * PendingIntents, idles the paused main looper so posted work runs, then polls with waitFor for
 * asynchronous results. Those results include the MeasureSession fetched back through
 * AWSDynamoUtils, logged user events, DynamoDB feedback rows and messages heard by a
 * HouseholdPhone. monitorTab must be called first, because tab, service and hub all read the
 * lateinit tab.
 */
package garlatec.parvel2app

import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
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
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.util.Date
import java.util.UUID
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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

/**
 * Sleep sessions run from the Monitor tab and from the foreground notification,
 * live sound, the rate-us prompt, the statistics screen and editing the running session.
 */
@RunWith(RobolectricTestRunner::class)
class SleepSessionTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Runs after every test. The handler field is read when the test instance is built, before any
     * activity replaces it, so the runner's own default handler is put back.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /**
     * A getter rather than a stored value, so each access returns the application of the current
     * test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by monitorTab; reading it, service or hub earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tab: MonitorTab
    /**
     * Recomputed on each access, so it always belongs to the tab of the current test.
     */
    private val service get() = tab.service
    /**
     * single() throws unless the tab holds exactly one device, so this is the one unit monitorTab
     * paired.
     */
    private val hub get() = tab.devices.single()

    /**
     * Advances the paused main looper by the given span, 300 ms by default, running posted
     * messages and delayed ones that fall due within it.
     */
    private fun idle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls until a wall-clock deadline. Each round idles 100 ms of looper time and then sleeps
     * 100 ms of real time so network and database threads can progress; with 20 s and a 100 ms
     * sleep per round, the condition is tried at most about 200 times.
     */
    private fun waitFor(seconds: Long = 20, what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle(100)
            // Checked after idling, so work the looper has just run is visible; the first true
            // result returns at once.
            if (condition()) return
            Thread.sleep(100)
        }
        // Reached only when the deadline passes without the condition holding; the message names
        // what was awaited.
        throw AssertionError("$what: not within $seconds s")
    }

    /** The no-account start with one child and a HUB (or a unit of [type]), as pairing leaves it, the Monitor tab opened. */
    private fun monitorTab(name: String, type: DeviceType = DeviceType.HUB): MonitorFragment {
        // Each call builds a new MonitorTab and replaces the one used by service and hub.
        tab = MonitorTab(name, type)
        return tab.fragment
    }

    /**
     * Returns the dashboard page at position, 0 by default, taken from the current tab.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun page(monitor: MonitorFragment, position: Int = 0) = tab.page(position)

    /**
     * Looks up the household's single active child, asks AWSDynamoUtils for its existing
     * MeasureSession and blocks for up to 10 s. It returns null on failure or when nothing is
     * stored, and throws AssertionError when neither callback arrives in time.
     */
    private fun measureSession(): MeasureSession? {
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.single()
        var result: MeasureSession? = null
        // Both callbacks set done, so a failed fetch ends the wait as well, leaving result null.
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
        // The dashboard lists exactly one child before any session starts.
        assertEquals(1, monitor.recyclerViewKid!!.adapter!!.itemCount)
        // another phone of the household: a second client of the Ably stand-in on the household channel
        val phone = HouseholdPhone(household.id!!)

        // Starting adds one active session for the child; the MeasureSession is saved
        // asynchronously, hence the wait.
        page(monitor).startSleepSessionButton!!.performClick()
        val session = service.activeSleepSessions.single()
        assertEquals(child.id, session.childId)
        waitFor(what = "MeasureSession saved") { measureSession()?.startTime != null }
        // A freshly started MeasureSession carries no end time.
        assertNull(measureSession()!!.endTime)

        // Pausing marks the session paused and opens a dialog; confirming with OK records WAKE_UP
        // after SLEEP_SESSION_PAUSED, in that order.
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

        // The second press resumes: the pause event gets an end time and the session itself is not
        // stopped.
        page(monitor).resumePauseSessionBtn!!.performClick()
        assertFalse(session.sleepSessionPaused)
        assertNull(session.stopTime)
        assertNotNull(session.eventData.sleepEvents!!.single { it.eventType == SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name }.endTime)

        // Stopping empties the active sessions, then the stored MeasureSession must get an end
        // time.
        page(monitor).stopSessionBtn!!.performClick()
        assertTrue(service.activeSleepSessions.isEmpty())
        waitFor(what = "MeasureSession ended") { measureSession()?.endTime != null }
        var logged: List<UserEventRoom>? = null
        // Each round issues a new fetch and idles 200 ms, and logged keeps the latest result;
        // exactly one SLEEP_SESSION event must be logged.
        waitFor(what = "session logged as a user event") {
            UserEventsUtil.getEventsOfType(app, child, UserEventType.SLEEP_SESSION, object : AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {
                override fun onSuccessful(result: List<UserEventRoom>?) { logged = result }
                override fun onFailure(exception: Exception) {}
            })
            idle(200)
            logged?.size == 1
        }
        // The stop time comes from the service's record of stopped sessions, reached through its
        // binder, and is formatted as the UTC string other phones receive.
        val stopTime = Config.getStandardTimeUTCString((service.onBind(null) as SleepSessionServiceCallback).getStoppedSleepSession(child)!!.stopTime!!)
        // The other phone must hear an update naming both the child and that stop time.
        phone.hear("MEASURE_SESSION_UPDATED") { it.contains(child.id!!) && it.contains(stopTime) }
        val names = phone.names { it.contains(child.id!!) }
        phone.close()
        // The first message about the child is the creation; an update follows it.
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
        // Lets the service post its foreground notification.
        idle()

        val notification = shadowOf(service).lastForegroundNotification!!
        // Inflates the notification's big RemoteViews into a throwaway FrameLayout so its views
        // can be read.
        val shown = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Ida", shown.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals(View.GONE, shown.findViewById<View>(R.id.disconnectSessionButton).visibility) // started here, not joined
        val timer = shown.findViewById<Chronometer>(R.id.cmTimer)
        // The Chronometer base lies within 5 s of the current elapsed realtime, so the timer
        // counts from the session start.
        assertTrue(Math.abs(SystemClock.elapsedRealtime() - timer.base) < 5000)

        // speaker: a HUB of the household gets a play button in the notification; pressing it reaches the service
        NotificationUtil.growStatusChangedUpdateBackgroundNotification(hub, service)
        // button() returns null unless the call above created the START_AUDIO PendingIntent, so a
        // missing play button fails here on !!.
        button(SleepSessionBroadcastReceiver.Events.START_AUDIO)!!.send()
        idle()
        assertTrue(service.isStreamingSound)
        // The child is marked as trying to play sound once the service starts streaming.
        assertTrue(child.trySoundPlaying)

        // End
        button(SleepSessionBroadcastReceiver.Events.STOP_SLEEP)!!.send()
        // STOP_SLEEP both ends the session and stops the sound stream.
        idle()
        assertTrue(service.activeSleepSessions.isEmpty())
        assertFalse(service.isStreamingSound)
        waitFor(what = "MeasureSession ended") { measureSession()?.endTime != null }
    }

    /** A GROW's firmware version as units report it ("1.25": build 25); the notification reads it as the dashboard does. */
    @Test
    fun notificationOffersAGrowsSoundFromFirmwareBuild25On() {
        // A P2 unit stands in for the GROW whose firmware is announced below.
        val monitor = monitorTab("Gil", DeviceType.P2)
        val grow = tab.devices.single()
        page(monitor).startSleepSessionButton!!.performClick()
        // use closes the phone even when an assertion fails.
        HouseholdPhone(tab.household.id!!).use { phone ->
            phone.announce(grow, "1.24")
            // With FLAG_NO_CREATE, button() returns null when no matching PendingIntent exists, so
            // null means the notification has no play button.
            assertNull(button(SleepSessionBroadcastReceiver.Events.START_AUDIO))
            phone.announce(grow, "1.25")
            assertNotNull(button(SleepSessionBroadcastReceiver.Events.START_AUDIO))
        }
    }

    /**
     * Reads a private service field by reflection; renaming that field breaks every test that
     * calls this.
     */
    private fun helper() = SleepSessionService::class.java.getDeclaredField("sleepSessionServiceHelper")
        .apply { isAccessible = true }.get(service) as SleepSessionServiceHelper

    @Test
    fun disconnectButtonOfAJoinedSessionLeavesForegroundButKeepsTheSession() {
        val monitor = monitorTab("Ben")
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.single()
        // Built as if another phone had started the session: child id, a start time of now, and no
        // end time.
        val joined = MeasureSession().apply { childId = child.id; startTime = Config.getStandardTimeUTCString() }
        // Passing the MeasureSession to SleepSessionUtil makes the service join the session, which
        // shows the disconnect button.
        SleepSessionUtil.startStopSleepSessionFromMeasureSession(joined, helper())
        idle()
        val shown = shadowOf(service).lastForegroundNotification!!.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Ben", shown.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.disconnectSessionButton).visibility)

        // DISCONNECT takes the service out of the foreground, but one session stays active and the
        // dashboard view remains.
        button(SleepSessionBroadcastReceiver.Events.DISCONNECT)!!.send()
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(helper().isRunningForeground)
        assertEquals(1, service.activeSleepSessions.size)
        assertNotNull(monitor.view)
    }

    // Live sound from the HOME unit (the device stand-in: Ably, HTTP /currentSysInfo, UDP audio)

    /** The phone on Wi-Fi at the loopback address, as WifiManager reports it. */
    private fun onWifi() = shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
        ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) })

    /**
     * Starts a DeviceStandIn for the hub with the given options, then waits until the app sees the
     * hub connected at the loopback address.
     */
    private fun unit(vararg options: String): DeviceStandIn {
        val device = DeviceStandIn(tab.household.id!!, hub, *options)
        // its address arrives with its connection data
        waitFor(what = "the unit online with its address") { hub.deviceStatus == DeviceStatus.CONNECTED && hub.ipAddress == "127.0.0.1" }
        return device
    }

    @Test
    fun speakerButtonPlaysTheUnitOverTheLanAfterThePing() {
        val monitor = monitorTab("Tom")
        onWifi()
        // its LAN side where the app pings it
        val device = unit("--http-port", "${Config.P2_HTTP_SERVER_PORT}")
        // finally closes the device even when an assertion or a wait fails.
        try {
            page(monitor).imageViewSpeaker!!.performClick()
            // awaitLine waits up to 20000 ms for that line in the device log.
            device.awaitLine("audio stream to 127.0.0.1:50000 started", 20000) // START_AUDIO_STREAM after the ping
            // Playback counts only once the UDP listener's AudioTrack reports PLAYSTATE_PLAYING.
            waitFor(what = "the sound playing") { service.udpListener?.track?.playState == AudioTrack.PLAYSTATE_PLAYING }
            assertTrue(MySingleton.usrConfigInfo!!.households.first().activeChildList.single().soundPlaying)

            // A second click toggles the sound off: isStreamingSound is false at once, and the
            // listener stops later.
            page(monitor).imageViewSpeaker!!.performClick()
            assertFalse(service.isStreamingSound)
            waitFor(what = "the listener stopped") { !service.udpListener!!.isPlaying() }
        } finally {
            device.close()
        }
    }

    @Test
    fun notificationSpeakerFallsBackToWebRtcWhenTheLanPingFails() {
        val monitor = monitorTab("Liv")
        onWifi()
        // A running session is needed before the notification and its START_AUDIO button exist.
        page(monitor).startSleepSessionButton!!.performClick()
        // the unit's LAN side is on a free port, not where the app pings it (10200)
        val device = unit()
        try {
            // Sent from the notification, so the LAN ping fails and the app requests WebRTC
            // instead.
            button(SleepSessionBroadcastReceiver.Events.START_AUDIO)!!.send()
            val log = device.awaitLine("sent MEDIA_STREAM_COMMAND_REPLY_ANT", 20000) // the WebRTC request answered
            // No START_AUDIO_STREAM in the log shows the LAN path was never taken.
            assertTrue(log.none { it.contains("received START_AUDIO_STREAM") })
            assertNotNull(service.webRTCListener)
            // the stand-in WebRTC client finds no media server: the stream ends and the speaker shows it
            waitFor(what = "the stream ended") { !service.isStreamingSound }
            // Once the stream ends, the child's trySoundPlaying flag is cleared again.
            assertFalse(MySingleton.usrConfigInfo!!.households.first().activeChildList.single().trySoundPlaying)
        } finally {
            device.close()
        }
    }

    // The rate-us prompt

    /** Starts and stops a session from the dashboard; returns the rate-us dialog if one is showing. */
    private fun startAndStop(monitor: MonitorFragment): AlertDialog? {
        // Each call counts one more completed session.
        page(monitor).startSleepSessionButton!!.performClick()
        page(monitor).stopSessionBtn!!.performClick()
        idle()
        // Only a showing dialog that has the star1 view counts, so other dialogs yield null.
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<View>(R.id.star1) != null }
    }

    /**
     * Raises the persisted session counter n times; each SettingsManager writes to the same shared
     * preferences.
     */
    private fun countSessions(n: Int) = repeat(n) { SettingsManager(Config.getSharedPreferences(app)).increaseNumberOfSleepSessionsInCounter() }

    /**
     * Scans the whole UserFeedback table and matches on the comment, which the tests make unique
     * with a UUID.
     */
    private fun feedback(comment: String): UserFeedback? =
        DynamoDBMapper.builder().dynamoDBClient(AmazonDynamoDBClient(AWSMobileClient.getInstance().awsCredentials))
            .awsConfiguration(AWSMobileClient.getInstance().configuration).build()
            .scan(UserFeedback::class.java, DynamoDBScanExpression()).firstOrNull { it.comment == comment }

    @Test
    fun rateUsAfterMoreThanTwentySessionsSavesTheFeedbackOnce() {
        val monitor = monitorTab("Rio")
        // 20 counted sessions plus the one in startAndStop make 21, enough for the prompt.
        countSessions(20)
        val dialog = startAndStop(monitor)!!
        val comment = dialog.findViewById<EditText>(R.id.editText)!!
        // The comment box stays hidden until a low rating is picked; two stars show it.
        assertEquals(View.GONE, comment.visibility)
        dialog.findViewById<View>(R.id.star2)!!.performClick()
        assertEquals(View.VISIBLE, comment.visibility)
        val text = "Too loud ${UUID.randomUUID()}"
        comment.setText(text)
        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        var saved: UserFeedback? = null
        // saved is reassigned on every poll, so it holds the row that ended the wait.
        waitFor(what = "UserFeedback saved") { saved = feedback(text); saved != null }
        assertEquals(2, saved!!.rating)
        // A row submitted with OK is stored as confirmed.
        assertEquals(false, saved!!.unconfirmed)
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).applicationRated)
        // rated: not asked again
        assertNull(startAndStop(monitor))
    }

    @Test
    fun rateUsWaitsForTheTwentyFirstSessionAndADismissalIsKept() {
        val monitor = monitorTab("Eva")
        // 19 counted plus one makes the 20th session, which shows no prompt; the next one, the
        // 21st, does.
        countSessions(19)
        assertNull(startAndStop(monitor)) // the 20th
        val dialog = startAndStop(monitor)!! // the 21st
        // The last star picked wins: four stars leave the comment box hidden.
        dialog.findViewById<View>(R.id.star2)!!.performClick()
        dialog.findViewById<View>(R.id.star4)!!.performClick()
        // 3-5 stars: no comment asked
        assertEquals(View.GONE, dialog.findViewById<EditText>(R.id.editText)!!.visibility)
        // Cancelling is stored as a dismissal, after which no further prompt appears.
        dialog.cancel()
        idle()
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).applicationRatingDismissed)
        assertNull(startAndStop(monitor))
    }

    // The statistics screen. Nothing in the app starts it; it is started as its manifest entry allows.

    private fun statistics() = Robolectric.buildActivity(StatisticsActivity::class.java,
        Intent(app, StatisticsActivity::class.java).putExtra(ConstantValue.POSIOTION, 0)).setup().also { idle() }

    @Test
    fun statisticsChartTheRunningSessionThenTheLastOneAndTheirTimersStopWithTheScreen() {
        val monitor = monitorTab("Eli")
        page(monitor).startSleepSessionButton!!.performClick()
        // setup drives the activity to resumed; the position extra is 0 and the child is the
        // single one.
        val running = statistics()
        val screen = running.get()
        // The child's name is shown in upper case.
        assertEquals("ELI", screen.findViewById<TextView>(R.id.childName).text.toString())
        val drawn = screen.miniChartSoundView!!.data
        assertNotNull(drawn)
        // no GO: the motion chart says so
        assertEquals(app.getString(R.string.no_device_registered_to_child, "Parvel® GO", "Eli"), screen.miniChartView!!.description.text)
        // 1100 ms covers one tick of the per-second redraw, so the chart data object is replaced.
        idle(1100)
        assertNotSame(drawn, screen.miniChartSoundView!!.data) // redrawn each second
        // closed: as on a device, unbinding does not report the service disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // After destroy the data object stays the same over 3 s, so the redraw timer stopped with
        // the screen.
        running.pause().stop().destroy()
        val last = screen.miniChartSoundView!!.data
        idle(3000)
        assertSame(last, screen.miniChartSoundView!!.data)

        // After stopping, a new screen charts the stopped session.
        page(monitor).stopSessionBtn!!.performClick()
        val stopped = (service.onBind(null) as SleepSessionServiceCallback).getStoppedSleepSession(MySingleton.usrConfigInfo!!.households.first().activeChildList.single())!!
        val after = statistics().get()
        // The x axis spans the session in whole seconds: a session from 10:00:00.000 to
        // 10:00:07.900 gives 7900 / 1000 = 7, so 7f.
        assertEquals(((stopped.stopTime!!.time - stopped.startTime.time) / 1000).toFloat(), after.miniChartSoundView!!.xAxis.axisMaximum)
    }

    // The running session edited from its dashboard page

    @Test
    fun editingTheRunningSessionPushesItsStartNotesAndWakeUpsToTheService() {
        val monitor = monitorTab("Abe")
        page(monitor).startSleepSessionButton!!.performClick()
        val session = service.activeSleepSessions.single()
        waitFor(what = "MeasureSession saved") { measureSession()?.startTime != null }
        // The edit button starts the editor for a result from the main activity; the test builds
        // the editor from that recorded intent.
        page(monitor).editSessionBtn!!.performClick()
        val editor = Robolectric.buildActivity(AddModifySleepSessionEventActivity::class.java,
            shadowOf(tab.main).nextStartedActivityForResult.intent).setup().get()
        idle()
        // The start field shows the session start in the editor's own format.
        assertEquals(editor.dateTimeFormat.format(session.startTime), editor.startTimeText.text.toString())

        // The start is truncated to the minute and moved 40 minutes earlier: 22:15:37 becomes
        // 21:35:00, and the wake-up is at 21:45:00.
        val start = Date(session.startTime.time - session.startTime.time % 60000 - 40 * 60000)
        val wokeUp = Date(start.time + 10 * 60000)
        editor.pick(R.id.startTime, start)
        // The stroller button maps to the LOCATION_STROLLER attribute checked below.
        editor.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).check(R.id.stroller_selected_btn)
        editor.findViewById<EditText>(R.id.custom_notes_et).setText("asleep on the walk")
        // Expands the timeline before the wake-up is added there.
        editor.findViewById<View>(R.id.expandTimelineImg).performClick()
        editor.pick(R.id.add_wakeup_btn, wokeUp)
        // OK finishes the editor and shows the sleep_session_updated toast.
        editor.findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals(app.getString(R.string.sleep_session_updated), ShadowToast.getTextOfLatestToast())

        // The service's session object itself now carries the edited start, attributes and
        // wake-up.
        assertEquals(start, session.startTime)
        assertEquals(listOf("LOCATION_STROLLER"), session.eventData.attributes)
        assertEquals(listOf(Config.getStandardTimeUTCString(wokeUp)), session.eventData.sleepEvents!!.filter { it.eventType == "WAKE_UP" }.map { it.startTime })
        // Polls until the stored MeasureSession has both the new start and the notes.
        waitFor(what = "the MeasureSession updated") {
            measureSession()?.let { it.startTime == Config.getStandardTimeUTCString(start) && it.sleepSessionEventData!!.contains("asleep on the walk") } == true
        }
    }
}
