package garlatec.parvel2app

import android.os.Looper
import android.view.View
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.adapter.KidDashboardAdapter
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import garlatec.parvel2app.dataobjects.ConnectionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.math.abs

/** A GO monitored over Bluetooth during a sleep session; Bluetooth off and on again meanwhile. */
@RunWith(RobolectricTestRunner::class)
class GoMonitoringTest {
    @get:Rule val bluetooth = BluetoothReady()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var service: SleepSessionServiceCallback
    private lateinit var go: GoUnit
    private lateinit var device: Device
    private lateinit var phone: HouseholdPhone

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * From the start, with the household's GO (registered on another phone of the household, so never seen by this
     * one) in range: the Monitor tab, the GO found and monitored, then a session started for the child.
     */
    private fun sessionWithGo(name: String, temperature: Double): SleepSession {
        val started = startMain(name)
        main = started.first
        service = started.second.onBind(null) as SleepSessionServiceCallback
        val household = MySingleton.usrConfigInfo!!.households.first()
        go = GoUnit("C8:FD:19:00:09:${(30..99).random()}", "Parvel_${(100..999).random()}", temperature = temperature)
        device = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.P1; bluetoothMac = go.address; bluetoothName = go.name }
        household.deviceList = listOf(device)
        household.activeChildList.single().devicesAssigned = listOf(device.id!!)
        service.setUserConfigInfo(MySingleton.usrConfigInfo!!)
        phone = HouseholdPhone(household.id!!)

        // the Monitor tab hands the service its callback: Bluetooth is on, so it searches for the household's units
        val monitor = monitorTab(main) as MonitorFragment
        val list = monitor.recyclerViewKid!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (list.findViewHolderForAdapterPosition(0) as KidDashboardAdapter.ViewHolder).startSleepSessionButton!!.performClick()
        val session = service.getActiveSleepSessions(MySingleton.usrConfigInfo!!).single()
        go.advertise()
        // first sight: the GO's device info is read and saved once (DumpDeviceInfoCallback maps its MAC to the id)
        val settings = SettingsManager(Config.getSharedPreferences(app))
        assertTrue(idleUntil { settings.getP1DeviceUUID(go.address) == device.id })
        // the reachability check that follows the search connects a P1Monitor, which joins the session
        idle(15)
        assertTrue(idleUntil { service.onlineDevices.contains(device) })
        assertEquals(DeviceStatus.CONNECTED, device.deviceStatus)
        assertTrue(session.isDeviceAttached(device))
        return session
    }

    private fun sensorData(from: String): List<SensorDataEntry> {
        var entries: List<SensorDataEntry>? = null
        AWSDynamoUtils.Companion.AsyncDynamoDBSensorDataFetcher(object : AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>> {
            override fun onSuccessful(result: List<SensorDataEntry>?) { entries = result ?: emptyList() }
            override fun onFailure(exception: Exception) { entries = emptyList() }
        }).execute(SensorDataRequest(device, from))
        idleUntil(10000) { entries != null }
        return entries!!
    }

    @Test
    fun aGoIsMonitoredDuringASession() {
        val session = sessionWithGo("Mo", temperature = 22.0)
        val from = Config.getStandardTimeUTCString(session.startTime)

        // motion: a bar per second of notifications, and with the child's sensitivity (4: 3 s, more than 2) an alarm
        repeat(5) { go.move() }
        idle(4)
        assertTrue(session.motionBarEntries.isNotEmpty())
        assertEquals(listOf(SensorDataType.MOTION), session.alarmList.map { it.alarmSensorType })

        // temperature every 10 s: 22 °C is inside the child's bounds (20..24), 26 °C is not
        idle(10)
        assertEquals(22f, session.temperatureBarEntries.last().y, 0.1f)
        assertEquals(1, session.alarmList.size)
        go.temperature = 26.0
        idle(10)
        assertEquals(26f, session.temperatureBarEntries.last().y, 0.1f)
        assertEquals(SensorDataType.TEMPERATURE, session.alarmList.last().alarmSensorType)

        // RSSI every 30 s (from the GO's connection on) goes to the QoS log
        idle(10)
        val qos = File(app.filesDir, "QoS_Events.csv")
        assertTrue(qos.readLines().any { it.contains("MonitorDeviceRSSIEvent") && it.contains(device.id!!) && it.contains("\"RSSI\":${go.rssi}") })

        // what the other phones and the cloud get: ConnectionData, SensorData, the temperature change over Ably
        var connection: ConnectionData? = null
        AWSDynamoUtils.getDeviceConnectionData(device, object : AWSDynamoDBAsyncFetchCallback<ConnectionData> {
            override fun onSuccessful(result: ConnectionData?) { connection = result }
            override fun onFailure(exception: Exception) {}
        })
        assertTrue(idleUntil(10000) { connection != null })
        val stored = sensorData(from)
        assertTrue(stored.any { it.type == SensorDataType.MOTION && it.sensorDataIsAlarm == null })
        assertTrue(stored.any { it.type == SensorDataType.MOTION && it.sensorDataIsAlarm == "true" })
        assertTrue(stored.any { it.type == SensorDataType.TEMPERATURE && abs(it.value!!["Temperature"]!!.toDouble() - 26) < 0.1 })
        phone.hear("TEMPERATURE_CHANGED")
    }

    @Test
    fun bluetoothTurnedOffDuringASessionIsShownAndTurnedOnTheGoIsFoundAgain() {
        val session = sessionWithGo("Bo", temperature = 21.0)
        // the radio off ends the link
        switchBluetooth(false)
        go.dropLinks()
        idle(1)
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<ErrorDialogFragment>().single()
        assertEquals(main.getString(R.string.bluetoothDisabledDialogTitle), dialog.errorTitle)
        assertFalse(service.onlineDevices.contains(device))
        assertTrue(go.links.isEmpty())

        switchBluetooth(true)
        go.advertise()
        // the search starts again; the next reachability checks replace the lost monitor by a new connection
        idle(35)
        assertTrue(idleUntil { service.onlineDevices.contains(device) })
        assertEquals(1, go.links.size)
        assertTrue(session.isDeviceAttached(device))
        assertNotNull(session.temperatureBarEntries.lastOrNull())
    }
}
