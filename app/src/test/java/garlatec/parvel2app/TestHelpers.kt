package garlatec.parvel2app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ChannelState
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.realtime.ConnectionState
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.adapter.KidDashboardAdapter
import garlatec.parvel2app.dataobjects.AblyDataModel
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.adapter.UnitAdapter
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import androidx.appcompat.app.AlertDialog
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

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
    return addChild(follow(waitForStartedActivity(), AddChildActivity::class.java), name)
}

/** A child added on the add-child screen; returns the MainActivity intent. */
internal fun addChild(addChild: AddChildActivity, name: String): Intent? {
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

/** Opens the date-time picker the way a tap on [viewId] does and chooses [date] in it. */
internal fun AddModifySleepSessionEventActivity.pick(viewId: Int, date: Date) {
    findViewById<View>(viewId).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = (supportFragmentManager.findFragmentByTag("SlideDateTimePicker") as DialogFragment).dialog as android.app.AlertDialog
    val cal = Calendar.getInstance().apply { time = date }
    fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
    val root = dialog.window!!.decorView
    find(root, DatePicker::class.java)!!.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
    find(root, TimePicker::class.java)!!.apply { hour = cal[Calendar.HOUR_OF_DAY]; minute = cal[Calendar.MINUTE] }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    supportFragmentManager.executePendingTransactions()
}


/**
 * The no-account start with one child and units of [types] assigned to it, stored as the registration code stores them (cache and
 * DynamoDB); SleepSessionService bound as the system would, hearing the household's channel; the Monitor tab opened.
 */
internal class MonitorTab(name: String, vararg types: DeviceType) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val service: SleepSessionService
    val binder get() = service.onBind(null) as SleepSessionServiceCallback
    val controller: ActivityController<MainActivity>
    val main: MainActivity get() = controller.get()
    val devices: List<Device>
    val fragment: MonitorFragment
    val household get() = MySingleton.usrConfigInfo!!.households.first()
    val child get() = household.activeChildList.single()

    init {
        val mainIntent = addFirstChild(name)
        service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
        val started = MySingleton.usrConfigInfo
        controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // bound, the service fetches the user's config and puts it in place of the app's: the units go into that one
        assertTrue("user config fetched", idleUntil { MySingleton.usrConfigInfo !== started })
        // the tab shows the dashboard once the child has a unit (else the pairing screen)
        devices = types.map { t -> Device().apply { id = UUID.randomUUID().toString(); type = t; bluetoothName = "$t ${id!!.take(3)}" } }
        household.deviceList = devices
        child.devicesAssigned = devices.map { it.id!! }
        var stored = false
        CacheUtil.updateHousehold(app, household, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { stored = true }
            override fun onFailure(exception: Exception) = throw AssertionError(exception)
        })
        assertTrue("household stored", idleUntil { stored })
        binder.setUserConfigInfo(MySingleton.usrConfigInfo!!)
        // from here on the app hears the household's channel (a unit's announcement before that is lost)
        assertTrue("household channel attached", idleUntil {
            service.ablyClient?.channels?.run { containsKey(household.id) && get(household.id).state == ChannelState.attached } == true })
        fragment = monitorTab(main) as MonitorFragment
    }

    /** The child's dashboard page, laid out as on a phone screen. */
    fun page(position: Int = 0): KidDashboardAdapter.ViewHolder {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val list = fragment.recyclerViewKid!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position) as KidDashboardAdapter.ViewHolder
    }

    /** Closes the app's Ably connection: the service outlives the test in this JVM, and would hand what it hears to the next. */
    override fun close() {
        val ably = service.ablyClient ?: return
        ably.close()
        assertTrue(idleUntil(5000) { ably.connection.state == ConnectionState.closed })
    }
}

