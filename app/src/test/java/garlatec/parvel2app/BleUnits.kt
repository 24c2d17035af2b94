package garlatec.parvel2app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import garlatec.parvel2app.singleton.MySingleton
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.math.roundToInt

/*
 * Test stand-ins for the Bluetooth LE hardware (used only by tests): a GO beacon (P1) and a GROW or HOME unit (P2/hub).
 * A unit advertises to the scans the app has running on Robolectric's BluetoothLeScanner shadow and answers the app's
 * own GATT code: each connectGatt to its address is intercepted (ShadowBluetoothDevice's connection interceptor), its
 * services are made discoverable on the ShadowBluetoothGatt, and the shadow's writes, reads, descriptor writes and RSSI
 * reads pass through the unit. Answers reach the app's BluetoothGattCallback on the main looper, later, as a radio's do.
 */

internal fun bluetoothAdapter(): BluetoothAdapter =
    (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** The system turning Bluetooth on or off: the adapter's state, then its ACTION_STATE_CHANGED broadcast. */
internal fun switchBluetooth(on: Boolean) {
    val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
    shadowOf(bluetoothAdapter()).setState(state)
    RuntimeEnvironment.getApplication().sendBroadcast(
        Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
}

/**
 * Before each test: Bluetooth on, with the permissions the app's scan and connection ask for (and [more]) granted. After it:
 * the JVM's exception handler back (MainActivity installs the app's, which ends the process: here the test JVM) and the
 * app's config forgotten.
 */
class BluetoothReady(private vararg val more: String) : ExternalResource() {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    override fun before() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, *more)
        switchBluetooth(true)
    }

    override fun after() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        MySingleton.usrConfigInfo = null
    }
}

