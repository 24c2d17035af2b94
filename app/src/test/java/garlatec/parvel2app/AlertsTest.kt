package garlatec.parvel2app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.NotificationSubscriber
import garlatec.parvel2app.dataobjects.NotificationSubscriberSetting
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.NotificationUtil.Companion.NotificationType
import io.ably.lib.realtime.ConnectionState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Alerts on this phone (each opening the Monitor tab), to the other phones over Ably and to subscribers through SNS. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private lateinit var tab: MonitorTab
    private val notifications get() = tab.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun posted(id: Int): Notification? = shadowOf(notifications).getNotification(id)
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private val destination get() = (tab.main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id

    /** Tapping the alert opens MainActivity (singleTop, so onNewIntent) with its type, and the Monitor tab shows. */
    private fun open(alert: Notification, type: NotificationType) {
        tab.main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.homeFragment
        idle(1)
        alert.contentIntent.send()
        val intent = shadowOf(tab.app).nextStartedActivity
        assertEquals(type, intent.getSerializableExtra("notificationIntentExtra"))
        tab.controller.newIntent(intent)
        idle(1)
        assertEquals(R.id.monitorFragment, destination)
    }

    private val snsMessages = File("../stubs/servers/.run/sns-messages.jsonl")

    @Test
    fun alertsReachThisPhoneTheOtherPhonesAndTheSessionsSubscribers() {
        tab = MonitorTab("Ada", DeviceType.HUB)
        val child = tab.child
        val phone = HouseholdPhone(tab.household.id!!)
        val hub = DeviceStandIn(tab.household.id!!, tab.devices.single())
        assertTrue(idleUntil { status(tab.devices.single()) == DeviceStatus.CONNECTED })
        // the other phone runs the session; its user follows the temperature alerts through an SNS endpoint
        val endpoint = "arn:aws:sns:us-east-1:000000000000:endpoint/GCM/parvel/${phone.id}"
        phone.send("MEASURE_SESSION_CREATED", Gson().toJson(MeasureSession().apply {
            childId = child.id; startTime = Config.getStandardTimeUTCString()
            snsNotificationSubscribers = listOf(NotificationSubscriber().also {
                it.snsArnEndpoint = endpoint
                it.notificationSettings = listOf(NotificationSubscriberSetting().apply { notificationEnabled = true; notificationType = "TEMPERATURE" })
            })
        }))
        assertTrue(idleUntil { tab.service.activeSleepSessions.isNotEmpty() && tab.service.snsClient != null })

        // a reading of this phone's GO above the child's bounds (24 degrees), as its monitor hands it to the session
        tab.service.activeSleepSessions.single().onTemperatureRead(26.2)
        val temperature = posted(SleepSessionServiceHelper.TEMPERATURE_EXCEEDED_NOTIFICATION_ID)!!
        assertEquals("Ada - " + tab.app.getString(R.string.temperature_exceeded_limit), title(temperature))
        assertEquals(child.id, phone.hear("TEMPERATURE_NOTIFICATION"))
        assertTrue("SNS message", idleUntil {
            snsMessages.exists() && snsMessages.readLines().map { JSONObject(it) }.any { it.optString("TargetArn") == endpoint && it.getString("Message") == "Temperature alert at 26\u00ba for Ada" }
        })
        open(temperature, NotificationType.TEMPERATURE_EXCEEDED)

        // motion seen by the other phone's GO
        phone.send("MOTION_NOTIFICATION", child.id!!)
        assertTrue(idleUntil { posted(SleepSessionServiceHelper.MOVEMENT_DETECTED_NOTIFICATION_ID) != null })
        assertEquals("Ada - " + tab.app.getString(R.string.motion_detetected_recently), title(posted(SleepSessionServiceHelper.MOVEMENT_DETECTED_NOTIFICATION_ID)!!))

        // sound heard by the HOME
        hub.tell("sound 72")
        assertTrue(idleUntil { posted(SleepSessionServiceHelper.SOUND_DETECTED_NOTIFICATION_ID) != null })
        open(posted(SleepSessionServiceHelper.SOUND_DETECTED_NOTIFICATION_ID)!!, NotificationType.SOUND_DETECTED)
        // 5 s on, the HOME's monitor reads the sound the unit stored in SensorData into the session's bars and alarms
        idle(5)
        val session = tab.service.activeSleepSessions.single()
        assertTrue("sound read", idleUntil { session.soundBarEntries.singleOrNull()?.y == 72f && session.alarmList.any { it.alarmSensorType == SensorDataType.AUDIO } })
        hub.close()
        phone.close()
    }

    @Test
    fun temperatureIsCheckedRoundedAgainstTheChildsBoundsOncePerHalfMinute() {
        tab = MonitorTab("Ben", DeviceType.HUB)
        tab.page().startSleepSessionButton!!.performClick()
        val session = tab.service.activeSleepSessions.single()
        val id = SleepSessionServiceHelper.TEMPERATURE_EXCEEDED_NOTIFICATION_ID
        // the child's bounds: 20 to 24 degrees
        session.onTemperatureRead(24.4)
        session.onTemperatureRead(19.5)
        assertNull(posted(id))
        session.onTemperatureRead(24.5)
        assertTrue(posted(id) != null)
        notifications.cancel(id)
        session.onTemperatureRead(19.4) // within 30 s of the last alert
        assertNull(posted(id))
        idle(31)
        session.onTemperatureRead(19.4)
        assertTrue(posted(id) != null)
    }

    @Test
    fun childWhoseUnitsAreNotAllConnectedAMinuteAfterTheStartIsReported() {
        tab = MonitorTab("Kai", DeviceType.HUB)
        tab.page().startSleepSessionButton!!.performClick()
        idle(59)
        assertNull(posted(3423))
        idle(2)
        val missing = posted(3423)!!
        assertEquals("Kai - " + tab.app.getString(R.string.child_is_missing_devices), title(missing))
        open(missing, NotificationType.NOT_ALL_DEVICES_CONNECTED)
    }

    @Test
    fun lostInternetIsReportedAndUnitsAreSoughtAgainOnReconnect() {
        tab = MonitorTab("Uma", DeviceType.HUB)
        val home = tab.devices.single()
        val unit = DeviceStandIn(tab.household.id!!, home)
        assertTrue(idleUntil { status(home) == DeviceStatus.CONNECTED })
        tab.page().startSleepSessionButton!!.performClick()

        val connection = tab.service.ablyClient!!.connection
        connection.connectionManager.requestState(ConnectionState.suspended)
        assertTrue(idleUntil { posted(123423) != null })
        assertEquals(tab.app.getString(R.string.not_connected_to_internet), title(posted(123423)!!))
        assertEquals(DeviceStatus.UNAVAILABLE, status(home))

        unit.forgetLog()
        connection.connect()
        assertTrue(idleUntil { connection.state == ConnectionState.connected && status(home) == DeviceStatus.SEARCHING })
        idle(5) // the online request goes 5 s after the reconnect; the unit answers it
        unit.awaitLine("sent DEVICES_ONLINE_PING_REPLY")
        // its monitor, cut off while the connection was lost, finds the unit's fresh report at its next check
        idle(61)
        assertTrue(idleUntil { tab.binder.onlineDevices.any { it.id == home.id } && status(home) == DeviceStatus.CONNECTED })
        unit.close()
    }

    private fun status(device: Device) = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.single { it.id == device.id }.deviceStatus
}
