package garlatec.parvel2app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utility.DatePickerFragment
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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

@RunWith(RobolectricTestRunner::class)
class FirstChildTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)


    @Test
    fun noAccountStartAddsTheFirstChildToTheCachedHouseholdAndOpensMain() {
        val main = addFirstChild("  Mia ")
        assertEquals(MainActivity::class.java.name, main?.component?.className)

        val app = RuntimeEnvironment.getApplication()
        val user = CacheUtil.getLocalUserInfo(app)
        assertEquals("TEMP_CONGNITO_SUBID", user.cognitoSub)
        var households: List<Household>? = null
        CacheUtil.getLocalCachedUserConfig(app, user, object : AWSDynamoDBUserConfigInfoCallback {
            override fun onCompleted(userConfigInfo: UserConfigInfo) { households = userConfigInfo.households }
            override fun onFailure(exception: Exception) { throw exception }
        })
        val child = households!!.first().activeChildList.single()
        assertEquals("Mia", child.name)
        assertTrue(child.dateOfBirth!!.startsWith("2024-03-07"))
        assertEquals("Mia", MySingleton.usrConfigInfo!!.households.first().activeChildList.single().name)

        // The household, created on the no-account start, was saved with the child to DynamoDB (the stand-in) too.
        var stored: Household? = null
        AWSDynamoUtils.getExistingHH(households!!.first(), object : AWSDynamoDBAsyncFetchCallback<Household> {
            override fun onSuccessful(result: Household?) { stored = result }
            override fun onFailure(exception: Exception) { throw exception }
        })
        val end = System.currentTimeMillis() + 10000
        while (stored == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100)
        }
        assertEquals(listOf("Mia"), stored!!.activeChildList.map { it.name })
    }

    @Test
    fun emptyNameIsRefused() {
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val addChild = follow(waitForStartedActivity(), AddChildActivity::class.java)
        introFragment(addChild).requireView().findViewById<RelativeLayout>(R.id.add_child_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = introFragment(addChild) as ParvelIntroAddChildLogin
        form.onDateSelect(2024, 3, 7)
        form.editTextName.setText("   ")
        form.addChildButton.performClick()
        assertNull(waitForStartedActivity(1500))
        assertTrue(form.addChildButton.isEnabled)
        assertFalse(addChild.isFinishing)
        assertTrue(MySingleton.usrConfigInfo!!.households.first().childList.isEmpty())
    }
}
