package garlatec.parvel2app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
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

/** The device stand-in stubs/device/device.js as a process (npm ci on first use), on the household channel; [lines] is its log. */
internal class DeviceStandIn(vararg args: String) {
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val process: Process

    init {
        val dir = File("../stubs/device")
        if (!File(dir, "node_modules").isDirectory) assertEquals(0, ProcessBuilder("npm", "ci").directory(dir).redirectErrorStream(true)
            .redirectOutput(File("target/device-npm-ci.log")).start().waitFor())
        process = ProcessBuilder(listOf("node", "device.js") + args).directory(dir).redirectErrorStream(true).start()
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine { lines.add(it) } } }.apply { isDaemon = true }.start()
        assertTrue("device stand-in on the channel", idleUntil(20000) { logged("ably: attached") })
    }

    fun logged(text: String) = synchronized(lines) { lines.any { text in it } }

    fun stop() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        lines.forEach { println("device: $it") }
    }
}
