package garlatec.parvel2app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/** Units' status and readings from the household channel and from their ConnectionData in DynamoDB. */
@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private fun status(device: Device) = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.single { it.id == device.id }.deviceStatus

    /** The cloud monitors check the units' ConnectionData every minute (Handler time). */
    private fun aMinutePasses() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    @Test
    fun unitsOnTheChannelShowOnlineWithTemperatureAndThenOffline() {
        val tab = MonitorTab("Mia", DeviceType.P2, DeviceType.P1)
        val (grow, go) = tab.devices
        val growUnit = DeviceStandIn(tab.household.id!!, grow)
        assertTrue("GROW online", idleUntil { status(grow) == DeviceStatus.CONNECTED })
        assertEquals("Parvel GROW connected", tab.page().deviceStatusTextView!!.text.toString())
        // another phone's GO, reporting 22.6 degrees
        val goPhone = DeviceStandIn(tab.household.id!!, go, "--temperature", "22.6")
        assertTrue("GO online", idleUntil { status(go) == DeviceStatus.CONNECTED && tab.page().textViewTemperature!!.text.toString() == "23°" })
        assertEquals("Parvel GO & GROW connected", tab.page().deviceStatusTextView!!.text.toString())

        // a minute on: the GROW's monitor reads its fresh ConnectionData and pings it; the unit answers
        growUnit.forgetLog()
        aMinutePasses()
        growUnit.awaitLine("received DEVICES_ONLINE_PING")
        growUnit.awaitLine("sent DEVICES_ONLINE_PING_REPLY")
        idleUntil(2000) { false } // a check still under way may land
        assertEquals(DeviceStatus.CONNECTED, status(grow))
        assertEquals(DeviceStatus.CONNECTED, status(go))

        growUnit.close()
        assertTrue("GROW offline", idleUntil { status(grow) == DeviceStatus.DISCONNECTED })
        assertEquals("Parvel GO connected", tab.page().deviceStatusTextView!!.text.toString())
        goPhone.close()
    }

    /** The unit's item as it last wrote it, [secondsAgo] old. */
    private fun lastReport(device: Device, secondsAgo: Int) {
        var saved = false
        AWSDynamoUtils.updateDynamoDBDataAsync(ConnectionData().apply {
            deviceId = device.id; entryTimestamp = Config.getStandardTimeUTCString(Date(Config.getStandardLocalTime().time - secondsAgo * 1000L))
        }, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: Exception) = throw AssertionError(exception)
        })
        assertTrue(idleUntil { saved })
    }

    @Test
    fun unitWithoutReportForMoreThanTwoMinutesIsOfflineAndLostInTheSession() {
        val tab = MonitorTab("Leo", DeviceType.HUB, DeviceType.P1)
        val (hub, go) = tab.devices
        val units = listOf(DeviceStandIn(tab.household.id!!, hub), DeviceStandIn(tab.household.id!!, go))
        assertTrue(idleUntil { status(hub) == DeviceStatus.CONNECTED && status(go) == DeviceStatus.CONNECTED })
        tab.page().startSleepSessionButton!!.performClick()
        assertEquals(2, tab.service.activeSleepSessions.single().getAttachedDevices().size)

        // both lose power; their last reports are 3 and 2.5 minutes old
        units.forEach { it.kill() }
        lastReport(hub, 180)
        lastReport(go, 150)
        aMinutePasses()
        assertTrue("HOME offline", idleUntil { status(hub) == DeviceStatus.DISCONNECTED })
        val notifications = shadowOf(tab.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val lost = notifications.getNotification(SleepSessionServiceHelper.DEVICE_UNREACHABLE_NOTIFICATION_ID)
        assertEquals(tab.app.getString(R.string.device_connection_lost, "Parvel® HOME"), shadowOf(lost).contentTitle.toString())
        idleUntil(2000) { false } // a check still under way may land
        assertEquals(DeviceStatus.CONNECTED, status(go))

        lastReport(go, 210)
        aMinutePasses()
        assertTrue("GO offline", idleUntil { status(go) == DeviceStatus.DISCONNECTED })
        assertTrue(tab.binder.onlineDevices.isEmpty())
    }
}
