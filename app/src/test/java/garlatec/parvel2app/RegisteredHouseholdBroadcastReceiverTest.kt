/*
 * Sends the broadcast with which the HOME app asks for the registered household, and collects the
 * replies. With the permission granted, a signed-in user with cached households gets one reply
 * whose "Value" extra is a household id. Nobody signed in gets one reply without "Value". Without
 * the permission there is no reply at all.
 */
package garlatec.parvel2app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.google.gson.Gson
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.utils.CacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RegisteredHouseholdBroadcastReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The HOME app's question; [asHomeApp]: asked by an app that holds the HOME app's signature permission. */
    private fun ask(asHomeApp: Boolean = true): List<Intent> {
        // Sender and receiver are the same app under Robolectric, so the permission is granted to
        // the app itself.
        if (asHomeApp) shadowOf(app).grantPermissions(app.packageName + ".permission.REGISTERED_HOUSEHOLD")
        val replies = ArrayList<Intent>()
        // The reply receiver is registered before the question is sent, so no reply can arrive
        // unheard.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { replies.add(intent) }
        }, IntentFilter("GET_REGISTERED_HOUSEHOLD_REPLY"))
        app.sendBroadcast(Intent(app.packageName + ".GET_REGISTERED_HOUSEHOLD"))
        // Idling the main looper delivers both the question and any reply before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return replies
    }

    @Test
    fun repliesWithTheCachedHouseholdOfASignedInUser() {
        // The latch is counted down on error too, so the test goes on after at most 10 s.
        val ready = CountDownLatch(1)
        AWSMobileClient.getInstance().initialize(app, object : Callback<UserStateDetails> {
            override fun onResult(result: UserStateDetails?) { ready.countDown() }
            override fun onError(e: Exception?) { ready.countDown() }
        })
        ready.await(10, TimeUnit.SECONDS)
        // Cached user info, a saved households file and the previously-logged-in flag together
        // make the user count as signed in.
        CacheUtil.saveUserInfo(app, UserInfo().apply { email = "parent@example.com"; cognitoSub = "sub-1" })
        File(app.filesDir, "households.json").writeText(Gson().toJson(listOf(Household().apply { id = "household-1"; childList = listOf(); deviceList = listOf() })))
        SettingsManager(Config.getSharedPreferences(app)).setHasPreviouslyLoggedIn(true)

        // The reply's Value is the id of the single cached household.
        assertEquals("household-1", ask().single().getStringExtra("Value"))
    }

    @Test
    fun anotherAppHearsNoReply() {
        assertTrue(ask(asHomeApp = false).isEmpty())
    }

    @Test
    fun repliesEmptyWhenNobodyHasSignedIn() {
        // Nothing is set up here, so exactly one reply must come back, and it must carry no Value
        // extra.
        assertFalse(ask().single().hasExtra("Value"))
    }
}
