package garlatec.parvel2app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.adapter.KidDashboardAdapter
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ChannelState
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.realtime.ConnectionState
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Helpers the test classes share.

internal const val testPassword = "Secret-123456"

/** The app's AWSMobileClient, initialised from awsconfiguration.json (the stand-ins). */
internal fun mobileClient(): AWSMobileClient {
    val ready = CountDownLatch(1)
    AWSMobileClient.getInstance().initialize(RuntimeEnvironment.getApplication(), object : Callback<UserStateDetails> {
        override fun onResult(result: UserStateDetails?) = ready.countDown()
        override fun onError(e: Exception?) = throw AssertionError(e)
    })
    assertTrue(ready.await(30, TimeUnit.SECONDS))
    return AWSMobileClient.getInstance()
}

/** The code the Cognito stand-in keeps for an unconfirmed user. */
internal fun confirmationCode(email: String): String {
    val poolDb = File("../stubs/servers/.run/cognito/.cognito/db/us-east-1_local.json")
    var users = JSONObject(poolDb.readText()).getJSONObject("Users")
    for (i in 1..50) if (!users.has(email)) { Thread.sleep(100); users = JSONObject(poolDb.readText()).getJSONObject("Users") }
    return users.getJSONObject(email).getString("ConfirmationCode")
}

/** A new confirmed account in the Cognito stand-in (signed out), as CustomSignUpActivity and the confirm screen make it. */
internal fun newAccount(prefix: String): String {
    val email = "$prefix-${UUID.randomUUID()}@example.com"
    mobileClient().signOut()
    mobileClient().signUp(email, testPassword, mapOf("email" to email), null)
    AWSMobileClient.getInstance().confirmSignUp(email, confirmationCode(email))
    return email
}

/** Idles the main looper while background threads work, until [done] holds (or the time runs out). */
internal fun idleUntil(millis: Long = 15000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(100)
    }
    return done()
}

/** Idles the main looper until an activity is started (or the time runs out). */
internal fun waitForStartedActivity(millis: Long = 15000): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var next: Intent? = null
    idleUntil(millis) { next = app.nextStartedActivity; next != null }
    return next
}

/** Builds the activity the app started, as the system would. */
internal fun <T : Activity> follow(intent: Intent?, expected: Class<T>): T {
    assertEquals(expected.name, intent?.component?.className)
    return Robolectric.buildActivity(expected, intent).setup().get()
}