internal fun uuid16(id: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

private val CCCD = uuid16(0x2902)

abstract class BleUnit(val address: String, name: String) {
    val device: BluetoothDevice = bluetoothAdapter().getRemoteDevice(address)
    var name = name
        set(value) { field = value; shadowOf(device).setName(value) }
    var rssi = -60
    /** Links the app holds open to this unit. */
    val links = mutableListOf<Link>()
    private val main = Handler(Looper.getMainLooper())

    protected abstract val services: List<BluetoothGattService>
    /** The advertising data (AD structures) as the radio sends it. */
    protected abstract fun advertisement(): ByteArray
    /** Handles a value the app wrote; returns the GATT status. */
    protected abstract fun write(link: Link, uuid: UUID, value: ByteArray): Int
    protected abstract fun read(link: Link, uuid: UUID): ByteArray

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Link(gatt) }
    }

    /** One advertisement, heard by every scan running now. */
    fun advertise() {
        val scanner = bluetoothAdapter().bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The unit switched off or carried away: every link drops. */
    fun dropLinks() = links.toList().forEach { it.drop() }

    protected fun later(millis: Long = 50, action: () -> Unit) { main.postDelayed(action, millis) }

    protected fun adStructures(vararg structures: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 1, 6)) // flags: LE general discoverable, no BR/EDR
        structures.forEach { (type, data) -> out.write(data.size + 1); out.write(type); out.write(data) }
        return out.toByteArray()
    }

    protected fun service(id: Int, vararg characteristics: Pair<Int, Int>) =
        BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { (cid, properties) ->
                val c = BluetoothGattCharacteristic(uuid16(cid), properties, 0)
                c.value = ByteArray(0) // the shadow reads only characteristics holding a value
                if (properties and PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(CCCD, 0))
                addCharacteristic(c)
            }
        }

    /** Notifies [uuid] on every link, or only on those whose client enabled it in the CCCD. */
    protected fun notify(uuid: UUID, value: ByteArray, subscribedOnly: Boolean) =
        links.filter { !subscribedOnly || uuid in it.subscribed }.forEach { it.notify(uuid, value) }

    inner class Link(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val app: BluetoothGattCallback = shadowOf(gatt).gattCallback
        val subscribed = mutableSetOf<UUID>()

        init {
            shadowOf(gatt).gattCallback = this
            services.forEach { s ->
                shadowOf(gatt).addDiscoverableService(s)
                s.characteristics.filter { it.properties and PROPERTY_NOTIFY != 0 }.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
            }
            later { links.add(this); shadowOf(gatt).notifyConnection(address) }
        }

        fun drop() = shadowOf(gatt).notifyDisconnection(address)

        fun notify(uuid: UUID, value: ByteArray) {
            val c = services.firstNotNullOf { it.getCharacteristic(uuid) }
            later { c.value = value; app.onCharacteristicChanged(gatt, c, value) }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) links.remove(this)
            later { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = later { app.onServicesDiscovered(gatt, status) }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val result = write(this, c.uuid, c.value.copyOf())
            later(20) { app.onCharacteristicWrite(gatt, c, result) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = read(this, c.uuid)
            later(20) { c.value = value; app.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += d.characteristic.uuid
            else subscribed -= d.characteristic.uuid
            later(20) { app.onDescriptorWrite(gatt, d, status) }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, status: Int) = later(20) { app.onReadRemoteRssi(gatt, rssi, status) }
    }
}

private const val RD = PROPERTY_READ
private const val WR = PROPERTY_WRITE
private const val NT = PROPERTY_NOTIFY

/** A GO (Jaalee beacon) as beaconmanager.connection.JaaleeUuid describes it; it answers only after the password. */
class GoUnit(address: String, name: String, var temperature: Double = 21.5, var battery: Int = 87) : BleUnit(address, name) {
    var findMeSounds = 0
    private val authenticated = mutableSetOf<Link>()

    override val services = listOf(
        service(0xFFF0, 0xFFF1 to WR, 0xFFF2 to RD, 0xFFF3 to (RD or WR), 0xFFF4 to (RD or WR), 0xFFF5 to WR, 0xFFF6 to (RD or WR),
            0xFFF7 to WR, 0xFFF8 to WR, 0xFFF9 to RD, 0xFFFA to NT, 0xFFFB to NT),
        service(0xFFE0, 0xFFE1 to RD))

    override fun advertisement() = adStructures(0x03 to byteArrayOf(0xF0.toByte(), 0xFF.toByte()), 0x09 to name.toByteArray())

    override fun write(link: Link, uuid: UUID, value: ByteArray): Int {
        if (uuid == uuid16(0xFFF1)) {
            if (value.contentEquals(PASSWORD)) { authenticated += link; return BluetoothGatt.GATT_SUCCESS }
            later { link.drop() } // a wrong password ends the link
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        }
        if (link !in authenticated) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        when (uuid) {
            uuid16(0xFFF5) -> if (value.firstOrNull() == 1.toByte()) findMeSounds++
            uuid16(0xFFF8) -> name = String(value)
            uuid16(0xFFF7) -> name = String(value, PASSWORD.size, value.size - PASSWORD.size)
        }
        return BluetoothGatt.GATT_SUCCESS
    }

    override fun read(link: Link, uuid: UUID): ByteArray = when (uuid) {
        uuid16(0xFFF9) -> byteArrayOf(battery.toByte())
        uuid16(0xFFE1) -> ((temperature + 46.85) / 175.72 * 65536).roundToInt().coerceIn(0, 0xFFFF).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
        else -> byteArrayOf(0)
    }

    /** The baby moves: a motion notification to the clients that enabled it. */
    fun move() = notify(uuid16(0xFFFA), byteArrayOf(1), subscribedOnly = true)

    companion object {
        private val PASSWORD = byteArrayOf(0x16, 0x66, 0x66) // "166666" as hex digits
    }
}

/**
 * A GROW (service 0xADAF) or HOME hub (0xCDAF) with its JSON command channel (requests written to 0xADA1, status
 * notified on 0xADA2, the answer read from 0xADA0 in 20-byte chunks) and its LAN side on this machine
 * (HTTP GET /currentSysInfo on 127.0.0.1:10200) while it is on Wi-Fi. [homeWifi] is the network within its reach.
 */
class GrowUnit(address: String, name: String, val hub: Boolean = false, private val homeWifi: Pair<String, String>,
               onWifi: Boolean = false) : BleUnit(address, name) {
    var householdId: String? = null
    var deviceId: String? = null
    var ssid: String? = null
        private set
    var findMeSounds = 0
    var adbEnabled = false
    /** Set, the unit drops the link when asked to register instead of answering. */
    var dropOnRegister = false
    private var pending: Pair<String?, String?>? = null
    private val inbox = ByteArrayOutputStream()
    private var answer = ByteArray(0)
    private var lan: HttpServer? = null

    init { if (onWifi) join(homeWifi.first, homeWifi.second) }

    override val services = listOf(service(if (hub) 0xCDAF else 0xADAF, 0xADA0 to RD, 0xADA1 to WR, 0xADA2 to NT, 0xADA3 to NT))

    override fun advertisement(): ByteArray {
        val service = if (hub) byteArrayOf(0xAF.toByte(), 0xCD.toByte()) else byteArrayOf(0xAF.toByte(), 0xAD.toByte())
        val registered: Byte = if (householdId != null) 1 else 0
        return if (hub) adStructures(0x03 to service, 0x09 to name.toByteArray())
        else adStructures(0x03 to service, 0xFF to byteArrayOf(0xFF.toByte(), 0xFF.toByte(), registered), 0x09 to name.toByteArray())
    }

    override fun read(link: Link, uuid: UUID): ByteArray {
        val chunk = answer.copyOf(minOf(20, answer.size))
        answer = answer.copyOfRange(chunk.size, answer.size)
        return chunk
    }

    override fun write(link: Link, uuid: UUID, value: ByteArray): Int {
        inbox.write(value)
        val request = try { JSONObject(inbox.toString()) } catch (e: Exception) { return BluetoothGatt.GATT_SUCCESS }
        inbox.reset()
        val args = request.optJSONArray("ARGS") ?: JSONArray()
        val method = request.getString("METHOD")
        var body: String? = null
        if (method == "RegisterUnit" && dropOnRegister) { later { link.drop() }; return BluetoothGatt.GATT_SUCCESS }
        val ok = when (method) {
            "RegisterUnit" -> (householdId == null || householdId == args.getString(0)).also { if (it) pending = args.getString(0) to args.getString(1) }
            "REG", "URE" -> { pending?.let { householdId = it.first; deviceId = it.second }; pending = null; return BluetoothGatt.GATT_SUCCESS }
            "UnregisterUnit" -> (householdId == args.getString(0)).also { if (it) pending = null to null }
            "PlayFindMeSound" -> { findMeSounds++; true }
            "SetupWIFI" -> { join(args.getString(0), args.getString(1)); true }
            "GetWIFIStatus" -> { body = if (ssid != null) "1, 2, 3" else ""; true } // WIFI, AWS, INTERNET
            "ADB" -> { adbEnabled = true; return BluetoothGatt.GATT_SUCCESS }
            else -> { later { link.notify(uuid16(0xADA2), byteArrayOf(0)) }; return BluetoothGatt.GATT_SUCCESS }
        }
        val response = JSONObject().put("METHOD", method).put("STATUS", if (ok) "OK" else "FAILED").put("BODY", body)
        if (method == "GetWIFIStatus" && ssid != null) response.put("ARGS", JSONArray().put("127.0.0.1"))
        answer = response.toString().toByteArray()
        later { link.notify(uuid16(0xADA2), byteArrayOf(1)) }
        return BluetoothGatt.GATT_SUCCESS
    }

    /** Joins [network] when it is the home Wi-Fi and the password is right; the LAN side runs while on Wi-Fi. */
    private fun join(network: String, password: String) {
        ssid = if (homeWifi == network to password) network else null
        if (ssid != null && lan == null) lan = HttpServer.create(InetSocketAddress("127.0.0.1", 10200), 0).apply {
            createContext("/currentSysInfo") { exchange ->
                val info = JSONObject().put("DeviceId", deviceId).put("SSID", ssid).toString().toByteArray()
                exchange.sendResponseHeaders(200, info.size.toLong())
                exchange.responseBody.use { it.write(info) }
            }
            start()
        }
        if (ssid == null) close()
    }

    /** Stops the LAN side. */
    fun close() { lan?.stop(0); lan = null }
}