/** A client of the Ably stand-in, set up from the app's config as the service sets up its own. */
private fun ablyClient(): AblyRealtime {
    val config = AWSConfigUtil.getJSONConfig(RuntimeEnvironment.getApplication())
    val options = ClientOptions(config.getString("AblyToken"))
    options.realtimeHost = config.getString("AblyHost"); options.restHost = options.realtimeHost
    options.port = config.getInt("AblyPort"); options.tlsPort = options.port; options.tls = config.getBoolean("AblyTls")
    return AblyRealtime(options)
}

/** Another phone of the household: a second client of the Ably stand-in on the household channel, sending as the app does. */
internal class HouseholdPhone(private val householdId: String) : AutoCloseable {
    val id = UUID.randomUUID().toString()
    private val heard = CopyOnWriteArrayList<AblyDataModel>() // others' messages, in order
    private val ably: AblyRealtime

    init {
        ably = ablyClient()
        val channel = ably.channels.get(householdId)
        channel.subscribe(householdId) { m -> Gson().fromJson(m.data as String, AblyDataModel::class.java).takeIf { it.senderDeviceId != id }?.let { heard.add(it) } }
        val attached = CountDownLatch(1)
        channel.attach(object : CompletionListener {
            override fun onSuccess() = attached.countDown()
            override fun onError(reason: ErrorInfo?) = Unit
        })
        assertTrue("second phone attached", attached.await(10, TimeUnit.SECONDS))
    }

    /** Publishes an envelope as AWSAppSyncUtil.publishToAbly does, with this phone's id. */
    fun send(name: String, body: String) {
        val sent = CountDownLatch(1)
        ably.channels.get(householdId).publish(householdId, Gson().toJson(AblyDataModel(id, name, body)), object : CompletionListener {
            override fun onSuccess() = sent.countDown()
            override fun onError(reason: ErrorInfo?) = Unit
        })
        assertTrue("$name sent", sent.await(10, TimeUnit.SECONDS))
    }

    /** Sends a JSON [body] URL-encoded, as units send theirs. */
    fun sendAsUnit(name: String, body: JSONObject) = send(name, URLEncoder.encode(body.toString(), "UTF-8"))

    /** [unit] announcing itself online (firmware [version]) as units do; returns once the app counts it connected. */
    fun announce(unit: Device, version: String? = null) {
        sendAsUnit("DEVICE_CONNECTION_CHANGED", JSONObject().put("DeviceId", unit.id).put("EntryTimestamp", Config.getStandardTimeUTCString())
            .apply { if (version != null) put("DeviceVersion", version) })
        assertTrue("${unit.type} online", idleUntil { unit.deviceStatus == DeviceStatus.CONNECTED && unit.deviceVersion == version })
    }

    /** Idles the main looper until a message named [name] whose body [matches] is heard (each is taken once); returns its body. */
    fun hear(name: String, millis: Long = 15000, matches: (String) -> Boolean = { true }): String {
        var found: AblyDataModel? = null
        idleUntil(millis) { found = heard.firstOrNull { it.name == name && matches(it.body!!) }; found != null }
        return found?.also { heard.remove(it) }?.body ?: throw AssertionError("$name not heard")
    }

    /** The names of the messages heard so far and not taken whose body [matches], in order. */
    fun names(matches: (String) -> Boolean = { true }): List<String> = heard.filter { matches(it.body!!) }.map { it.name!! }

    override fun close() = ably.close()
}

/**
 * A GROW/HOME unit (or another phone's GO) of the household: the device stand-in stubs/device/device.js as a process, its npm
 * packages installed on first use; started once it is on the household channel.
 */
internal class DeviceStandIn(householdId: String, device: Device, vararg options: String) : AutoCloseable {
    private val dir = File("../stubs/device")
    private val lines = LinkedBlockingQueue<String>()
    private val process: Process