internal fun introFragment(activity: FragmentActivity) =
    (activity.supportFragmentManager.findFragmentById(R.id.intro_nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

/** The no-account start up to the add-child screen, then a child added there; returns the MainActivity intent. */
internal fun addFirstChild(name: String): Intent? {
    MySingleton.usrConfigInfo = null
    Robolectric.buildActivity(LoginActivity::class.java).setup()
    val addChild = follow(waitForStartedActivity(), AddChildActivity::class.java)
    val start = introFragment(addChild)
    start.requireView().findViewById<RelativeLayout>(R.id.add_child_layout).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val form = introFragment(addChild) as ParvelIntroAddChildLogin
    form.requireView().findViewById<EditText>(R.id.et_name).setText(name)
    form.requireView().findViewById<TextView>(R.id.et_birth_date).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val picker = addChild.supportFragmentManager.findFragmentByTag("datePicker") as DatePickerFragment
    (picker.dialog as DatePickerDialog).apply { updateDate(2024, 2, 7) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("2024-03-07", form.requireView().findViewById<TextView>(R.id.et_birth_date).text.toString())
    form.addChildButton.performClick()
    return waitForStartedActivity()
}


/** A new unit of [type], as pairing stores it. */
internal fun newUnit(type: DeviceType) = Device().apply { id = UUID.randomUUID().toString(); this.type = type }

/** The Monitor tab with its service (bound as the system would) and MainActivity. */
internal class MonitorTab(val service: SleepSessionService, val main: MainActivity, val fragment: MonitorFragment) {
    /** The laid-out dashboard page of the child at [position]. */
    fun page(position: Int = 0): KidDashboardAdapter.ViewHolder {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val list = fragment.recyclerViewKid!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position) as KidDashboardAdapter.ViewHolder
    }

    /** Closes the app's Ably connection: the service outlives the test in this JVM, and would hand what it hears to the next. */
    fun close() {
        val ably = service.ablyClient ?: return
        ably.close()
        assertTrue(idleUntil(5000) { ably.connection.state == ConnectionState.closed })
    }
}

/** The no-account start with child [name], its [units] in the household as the registration code keeps them, the Monitor tab opened. */
internal fun monitorTab(name: String, vararg units: Device): MonitorTab {
    val app = RuntimeEnvironment.getApplication()
    val mainIntent = addFirstChild(name)
    val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
    val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    // The tab shows the dashboard once the child has a unit (else the pairing screen).
    val household = MySingleton.usrConfigInfo!!.households.first()
    household.deviceList = units.toList()
    household.activeChildList.single().devicesAssigned = units.map { it.id!! }
    (service.onBind(null) as SleepSessionServiceCallback).setUserConfigInfo(MySingleton.usrConfigInfo!!)
    // From here on the app hears the household's channel.
    assertTrue(idleUntil { service.ablyClient?.channels?.run { containsKey(household.id) && get(household.id).state == ChannelState.attached } == true })
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.monitorFragment
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val start = host.childFragmentManager.primaryNavigationFragment as MonitorFragmentStart
    val nested = start.childFragmentManager.findFragmentById(R.id.monitorFragmentContainer) as NavHostFragment
    return MonitorTab(service, main, nested.childFragmentManager.primaryNavigationFragment as MonitorFragment)
}

/**
 * The unit stand-in stubs/device/device.js as unit [id] of [type] on [household]'s channel (its npm packages installed on first
 * use; its LAN side on a free port); its log in target/device-<id>.log. Stop it with destroy().
 */
internal fun startUnit(household: String, id: String, type: String, vararg options: String): Process {
    val dir = File("../stubs/device")
    if (!File(dir, "node_modules").isDirectory)
        assertEquals(0, ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor())
    val httpPort = ServerSocket(0).use { it.localPort }
    val unit = ProcessBuilder(listOf("node", "device.js", "--household", household, "--device", id, "--type", type, "--http-port", "$httpPort") + options)
        .directory(dir).redirectErrorStream(true).redirectOutput(File("target/device-$id.log")).start()
    Runtime.getRuntime().addShutdownHook(Thread { unit.destroy() })
    return unit
}

/** Another client of [household]'s Ably channel (another phone, or a unit): hears what the app sends, publishes as a unit does. */
internal class HouseholdPeer(private val household: String) {
    private val client: AblyRealtime
    private val heard = LinkedBlockingQueue<JSONObject>()

    init {
        val config = AWSConfigUtil.getJSONConfig(RuntimeEnvironment.getApplication())
        val options = ClientOptions(config.getString("AblyToken"))
        options.realtimeHost = config.getString("AblyHost"); options.restHost = options.realtimeHost
        options.port = config.getInt("AblyPort"); options.tlsPort = options.port; options.tls = config.getBoolean("AblyTls")
        client = AblyRealtime(options)
        val attached = CountDownLatch(1)
        client.channels.get(household).subscribe(household) { heard.add(JSONObject(it.data as String)) }
        client.channels.get(household).attach(object : CompletionListener {
            override fun onSuccess() = attached.countDown()
            override fun onError(reason: ErrorInfo?) = Unit
        })
        assertTrue(attached.await(10, TimeUnit.SECONDS))
    }

    /** Publishes message [name] of unit [sender]; a JSON body goes URL-encoded, as units send it. */
    fun publish(sender: String, name: String, body: Any) {
        val text = if (body is JSONObject) URLEncoder.encode(body.toString(), "UTF-8") else body.toString()
        client.channels.get(household).publish(household, JSONObject().put("senderDeviceId", sender).put("name", name).put("body", text).toString())
    }

    /** [unit] announcing itself online (firmware [version]) as units do; returns once the app counts it connected. */
    fun announce(unit: Device, version: String? = null) {
        publish(unit.id!!, "DEVICE_CONNECTION_CHANGED", JSONObject().put("DeviceId", unit.id).put("EntryTimestamp", Config.getStandardTimeUTCString())
            .apply { if (version != null) put("DeviceVersion", version) })
        assertTrue(idleUntil { unit.deviceStatus == DeviceStatus.CONNECTED && unit.deviceVersion == version })
    }

    /** The body of the next message [name] heard (idling the main looper meanwhile), or null; earlier other messages are dropped. */
    fun next(name: String, millis: Long = 15000): String? {
        var body: String? = null
        idleUntil(millis) { body = generateSequence { heard.poll() }.firstOrNull { it.getString("name") == name }?.getString("body"); body != null }
        return body
    }

    fun close() = client.close()
}
