/*
 * Exercises the start routing of LoginActivity and the Cognito sign-in, sign-up and offline flows
 * under Robolectric, against real accounts from newAccount and data written through AWSDynamoUtils
 * and CacheUtil. Most tests begin at signInScreen, which signs out, clears
 * MySingleton.usrConfigInfo and follows LoginActivity's started intent to SignInActivity. Results
 * are read from the next started activity, the local cache and the singleton. Clearing the
 * singleton before each new LoginActivity start makes the routing load the household again, so the
 * tests see what the cache or DynamoDB holds rather than what memory held. Waits of up to 30
 * seconds cover network round trips, and short waits that must return null prove that no second
 * activity starts.
 */
package garlatec.parvel2app

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.gson.Gson
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.cognito.CustomSignUpActivity
import garlatec.parvel2app.cognito.CustomSignUpConfirmActivity
import garlatec.parvel2app.cognito.SignInActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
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
import java.util.Date
import java.util.UUID

/** Start and route, sign in, create an account, no account / offline mode, run from LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // LoginActivity installs the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * The handler is captured before any activity runs; restoring it after each test undoes the
     * one LoginActivity installed.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shared test password, used for every account these tests create and sign in.
     */
    private val password = testPassword

    /**
     * Every account made here carries the signin label of the shared newAccount helper.
     */
    private fun newAccount() = newAccount("signin")

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signed out, LoginActivity with the offline-mode flag routes to the sign-in screen. */
    private fun signInScreen(): SignInActivity {
        // Signing out first makes the route independent of any account an earlier test left signed
        // in.
        mobileClient().signOut()
        // Cleared so LoginActivity cannot route from a household still held in memory.
        MySingleton.usrConfigInfo = null
        val start = Intent(app, LoginActivity::class.java).putExtra(LoginActivity.offlineModeIntentKey, true)
        Robolectric.buildActivity(LoginActivity::class.java, start).setup()
        // follow turns the intent LoginActivity started into the SignInActivity it names.
        return follow(waitForStartedActivity(), SignInActivity::class.java)
    }

    /**
     * Fills both fields, then clicks; the text is passed as given, so trimming, case and empty
     * fields are handled by the activity.
     */
    private fun SignInActivity.signIn(user: String, pass: String) {
        userNameEditText!!.setText(user)
        passwordEditText!!.setText(pass)
        signInButton!!.performClick()
    }

    @Test
    fun signedOutWithTheOfflineModeFlagShowsTheSignInScreen() {
        val signIn = signInScreen()
        assertNotNull(signIn.signInManager)
        assertFalse(signIn.isFinishing)
    }

    @Test
    fun signedOutAfterAnEarlierLoginOffersOfflineModeAndItsChoices() {
        // Signed out but with the earlier-login flag set, LoginActivity offers offline mode in a
        // LOGIN_FAILED dialog instead of routing on.
        mobileClient().signOut()
        SettingsManager(Config.getSharedPreferences(app)).setHasPreviouslyLoggedIn(true)

        // "No, I want to log in": the sign-in screen
        var login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The dialog fragment is added asynchronously, so the test polls for its tag.
        assertTrue(idleUntil { login.supportFragmentManager.findFragmentByTag("LOGIN_FAILED") != null })
        var dialog = login.supportFragmentManager.findFragmentByTag("LOGIN_FAILED") as CustomDialog
        assertEquals(app.getString(R.string.use_offline_mode) + "?", dialog.errorTitle)
        // The dismiss button is the "log in" choice and leads to SignInActivity.
        dialog.requireView().findViewById<Button>(R.id.btn_dismiss).performClick()
        follow(waitForStartedActivity(), SignInActivity::class.java)

        // "Use offline mode": the no-account start, which has no household yet and goes to add a child
        MySingleton.usrConfigInfo = null
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(idleUntil { login.supportFragmentManager.findFragmentByTag("LOGIN_FAILED") != null })
        dialog = login.supportFragmentManager.findFragmentByTag("LOGIN_FAILED") as CustomDialog
        // OK chooses offline mode: AddChildActivity starts and the temporary user is written to
        // the cache.
        dialog.requireView().findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity()?.component?.className)
        assertEquals("TEMP_CONGNITO_SUBID", CacheUtil.getLocalUserInfo(app).cognitoSub)
    }

    @Test
    fun noAccountStartUsesTheTemporaryUserFromTheCache() {
        // Signed out and without the earlier-login flag, LoginActivity routes straight to the
        // no-account start with no dialog.
        mobileClient().signOut()
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity()?.component?.className)
        val user = CacheUtil.getLocalUserInfo(app)
        assertEquals("TEMP_CONGNITO_SUBID", user.cognitoSub)
        // The no-account start creates exactly one household for the temporary user.
        val household = MySingleton.usrConfigInfo!!.households.single()

        // the next start reuses the cached temporary user and its household
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity()?.component?.className)
        // An unchanged entryTimestamp shows that the cached temporary user is reused rather than
        // created again; the household id matches as well.
        assertEquals(user.entryTimestamp, CacheUtil.getLocalUserInfo(app).entryTimestamp)
        assertEquals(household.id, MySingleton.usrConfigInfo!!.households.single().id)
    }

    @Test
    fun signInWithEmailAndPasswordThenStartSignedInToMain() {
        val email = newAccount()
        val signIn = signInScreen()
        // Padding and upper case are normalised before sign-in: the cached user below carries the
        // email exactly as newAccount returned it.
        signIn.signIn("  ${email.uppercase()} ", password)
        // a new account: UserInfo created from the Cognito attributes, a household created, then add a child
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        val user = CacheUtil.getLocalUserInfo(app)
        assertEquals(email, user.email)
        // The cached cognitoSub is the signed-in user's "sub" attribute, so later lookups key on
        // the Cognito identity.
        assertEquals(AWSMobileClient.getInstance().userAttributes["sub"], user.cognitoSub)
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).hasPreviouslyLoggedIn)
        val household = MySingleton.usrConfigInfo!!.households.single()

        // signed in, the household still without a child: the next start goes to add a child again (once)
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        assertEquals(household.id, MySingleton.usrConfigInfo!!.households.single().id)
        // A null after three seconds shows that the routing started AddChildActivity just once.
        assertNull(waitForStartedActivity(3000))

        // with a child in the household, the next (signed-in) start goes to MainActivity with the "Bundle" extra
        household.childList = listOf(Child().apply { name = "Noa"; dateOfBirth = "2024-03-07T00:00:00.000Z" })
        var saved = false
        // Saves the household through the cache and waits for its callback; onFailure rethrows the
        // exception rather than leaving saved false.
        CacheUtil.updateHousehold(app, household, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: java.lang.Exception) = throw exception
        })
        assertTrue(idleUntil { saved })
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val main = waitForStartedActivity(30000)
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        // MainActivity gets the loaded UserConfigInfo as a parcelable inside the "Bundle" extra,
        // so the household survives the handover.
        val bundle = main!!.getBundleExtra("Bundle")!!
        assertEquals(household.id, bundle.getParcelable<UserConfigInfo>("UserConfigInfo")!!.households.first().id)
        assertEquals("Noa", MySingleton.usrConfigInfo!!.households.first().activeChildList.single().name)
        // ... and only once
        assertNull(waitForStartedActivity(3000))
    }

    /** A session another phone of the household runs when the app starts signed in: fetched on the splash, joined by the service. */
    @Test
    fun signedInStartJoinsTheSessionRunningOnAnotherPhone() {
        signInScreen().signIn(newAccount(), password)
        addChild(follow(waitForStartedActivity(30000), AddChildActivity::class.java), "Lio")
        val child = MySingleton.usrConfigInfo!!.households.single().activeChildList.single()
        // The session is dated 600000 ms, that is ten minutes, before now, so it is already
        // running when the app starts.
        val start = Config.getStandardTimeUTCString(Date(Config.getStandardLocalTime().time - 600000))
        var saved = false
        // Written straight to DynamoDB as another phone would, with the event data as the JSON of
        // a SleepSessionEvent.
        AWSDynamoUtils.updateDynamoDBDataAsync(MeasureSession().apply { childId = child.id; startTime = start
            sleepSessionEventData = Gson().toJson(SleepSessionEvent(start, null, start, null, listOf(), "", listOf()))
        }, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: java.lang.Exception) = throw exception
        })
        assertTrue(idleUntil { saved })

        // A fresh start with an empty singleton, so the session can only be found through the
        // fetch on the splash.
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val (_, service) = startMain(waitForStartedActivity(30000))
        val joined = service.activeSleepSessions.single()
        assertEquals(child.id, joined.childId)
        // externallyStarted marks a session joined from another phone rather than started here.
        assertTrue(joined.externallyStarted)
        // The stored UTC string is converted back to local time, and the joined session's start
        // must match that conversion.
        assertEquals(Config.getStandardLocalTimeFromUTCString(start), joined.startTime)
        // MainActivity and the service were started, so the app is closed here, at the end of this
        // test, since no @After does it.
        closeAppAbly()
    }

    @Test
    fun signInAgainAfterLogOutFindsTheHouseholdOfTheFirstSignIn() {
        val email = newAccount()
        signInScreen().signIn(email, password)
        val main = addChild(follow(waitForStartedActivity(30000), AddChildActivity::class.java), "Ida")
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        val household = MySingleton.usrConfigInfo!!.households.single()

        // log out as the settings do, then sign in again: the same household, not a new one
        AWSMobileClient.getInstance().signOut()
        CacheUtil.deleteAllLocalCache(app)
        signInScreen().signIn(email, password)
        assertEquals(MainActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        // The same household id shows the second sign-in found the stored household instead of
        // creating another.
        assertEquals(household.id, MySingleton.usrConfigInfo!!.households.single().id)
        assertEquals("Ida", MySingleton.usrConfigInfo!!.households.single().activeChildList.single().name)
    }

    @Test
    fun signedInStartFindsAChildAddedOnAnotherPhone() {
        val email = newAccount()
        signInScreen().signIn(email, password)
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        // the same account adds the child on another phone: DynamoDB has it, this phone's cache not
        val household = MySingleton.usrConfigInfo!!.households.single()
        household.childList = listOf(Child().apply { name = "Lou"; dateOfBirth = "2024-03-07T00:00:00.000Z" })
        var saved = false
        // Written to DynamoDB only, bypassing the local cache, so the next start must fetch the
        // child from the server.
        AWSDynamoUtils.updateDynamoDBDataAsync(household, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            override fun onFailure(exception: java.lang.Exception) = throw exception
        })
        assertTrue(idleUntil { saved })
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        assertEquals("Lou", MySingleton.usrConfigInfo!!.households.single().activeChildList.single().name)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnSignIn() {
        val email = newAccount()
        val signIn = signInScreen()
        signIn.signIn(email, "Wrong-123456")
        // The error is shown as a dialog; the test polls until one is showing.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertNull(waitForStartedActivity(1000))
        assertFalse(signIn.isFinishing)
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(signIn.signInButton!!.isEnabled)
    }

    @Test
    fun unknownUserShowsTheError() {
        val signIn = signInScreen()
        signIn.signIn("nobody-${UUID.randomUUID()}@example.com", password)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertNull(waitForStartedActivity(1000))
        assertFalse(signIn.isFinishing)
    }

    @Test
    fun emptyFieldIsRefused() {
        val signIn = signInScreen()
        // An empty password is refused before any request: no dialog, no activity and no signed-in
        // user follow.
        signIn.signIn("someone@example.com", "")
        assertNull(waitForStartedActivity(1500))
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(AWSMobileClient.getInstance().isSignedIn)
        assertFalse(signIn.isFinishing)
    }

    @Test
    fun createAnAccountWithTheCodeThenSignIn() {
        val signIn = signInScreen()
        // The sign-up link starts CustomSignUpActivity, which then starts
        // CustomSignUpConfirmActivity with the email as "username".
        signIn.signUpTxtView!!.performClick()
        val signUpRequest = waitForStartedActivity()
        val signUp = follow(signUpRequest, CustomSignUpActivity::class.java)
        val email = "new-${UUID.randomUUID()}@example.com"
        signUp.findViewById<EditText>(R.id.signUpEmailEditText).setText(email)
        signUp.findViewById<EditText>(R.id.signUpPasswordEditText).setText(password)
        signUp.findViewById<Button>(R.id.signUpButton).performClick()
        val confirmRequest = waitForStartedActivity()
        val confirm = follow(confirmRequest, CustomSignUpConfirmActivity::class.java)
        assertEquals(email, confirm.intent.getStringExtra("username"))
        // confirmationCode supplies the code for the new email, which the confirm screen verifies.
        confirm.findViewById<EditText>(R.id.verificationCodeTextView).setText(confirmationCode(email))
        confirm.findViewById<Button>(R.id.verifyButton).performClick()
        assertTrue(confirm.isFinishing)
        // Results are passed back by hand in reverse order: the confirm result to sign-up, which
        // then finishes, and sign-up's result to sign-in.
        shadowOf(signUp).receiveResult(confirmRequest, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        assertTrue(idleUntil { signUp.isFinishing })
        shadowOf(signIn).receiveResult(signUpRequest, shadowOf(signUp).resultCode, shadowOf(signUp).resultIntent)
        // Sign-in's user field is filled from sign-up's result, so only the password is entered
        // below.
        assertEquals(email, signIn.userNameEditText!!.text.toString())

        // the confirmed account signs in
        signIn.passwordEditText!!.setText(password)
        signIn.signInButton!!.performClick()
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        assertEquals(email, CacheUtil.getLocalUserInfo(app).email)
    }
}
