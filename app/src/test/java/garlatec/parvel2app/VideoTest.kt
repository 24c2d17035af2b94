package garlatec.parvel2app

import android.graphics.Bitmap
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import garlatec.parvel2app.activity.ANTVideoPlayerActivity
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration

/** Live video from the Monitor tab's video button, over Ably and the WebRTC stand-ins. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @get:Rule val closing = ClosedAfterTest()

    /** The Monitor tab of a child with a HOME, announced online by another phone of the household. */
    private fun announcedHome(name: String): Pair<MonitorTab, HouseholdPhone> {
        val tab = closing.add(MonitorTab(name, DeviceType.HUB))
        val phone = closing.add(HouseholdPhone(tab.household.id!!))
        phone.announce(tab.devices.single())
        return tab to phone
    }

    /** The video button of the child's page; the player it starts, built as the system would. */
    private fun openPlayer(tab: MonitorTab): ANTVideoPlayerActivity {
        tab.page().imageViewCam!!.performClick()
        return follow(waitForStartedActivity(), ANTVideoPlayerActivity::class.java)
    }

    /** Runs the main looper's due tasks one at a time until [done] holds: what the next task would do is not run yet. */
    private fun stepUntil(millis: Long = 15000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        return done()
    }

    private fun ANTVideoPlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ANTVideoPlayerActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as CustomDialog?

    /** The frame the player's renderer draws for [frame] (CustomEglRenderer's interceptor, if set). */
    private fun ANTVideoPlayerActivity.drawn(frame: Bitmap): Bitmap {
        val renderer = findViewById<CustomSurfaceViewRenderer>(R.id.camera_view_renderer)
        val egl = CustomSurfaceViewRenderer::class.java.getDeclaredField("eglRenderer").apply { isAccessible = true }.get(renderer)
        return (egl as CustomEglRenderer).renderFrame(frame)
    }

    @Test
    fun videoButtonPlaysTheHomeStreamWithNightVisionMuteCameraToggleAndRetry() {
        val tab = closing.add(MonitorTab("Vic", DeviceType.HUB))
        val home = tab.devices.single()
        val unit = closing.add(DeviceStandIn(tab.household.id!!, home))
        assertTrue("the HOME is online", idleUntil(20000) { home.deviceStatus == DeviceStatus.CONNECTED })

        val player = openPlayer(tab)
        // The unit's reply starts the player on its stream; the stand-in client finds no media server here and reports the
        // signalling channel closed: the video is unavailable.
        assertTrue("reply played", idleUntil { player.shown(R.id.disconnectedLayout) })
        unit.awaitLine("received MEDIA_STREAM_COMMAND_ANT")
        assertFalse(player.shown(R.id.player_container))

        player.findViewById<View>(R.id.retryButton).performClick()
        assertTrue(player.shown(R.id.loadingLayout))
        assertTrue("retry played", stepUntil { player.shown(R.id.player_container) })
        assertTrue(player.shown(R.id.bufferingTxt))
        // What the client reports once the media plays (the stand-in client has no media engine): a HOME can switch cameras.
        player.onPlayStarted()
        assertFalse(player.shown(R.id.bufferingTxt))
        assertTrue(player.shown(R.id.imageChangeCameraFrontBack))

        val frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        assertSame(frame, player.drawn(frame))
        player.findViewById<View>(R.id.imageChangeNightMode).performClick()
        val night = player.drawn(frame)
        assertNotSame(frame, night)
        assertEquals(listOf(4, 3), listOf(night.width, night.height))
        player.findViewById<View>(R.id.imageChangeNightMode).performClick()
        assertSame(frame, player.drawn(frame))

        val audio = player.getSystemService(AudioManager::class.java)
        assertTrue(audio.isSpeakerphoneOn)
        player.findViewById<View>(R.id.imageChangeMuteMode).performClick()
        assertFalse(audio.isSpeakerphoneOn)
        player.findViewById<View>(R.id.imageChangeMuteMode).performClick()
        assertTrue(audio.isSpeakerphoneOn)

        // The HOME answers the toggle with a new stream, which the player plays (and again finds no media server).
        player.findViewById<View>(R.id.imageChangeCameraFrontBack).performClick()
        assertFalse(player.shown(R.id.imageChangeCameraFrontBack))
        assertTrue("toggled stream played", idleUntil { player.shown(R.id.disconnectedLayout) })
        // the unit got the retry's request (looked at only now: waiting idles the player on), then the toggle
        unit.awaitLine("received MEDIA_STREAM_COMMAND_ANT")
        unit.awaitLine("received TOGGLE_CAMERA")
    }

    @Test
    fun unansweredRequestIsPingedAndTheWatchdogShowsTheVideoUnavailable() {
        val (tab, phone) = announcedHome("Wes")
        val home = tab.devices.single()
        val player = openPlayer(tab)
        val request = JSONObject(URLDecoder.decode(phone.hear("MEDIA_STREAM_COMMAND_ANT"), "UTF-8"))
        assertEquals(home.id, request.getString("DeviceId"))
        assertTrue(request.getBoolean("IncludeVideoInStream"))
        // The unit stays silent: the 15 s ping goes out, then the watchdog gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(home.id, phone.hear("MEDIA_STREAM_COMMAND_PING_ANT"))
        assertTrue(player.shown(R.id.disconnectedLayout))
        assertFalse(player.shown(R.id.loadingLayout))
    }

    @Test
    fun homeAppInTheBackgroundAnswersAndThePlayerSaysSo() {
        val (tab, phone) = announcedHome("Ivy")
        val home = tab.devices.single()
        val player = openPlayer(tab)
        assertTrue(phone.hear("MEDIA_STREAM_COMMAND_ANT").isNotEmpty())
        // The Parvel HOME app of an iPhone in the background answers, but can't stream.
        phone.sendAsUnit("MEDIA_STREAM_COMMAND_REPLY_ANT",
            JSONObject().put("AccessString", "${home.id}-bg").put("IsLocalStreaming", true).put("isBackground", true))
        assertTrue(idleUntil { player.dialog("newFWAvailable") != null })
        assertEquals(player.getString(R.string.video_unavailable), player.dialog("newFWAvailable")!!.errorTitle)
        assertEquals(player.getString(R.string.video_unavailable_app_running_in_background), player.dialog("newFWAvailable")!!.errorMessage)
    }

    @Test
    fun noVideoCapableUnitGetsNoStream() {
        val tab = closing.add(MonitorTab("Ola", DeviceType.P2))
        val grow = tab.devices.single()
        val phone = closing.add(HouseholdPhone(tab.household.id!!))
        // A GROW streams from firmware build 25 on.
        phone.announce(grow, "1.24")
        tab.page().imageViewCam!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(tab.main.getString(R.string.device_update_required),
            (tab.main.supportFragmentManager.findFragmentByTag("GrowOutOfSupport") as CustomDialog).errorTitle)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // Updated, then gone before the player opens: the player has no unit to ask.
        phone.announce(grow, "1.25")
        tab.page().imageViewCam!!.performClick()
        val intent = waitForStartedActivity()
        phone.sendAsUnit("DEVICE_CONNECTION_CHANGED", JSONObject().put("DeviceId", grow.id))
        assertTrue(idleUntil { grow.deviceStatus == DeviceStatus.DISCONNECTED })
        val player = follow(intent, ANTVideoPlayerActivity::class.java)
        assertEquals(player.getString(R.string.video_device_missing).uppercase(), player.dialog("noVideoDevice")!!.errorTitle)
        assertFalse(idleUntil(2000) { "MEDIA_STREAM_COMMAND_ANT" in phone.names() })
    }

    @Test
    fun offlinePhoneAsksForInternetAndRequestsNothing() {
        val (tab, phone) = announcedHome("Una")
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val player = openPlayer(tab)
        assertTrue(idleUntil { player.dialog("device_lost") != null })
        assertEquals(player.getString(R.string.internet_connection_required).uppercase(), player.dialog("device_lost")!!.errorTitle)
        assertEquals(player.getString(R.string.internet_connection_required_to_stream_video_audio), player.dialog("device_lost")!!.errorMessage)
        assertFalse(idleUntil(2000) { "MEDIA_STREAM_COMMAND_ANT" in phone.names() })
    }
}