    init {
        // npm's output goes through System.out: written straight to the test JVM's stdout it would break surefire's channel
        if (!File(dir, "node_modules").exists()) ProcessBuilder("npm", "ci").directory(dir).redirectErrorStream(true).start().run {
            outputStream.close(); inputStream.bufferedReader().forEachLine(::println); assertEquals(0, waitFor())
        }
        val httpPort = ServerSocket(0).use { it.localPort } // the unit's LAN side, on a port no other run holds
        process = ProcessBuilder(listOf("node", "device.js", "--household", householdId, "--device", device.id!!, "--type", device.type!!.name,
            "--http-port", "$httpPort") + options).directory(dir).redirectErrorStream(true).start()
        // the stream closes when the unit stops; the app's exception handler would end the JVM on an uncaught IOException
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine { println("device.js: $it"); lines.add(it) } } }.apply { isDaemon = true }.start()
        awaitLine("ably: attached")
    }

    /** Drops the lines logged so far: awaitLine then waits for new ones. */
    fun forgetLog() = lines.clear()

    /** Waits (idling the main looper) for a line of the stand-in's log containing [text]; returns the lines up to it. */
    fun awaitLine(text: String, millis: Long = 15000): List<String> {
        val passed = ArrayList<String>()
        assertTrue("device.js: '$text' not logged", idleUntil(millis) { generateSequence { lines.poll() }.any { passed.add(it); it.contains(text) } })
        return passed
    }

    /** A line on the stand-in's stdin, e.g. "sound 70": something the unit hears. */
    fun tell(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    /** Stops the unit as Ctrl-C does: it announces itself disconnected first. */
    override fun close() { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) }

    /** The unit loses its power: it stops at once, without a word. */
    fun kill() { process.destroyForcibly(); process.waitFor(5, TimeUnit.SECONDS) }
}

/**
 * What a test opened (its MonitorTab, device stand-ins, other phones), closed after it; and the JVM's exception handler put
 * back (LoginActivity and MainActivity install the app's, which ends the process: here the test JVM).
 */
class ClosedAfterTest : ExternalResource() {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    private val opened = ArrayList<AutoCloseable>()

    fun <T : AutoCloseable> add(item: T): T = item.also { opened.add(it) }

    override fun after() {
        Thread.setDefaultUncaughtExceptionHandler(handler)
        opened.forEach { it.close() }
    }
}

/** addFirstChild, then MainActivity with SleepSessionService bound as the system binds it. */
internal fun startMain(name: String) = startMain(addFirstChild(name))

/** Opens the Monitor tab; returns what its nested graph shows (the dashboard, or the pairing screens without a unit). */
internal fun monitorTab(main: MainActivity): Fragment {
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.monitorFragment
    return monitorPage(main)
}

/** What the Monitor tab's nested graph shows now. */
internal fun monitorPage(main: MainActivity): Fragment {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val start = host.childFragmentManager.primaryNavigationFragment as MonitorFragmentStart
    val nested = start.childFragmentManager.findFragmentById(R.id.monitorFragmentContainer) as NavHostFragment
    return nested.childFragmentManager.primaryNavigationFragment!!
}

/** A child without units: Monitor tab, pairing OK, then "pair GO", which opens the unit search. */
internal fun addUnitScreen(main: MainActivity): AddUnitActivity {
    monitorTab(main).requireView().findViewById<Button>(R.id.btn_ok).performClick()
    monitorPage(main).requireView().findViewById<Button>(R.id.pair_go).performClick()
    return follow(waitForStartedActivity(), AddUnitActivity::class.java)
}

/** The unit search for the first child in hub mode, as AddUnitIntroActivity.goToRegisterUnit(isHub = true) opens it. */
internal fun hubSearch(): AddUnitActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), AddUnitActivity::class.java)
        .putExtra(ConstantValue.POSIOTION, 0).putExtra(ConstantValue.IS_HUB, true)
    return Robolectric.buildActivity(AddUnitActivity::class.java, intent).setup().get()
}

/** The rows of the unit search list, laid out as on a phone screen. */
internal fun unitRows(activity: AddUnitActivity): List<UnitAdapter.ViewHolder> {
    shadowOf(Looper.getMainLooper()).idle()
    val list = activity.findViewById<RecyclerView>(R.id.rv_units)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as UnitAdapter.ViewHolder }
}

