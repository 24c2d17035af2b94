/*
 * Runs Robolectric tests that drive SettingsActivity for a freshly signed-up, signed-in user. Each
 * test then checks the effects in four places: the user pool's JSON file, the household link
 * table, the local cache and the activity's result. signedInSettings prepares the account and the
 * screen. The helpers find the current navigation fragment, the latest AlertDialog, or a
 * CustomDialog by fragment tag. Because clicks post their work to the main looper, each step idles
 * that looper, or waits with idleUntil, before it asserts. MySingleton and the AWSMobileClient
 * instance are process-wide, so one test's sign-in state is visible to the code it drives.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.UserState
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.ParticipatingUserHousehold
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import garlatec.parvel2app.settings.ManageAccountFragment
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID

/** The account actions SettingsActivity offers a signed-in user, against the stand-ins of stubs/servers. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Puts back the handler captured at construction so that a handler installed by an activity
     * does not outlive the test.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private val app get() = RuntimeEnvironment.getApplication()
    private val password = testPassword
    /**
     * Path relative to the test's working directory; poolUser re-reads the file on every call, so
     * it sees each write the pool makes.
     */
    private val poolDb = File("../stubs/servers/.run/cognito/.cognito/db/us-east-1_local.json")

    /**
     * Returns null when the e-mail is no key under Users; the delete test relies on this.
     */
    private fun poolUser(email: String): JSONObject? {
        val users = JSONObject(poolDb.readText()).getJSONObject("Users")
        return if (users.has(email)) users.getJSONObject(email) else null
    }

    /**
     * Linear search of the Name/Value pairs; returns null when no attribute has that name.
     */
    private fun attribute(user: JSONObject, name: String): String? {
        val attributes = user.getJSONArray("Attributes")
        for (i in 0 until attributes.length()) if (attributes.getJSONObject(i).getString("Name") == name) return attributes.getJSONObject(i).getString("Value")
        return null
    }


    /** Signs a new user up, confirms and signs in (as StandInsTest), adds the first child, opens SettingsActivity as HomeFragment does. */
    private fun signedInSettings(): Pair<SettingsActivity, String> {
        val email = newAccount("acct")
        val client = mobileClient()
        client.signIn(email, password, null)
        // Sign-in must have succeeded before the settings screen opens, or every later step would
        // fail for an unrelated reason.
        assertEquals(UserState.SIGNED_IN, client.currentUserState().userState)

        addFirstChild("Mia")
        // Confirms that adding the child loaded the configuration of this very user.
        assertEquals(email, MySingleton.usrConfigInfo!!.userInfo.email)
        // setup drives the activity through create, start and resume, so the fragments have views
        // to click.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        return settings to email
    }

    /**
     * Re-read after every navigation, because the primary navigation fragment changes with each
     * destination.
     */
    private fun settingsFragment(settings: SettingsActivity): Fragment =
        (settings.supportFragmentManager.findFragmentById(R.id.settings_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    private fun openManageAccount(settings: SettingsActivity): ManageAccountFragment {
        settingsFragment(settings).requireView().findViewById<TextView>(R.id.manageAccount).performClick()
        // Idling lets the navigation commit before the new fragment is read.
        shadowOf(Looper.getMainLooper()).idle()
        return settingsFragment(settings) as ManageAccountFragment
    }

    private fun latestDialogView(): View = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView

    /**
     * Idles first so a pending transaction that adds the dialog has run; returns null when no
     * fragment has that tag.
     */
    private fun customDialog(settings: SettingsActivity, tag: String): CustomDialog? {
        shadowOf(Looper.getMainLooper()).idle()
        return settings.supportFragmentManager.findFragmentByTag(tag) as CustomDialog?
    }

    private fun errorText(dialogView: View) = dialogView.findViewById<TextView>(R.id.errorText)

    @Test
    fun changeEmailUpdatesBothAttributesTheCacheAndTheScreen() {
        val (settings, email) = signedInSettings()
        openManageAccount(settings).requireView().findViewById<TextView>(R.id.changeEmail).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The random part keeps e-mails unique between runs; the mixed case lets the checks below
        // prove the app lower-cases it.
        val newEmail = "New-${UUID.randomUUID()}@Example.com"
        val changeView = latestDialogView()
        changeView.findViewById<EditText>(R.id.tv_email_address).setText(newEmail)
        changeView.findViewById<Button>(R.id.btn_ok).performClick()
        // Waits until a new dialog, the verification dialog, has replaced the change dialog.
        assertTrue(idleUntil { latestDialogView() !== changeView })

        val verifyView = latestDialogView()
        // A code the pool rejects, expected to produce the error text checked below.
        verifyView.findViewById<EditText>(R.id.verificationCodeTextView).setText("000000")
        verifyView.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(idleUntil { errorText(verifyView).text.isNotEmpty() })
        assertEquals(app.getString(R.string.invalid_information_entered, app.getString(R.string.verification_code).lowercase()), errorText(verifyView).text.toString())

        // The code the pool really issued, read from its JSON file.
        verifyView.findViewById<EditText>(R.id.verificationCodeTextView).setText(poolUser(email)!!.getString("AttributeVerificationCode"))
        verifyView.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(idleUntil { customDialog(settings, "email_change_success") != null })

        // The same lower-cased value must appear in both pool attributes, the cache and the
        // screen's label.
        val lower = newEmail.lowercase()
        val user = poolUser(email)!!
        assertEquals(lower, attribute(user, "email"))
        assertEquals(lower, attribute(user, "custom:verified_email"))
        assertEquals(lower, CacheUtil.getLocalUserInfo(app).email)
        assertEquals(lower, settings.findViewById<TextView>(R.id.loggedInAs).text.toString())
    }

    @Test
    fun changePasswordSignsOutGloballyAndReturnsToLogin() {
        val (settings, email) = signedInSettings()
        openManageAccount(settings).requireView().findViewById<TextView>(R.id.changePassword).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = latestDialogView()
        // A wrong old password; the next asserts show the pool's password is unchanged and no
        // success dialog appears.
        view.findViewById<EditText>(R.id.et_old_password).setText("Wrong-123456")
        view.findViewById<EditText>(R.id.et_new_password).setText("Changed-123456")
        view.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(idleUntil { errorText(view).text.isNotEmpty() })
        assertEquals(app.getString(R.string.invalid_information_entered, app.getString(R.string.old_password_label)),
            errorText(view).text.toString())
        assertEquals(password, poolUser(email)!!.getString("Password"))
        assertNull(customDialog(settings, "password_change_success"))

        view.findViewById<EditText>(R.id.et_old_password).setText(password)
        view.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(idleUntil { customDialog(settings, "password_change_success") != null })
        assertEquals("Changed-123456", poolUser(email)!!.getString("Password"))
        // The key's presence shows that the pool recorded a global sign-out.
        assertTrue(poolUser(email)!!.has("SignedOutGloballyAt"))
        assertEquals(UserState.SIGNED_OUT, AWSMobileClient.getInstance().currentUserState().userState)

        customDialog(settings, "password_change_success")!!.requireView().findViewById<Button>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.isFinishing)
        // The settings screen closes with RESULT_CANCELED after the password change.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
    }

    @Test
    fun deleteAccountRemovesLinksUserInfoCognitoUserAndCache() {
        val (settings, email) = signedInSettings()
        val config = MySingleton.usrConfigInfo!!
        val sub = config.userInfo.cognitoSub!!

        // refused while a GROW device is registered
        val grow = Device().apply { id = "grow-1"; type = DeviceType.P2 }
        val household = config.households.first()
        // A DeviceType.P2 device in the household blocks deletion: the deleteGrowFirst dialog
        // shows and delete_account does not.
        household.deviceList = listOf(grow)
        val manage = openManageAccount(settings)
        manage.requireView().findViewById<TextView>(R.id.deleteAccount).performClick()
        assertNotNull(customDialog(settings, "deleteGrowFirst"))
        assertNull(settings.supportFragmentManager.findFragmentByTag("delete_account"))
        customDialog(settings, "deleteGrowFirst")!!.dismiss()
        // The list is emptied so the second delete attempt is allowed.
        household.deviceList = listOf()

        val credentials = AWSMobileClient.getInstance().awsCredentials
        // The lambda queries again on every call, keeping only the links of this user's sub. The
        // secondary index cannot be read consistently, so consistentRead is false.
        val links = {
            DynamoDBMapper.builder().dynamoDBClient(AmazonDynamoDBClient(credentials)).awsConfiguration(AWSMobileClient.getInstance().configuration).build()
                .queryPage(ParticipatingUserHousehold::class.java, DynamoDBQueryExpression<ParticipatingUserHousehold>().withIndexName("HouseholdId-index")
                    .withHashKeyValues(ParticipatingUserHousehold().apply { householdId = household.id }).withConsistentRead(false))
                .results.filter { it.userCognitoSub == sub }
        }
        // Exactly one household link exists before deletion.
        assertEquals(1, links().size)

        manage.requireView().findViewById<TextView>(R.id.deleteAccount).performClick()
        customDialog(settings, "delete_account")!!.requireView().findViewById<Button>(R.id.btn_ok).performClick()
        // A larger limit is given because deletion involves several remote calls.
        assertTrue(idleUntil(20000) { customDialog(settings, "delete_success") != null })
        assertNull(poolUser(email))
        assertEquals(0, links().size)
        // Deletion also removes the local user info.
        assertFalse(CacheUtil.localUserInfoExists(app))

        var fetched = false
        var stored: garlatec.parvel2app.dataobjects.UserInfo? = null
        AWSDynamoUtils.getUserInfoFromCognitoSub(sub, object : AWSDynamoDBAsyncFetchCallback<garlatec.parvel2app.dataobjects.UserInfo> {
            override fun onSuccessful(result: garlatec.parvel2app.dataobjects.UserInfo?) { stored = result; fetched = true }
            override fun onFailure(exception: Exception) { fetched = true }
        })
        // fetched is set in both callbacks, so the wait ends whether the lookup succeeds or fails;
        // a null stored then means no user record remains.
        assertTrue(idleUntil { fetched })
        assertNull(stored)

        customDialog(settings, "delete_success")!!.requireView().findViewById<Button>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun logOutOnlineSignsOutAndClearsTheCache() {
        val (settings, _) = signedInSettings()
        // Precondition: the cache holds user info before logging out.
        assertTrue(CacheUtil.localUserInfoExists(app))
        settingsFragment(settings).requireView().findViewById<TextView>(R.id.logout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UserState.SIGNED_OUT, AWSMobileClient.getInstance().currentUserState().userState)
        assertFalse(CacheUtil.localUserInfoExists(app))
        assertTrue(settings.isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
    }

    @Test
    fun logOutOfflineAsksFirstAndKeepsTheSession() {
        val (settings, _) = signedInSettings()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        // the fragment reads connectivity when its view is (re)built
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get().let { offline ->
            settingsFragment(offline).requireView().findViewById<TextView>(R.id.logout).performClick()
            // Offline, logout first asks for confirmation in the SWITCH_ACCOUNT dialog.
            val confirm = customDialog(offline, "SWITCH_ACCOUNT")!!
            // Dismissing the dialog keeps both the screen and the cache.
            confirm.requireView().findViewById<Button>(R.id.btn_dismiss).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(offline.isFinishing)
            assertTrue(CacheUtil.localUserInfoExists(app))

            settingsFragment(offline).requireView().findViewById<TextView>(R.id.logout).performClick()
            // Confirming clears the cache and closes the screen without signing out of the pool.
            customDialog(offline, "SWITCH_ACCOUNT")!!.requireView().findViewById<Button>(R.id.btn_ok).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(CacheUtil.localUserInfoExists(app))
            assertTrue(offline.isFinishing)
            // offline there is no sign-out call
            assertEquals(UserState.SIGNED_IN, AWSMobileClient.getInstance().currentUserState().userState)
        }
        // The first, online activity was never closed, so it is finished here.
        settings.finish()
    }
}
