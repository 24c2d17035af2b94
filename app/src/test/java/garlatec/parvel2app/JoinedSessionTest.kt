/*
 * Robolectric tests in which a HouseholdPhone on the household's channel sends
 * MEASURE_SESSION_CREATED and MEASURE_SESSION_UPDATED messages, each carrying a MeasureSession as
 * Gson JSON, and the monitor tab's service is expected to join, pause, resume and stop its own
 * sleep session to match. The checks cover the session's times, the dialog, the page layouts and
 * the foreground notification. The third test pauses and resumes on this phone, then reads the
 * stored session back through AWSDynamoUtils. All times are offsets from now built by utc, so the
 * pause, resume and end order comes only from the minute arguments.
 */
package garlatec.parvel2app

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.NotificationSubscriber
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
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
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** A session started, paused, resumed and ended on another phone of the household is followed here. */
@RunWith(RobolectricTestRunner::class)
class JoinedSessionTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Runs after every test, so each test starts from the handler captured when its instance was
     * built.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the standard local time back by minutesAgo minutes and formats it as a UTC string;
     * utc(10) is ten minutes before now and utc(0) is now, and the Long literal keeps the product
     * in Long arithmetic.
     */
    private fun utc(minutesAgo: Int) = Config.getStandardTimeUTCString(Date(Config.getStandardLocalTime().time - minutesAgo * 60000L))

    /** The other phone's MeasureSession, as MeasureSessionUtil stores it and sends it (Gson JSON). */
    private fun session(child: Child, start: String, end: String?, vararg events: SleepSessionUserEvent) = Gson().toJson(MeasureSession().apply {
        // A null end means a running session; the tests pair a non-null end with an open pause
        // event to describe a paused one.
        childId = child.id; startTime = start; endTime = end
        // The event data is itself JSON stored as a string inside the session's JSON; a pause
        // event with a null endTime is still in progress.
        sleepSessionEventData = Gson().toJson(SleepSessionEvent(start, null, start, null, listOf(), "", events.toList()))
    })

    /**
     * Turns the async fetch into a direct return: the callback sets flags, idleUntil runs the
     * loopers until done, and onFailure throws so a failed fetch fails the test; a successful
     * fetch with no session returns null.
     */
    private fun stored(child: Child): MeasureSession? {
        var result: MeasureSession? = null
        var done = false
        AWSDynamoUtils.getExistingMeasureSession(child, object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {
            override fun onSuccessful(result0: MeasureSession?) { result = result0; done = true }
            override fun onFailure(exception: Exception) = throw AssertionError(exception)
        })
        assertTrue(idleUntil { done })
        return result
    }

    @Test
    fun sessionOfAnotherPhoneIsJoinedPausedResumedAndStoppedHere() {
        val tab = MonitorTab("Noa", DeviceType.HUB)
        val child = tab.child
        val phone = HouseholdPhone(tab.household.id!!)
        val start = utc(10)

        // A null end makes this a running session started ten minutes ago.
        phone.send("MEASURE_SESSION_CREATED", session(child, start, null))
        assertTrue(idleUntil { tab.service.activeSleepSessions.isNotEmpty() })
        val joined = tab.service.activeSleepSessions.single()
        assertTrue(joined.externallyStarted)
        assertEquals(Config.getStandardLocalTimeFromUTCString(start), joined.startTime)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.joined_running_session), dialog.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        assertEquals(View.VISIBLE, tab.page().sleepSessionRunningLayout!!.visibility)
        // The notification's big RemoteViews are inflated into a throwaway FrameLayout so their
        // text and buttons can be inspected.
        val shown = shadowOf(tab.service).lastForegroundNotification!!.bigContentView.apply(app, FrameLayout(app))
        assertEquals("Noa", shown.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.disconnectSessionButton).visibility)

        val pausedAt = utc(5)
        val pause = SleepSessionUserEvent(pausedAt, null, SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name)
        // The end is set to the pause time, and the open pause is expected to become the joined
        // session's stopTime.
        phone.send("MEASURE_SESSION_UPDATED", session(child, start, pausedAt, pause))
        assertTrue("paused", idleUntil { joined.sleepSessionPaused })
        assertEquals(Config.getStandardLocalTimeFromUTCString(pausedAt), joined.stopTime)

        // Closing the same pause event one minute ago with a null session end describes a resume,
        // which clears stopTime.
        pause.endTime = utc(1)
        phone.send("MEASURE_SESSION_UPDATED", session(child, start, null, pause))
        assertTrue("resumed", idleUntil { !joined.sleepSessionPaused })
        assertNull(joined.stopTime)

        val end = utc(0)
        // A non-null end with the pause already closed describes the final stop; the stopped
        // session then stays reachable through the binder.
        phone.send("MEASURE_SESSION_UPDATED", session(child, start, end, pause))
        assertTrue("stopped", idleUntil { tab.service.activeSleepSessions.isEmpty() })
        assertEquals(Config.getStandardLocalTimeFromUTCString(end), tab.binder.getStoppedSleepSession(child)!!.stopTime)
        assertTrue(shadowOf(tab.service).isForegroundStopped)
        assertEquals(View.VISIBLE, tab.page().startSleepSessionButton!!.visibility)
        phone.close()
    }

    @Test
    fun sessionPausedOnAnotherPhoneIsJoinedPaused() {
        val tab = MonitorTab("Ela", DeviceType.HUB)
        val phone = HouseholdPhone(tab.household.id!!)
        val pausedAt = utc(3)
        // Created already paused: the end equals the open pause's start, so the joined session
        // must begin paused.
        phone.send("MEASURE_SESSION_CREATED", session(tab.child, utc(20), pausedAt,
            SleepSessionUserEvent(pausedAt, null, SleepSessionUserEventType.SLEEP_SESSION_PAUSED.name)))
        assertTrue(idleUntil { tab.service.activeSleepSessions.isNotEmpty() })
        val joined = tab.service.activeSleepSessions.single()
        assertTrue(joined.sleepSessionPaused)
        assertEquals(Config.getStandardLocalTimeFromUTCString(pausedAt), joined.stopTime)
        phone.close()
    }

    /** Resuming here a session paused here updates the stored MeasureSession, as pausing does; others' subscriptions stay. */
    @Test
    fun resumingKeepsTheStoredSessionAndAnnouncesAnUpdate() {
        val tab = MonitorTab("Ivo", DeviceType.HUB)
        val child = tab.child
        val phone = HouseholdPhone(tab.household.id!!)
        tab.page().startSleepSessionButton!!.performClick()
        // Waits until this phone's start is announced with the child's id, so the session exists
        // before it is fetched.
        phone.hear("MEASURE_SESSION_CREATED") { it.contains(child.id!!) }
        // the other phone follows the session's alerts through SNS: its subscriber, stored in the session
        val endpoint = "arn:aws:sns:us-east-1:000000000000:endpoint/GCM/parvel/${phone.id}"
        // Appends an endpoint subscriber to the stored session and writes it back, so the test can
        // check that resuming keeps entries this phone did not add.
        val withSubscriber = stored(child)!!.apply { snsNotificationSubscribers = snsNotificationSubscribers + NotificationSubscriber().also { it.snsArnEndpoint = endpoint } }
        var saved = false
        AWSDynamoUtils.updateDynamoDBDataAsync(withSubscriber, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: Exception) = throw AssertionError(exception)
        })
        assertTrue(idleUntil { saved })

        // The first click pauses; hearing the UPDATED message confirms it before the second click
        // resumes.
        tab.page().resumePauseSessionBtn!!.performClick()
        phone.hear("MEASURE_SESSION_UPDATED") { it.contains(child.id!!) }
        tab.page().resumePauseSessionBtn!!.performClick()
        assertFalse(tab.service.activeSleepSessions.single().sleepSessionPaused)
        // The first message heard for this child after the resume must itself be an UPDATE.
        assertTrue(idleUntil { phone.names { it.contains(child.id!!) }.isNotEmpty() })
        assertEquals("MEASURE_SESSION_UPDATED", phone.names { it.contains(child.id!!) }.first())
        val after = stored(child)!!
        assertNull(after.endTime)
        assertTrue(after.snsNotificationSubscribers.any { it.snsArnEndpoint == endpoint })
        phone.close()
    }
}