/**
 * Another phone of the household (or a HOME): an Ably client (the stand-in) on the channel [channel], where the app
 * publishes under the channel's name (the household id, or a HOME's device id); returns what it hears.
 */
internal fun householdMessages(channel: String): LinkedBlockingQueue<String> {
    val heard = LinkedBlockingQueue<String>()
    val attached = CountDownLatch(1)
    val ably = ablyClient().channels.get(channel)
    ably.subscribe(channel) { heard.add(it.data as String) }
    ably.attach(object : CompletionListener {
        override fun onSuccess() = attached.countDown()
        override fun onError(reason: ErrorInfo?) = Unit
    })
    assertTrue(attached.await(10, TimeUnit.SECONDS))
    return heard
}

/** The household as the DynamoDB stand-in holds it. */
internal fun storedHousehold(household: Household): Household? {
    var stored: Household? = null
    var done = false
    AWSDynamoUtils.getExistingHH(household, object : AWSDynamoDBAsyncFetchCallback<Household> {
        override fun onSuccessful(result: Household?) { stored = result; done = true }
        override fun onFailure(exception: Exception) { done = true }
    })
    idleUntil(10000) { done }
    return stored
}

/** Picks a date (month from 0, as DatePicker counts) in the DatePickerFragment the app shows under "datePicker". */
internal fun pickDate(activity: FragmentActivity, year: Int, month: Int, day: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    val picker = activity.supportFragmentManager.findFragmentByTag("datePicker") as DatePickerFragment
    (picker.dialog as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * MainActivity from [mainIntent], with SleepSessionService built and bound as the system would (Robolectric runs no
 * services); returns once the service's startup fetch of the user config has replaced the app's copy.
 */
internal fun startMain(mainIntent: Intent?): Pair<MainActivity, SleepSessionService> {
    val app = RuntimeEnvironment.getApplication()
    val started = MySingleton.usrConfigInfo
    val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
    val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).create()
    // the system runs the service's start (the intent MainActivity started it with) before it delivers the binding
    shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
    val main = controller.start().postCreate(null).resume().visible().get()
    assertTrue("the service's startup fetch of the user config", idleUntil { MySingleton.usrConfigInfo !== started })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return main to service
}

/**
 * Silences and closes the app's Ably client, which the test's SleepSessionService keeps: a service left from one test
 * would otherwise still handle messages (and reload the config) in the next one.
 */
internal fun closeAppAbly() {
    val client = AWSAppSyncUtil.createdAppsyncClient ?: return
    client.channels.values().forEach { it.unsubscribe() }
    client.close()
}

/** The rows of [list], laid out on a phone-sized screen. */
internal fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** SettingsActivity as HomeFragment's settings icon starts it, with the request main holds for its result. */
internal fun openSettings(main: MainActivity): Pair<SettingsActivity, ShadowActivity.IntentForResult> {
    main.findViewById<View>(R.id.iv_settings_icon).performClick()
    val request = shadowOf(main).nextStartedActivityForResult
    return follow(request.intent, SettingsActivity::class.java) to request
}

/** [device] assigned to the only child as pairing leaves it, then the Monitor tab: its dashboard fragment. */
internal fun monitorTab(main: MainActivity, service: SleepSessionService, device: Device): MonitorFragment {
    val household = MySingleton.usrConfigInfo!!.households.first()
    household.deviceList = listOf(device)
    household.activeChildList.single().devicesAssigned = listOf(device.id!!)
    (service.onBind(null) as SleepSessionServiceCallback).setUserConfigInfo(MySingleton.usrConfigInfo!!)
    return monitorTab(main) as MonitorFragment
}

/** A child name no other run uses (the stand-ins are shared). */
internal fun uniqueName(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(6)}"

/** The view of the app's latest AlertDialog (null while a platform dialog, such as the date picker, is the latest). */
internal fun latestAppDialog(): View? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.window?.decorView
