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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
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

/** Picks a date (month from 0, as DatePicker counts) in the DatePickerFragment the app shows under "datePicker". */
internal fun pickDate(activity: FragmentActivity, year: Int, month: Int, day: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    val picker = activity.supportFragmentManager.findFragmentByTag("datePicker") as DatePickerFragment
    (picker.dialog as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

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
    pickDate(addChild, 2024, 2, 7)
    assertEquals("2024-03-07", form.requireView().findViewById<TextView>(R.id.et_birth_date).text.toString())
    form.addChildButton.performClick()
    return waitForStartedActivity()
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
    val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
    assertTrue("the service's startup fetch of the user config", idleUntil { MySingleton.usrConfigInfo !== started })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return main to service
}

/** Another phone of the household: a second client of the Ably stand-in on the household's channel, keeping what it hears. */
internal fun householdPhone(householdId: String): Pair<AblyRealtime, LinkedBlockingQueue<String>> {
    val config = AWSConfigUtil.getJSONConfig(RuntimeEnvironment.getApplication())
    val options = ClientOptions(config.getString("AblyToken"))
    options.realtimeHost = config.getString("AblyHost"); options.restHost = options.realtimeHost
    options.port = config.getInt("AblyPort"); options.tlsPort = options.port; options.tls = config.getBoolean("AblyTls")
    val phone = AblyRealtime(options)
    val heard = LinkedBlockingQueue<String>()
    val attached = CountDownLatch(1)
    phone.channels.get(householdId).subscribe(householdId) { heard.add(it.data as String) }
    phone.channels.get(householdId).attach(object : CompletionListener {
        override fun onSuccess() = attached.countDown()
        override fun onError(reason: ErrorInfo?) = Unit
    })
    assertTrue(attached.await(10, TimeUnit.SECONDS))
    return phone to heard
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

/** Whether a message named [name] (HOUSEHOLD_UPDATED, ...) reaches [heard] in time. */
internal fun hears(heard: LinkedBlockingQueue<String>, name: String) =
    idleUntil { generateSequence { heard.poll() }.any { it.contains("\"name\":\"$name\"") } }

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

/** The household as DynamoDB (the stand-in) holds it now. */
internal fun storedHousehold(household: Household): Household? {
    var stored: Household? = null
    var done = false
    AWSDynamoUtils.getExistingHH(household, object : AWSDynamoDBAsyncFetchCallback<Household> {
        override fun onSuccessful(result: Household?) { stored = result; done = true }
        override fun onFailure(exception: Exception) { done = true }
    })
    idleUntil { done }
    return stored
}

/** [device] assigned to the only child as pairing leaves it, then the Monitor tab: its dashboard fragment. */
internal fun monitorTab(main: MainActivity, service: SleepSessionService, device: Device): MonitorFragment {
    val household = MySingleton.usrConfigInfo!!.households.first()
    household.deviceList = listOf(device)
    household.activeChildList.single().devicesAssigned = listOf(device.id!!)
    (service.onBind(null) as SleepSessionServiceCallback).setUserConfigInfo(MySingleton.usrConfigInfo!!)
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.monitorFragment
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val start = host.childFragmentManager.primaryNavigationFragment as MonitorFragmentStart
    val nested = start.childFragmentManager.findFragmentById(R.id.monitorFragmentContainer) as NavHostFragment
    return nested.childFragmentManager.primaryNavigationFragment as MonitorFragment
}

/** A child name no other run uses (the stand-ins are shared). */
internal fun uniqueName(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(6)}"

/** The view of the app's latest AlertDialog (null while a platform dialog, such as the date picker, is the latest). */
internal fun latestAppDialog(): View? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.window?.decorView
