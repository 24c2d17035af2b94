/*
 * Robolectric tests for household sharing between two accounts that are signed in one after the
 * other, each new account getting a first child at the app's start. account() leaves the last
 * account signed in, so each test creates the guest first and the owner second; the owner then
 * invites from the settings wizard, and switchTo signs out, clears the cache and restarts
 * LoginActivity as the guest. The server state is checked through a DynamoDBMapper built from
 * whichever account is signed in. linked and accept call AWSDynamoUtils directly to stand for the
 * other phone, without its screens.
 */
package garlatec.parvel2app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.activity.ManageMultiUserActivity
import garlatec.parvel2app.activity.SettingsActivity
import garlatec.parvel2app.adapter.MultiUserAdapter
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.HouseholdSharing
import garlatec.parvel2app.dataobjects.ParticipatingUserHousehold
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncInviteCreatedCallback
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
import java.time.Duration
import java.util.UUID

/** Household sharing between two accounts signed in one after the other, against the stand-ins of stubs/servers. */
@RunWith(RobolectricTestRunner::class)
class HouseholdSharingTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Restoring the handler after each test keeps a later uncaught exception from ending the test
     * JVM.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A new mapper is built on each call, from the credentials of the account signed in at that
     * moment.
     */
    private fun mapper() = DynamoDBMapper.builder().dynamoDBClient(AmazonDynamoDBClient(AWSMobileClient.getInstance().awsCredentials))
        .awsConfiguration(AWSMobileClient.getInstance().configuration).build()

    /**
     * queryPage returns one page of the ParticipatingUserHousehold rows whose hash key is this
     * cognito sub.
     */
    private fun links(sub: String) = mapper().queryPage(ParticipatingUserHousehold::class.java,
        DynamoDBQueryExpression<ParticipatingUserHousehold>().withHashKeyValues(ParticipatingUserHousehold().apply { userCognitoSub = sub })).results

    /**
     * The MainActivity intent from the last account() call, which the monitor test builds again.
     */
    private var main: Intent? = null

    /** A new account signed in after a log-out (cache cleared), its first child added from the app's start; returns its config. */
    private fun account(child: String): UserConfigInfo {
        // The cache is cleared so the new account does not load the config of the account before
        // it.
        CacheUtil.deleteAllLocalCache(app)
        val email = newAccount("share")
        mobileClient().signIn(email, testPassword, null)
        main = addFirstChild(child)
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        return MySingleton.usrConfigInfo!!
    }

    /** Log-out as the settings do it, then [email] signs in and the app starts; returns the activity it started. */
    private fun switchTo(email: String): Intent? {
        // MySingleton is cleared as well, so that LoginActivity loads the new account's config
        // instead of keeping the old one.
        AWSMobileClient.getInstance().signOut()
        CacheUtil.deleteAllLocalCache(app)
        MySingleton.usrConfigInfo = null
        mobileClient().signIn(email, testPassword, null)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        return waitForStartedActivity(30000)
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()

    private fun multiUserEntry(settings: SettingsActivity): TextView =
        (settings.supportFragmentManager.findFragmentById(R.id.settings_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(R.id.setUpMultiUser)

    /**
     * The decor view is used so that findViewById also reaches the dialog's custom content.
     */
    private fun dialogView(): View = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView

    private fun errorText(view: View) = view.findViewById<TextView>(R.id.errorText).text.toString()

    /** The multi-user wizard from the settings, then its [button] (share or link); returns the next dialog's view. */
    private fun wizard(settings: SettingsActivity, button: Int): View {
        multiUserEntry(settings).performClick()
        idle()
        // The wizard's first dialog offers both share and link; [button] chooses which path to
        // take.
        dialogView().findViewById<Button>(button).performClick()
        idle()
        return dialogView()
    }

    /** Types [text] into the share dialog's e-mail field (button btn_share_account) or the link dialog's PIN field (btn_ok), then taps [button]. */
    private fun send(view: View, text: String, button: Int) {
        // The button decides the field: btn_ok belongs to the link dialog, which has the PIN
        // field, and any other button to the share dialog's e-mail field.
        view.findViewById<TextView>(if (button == R.id.btn_ok) R.id.pin else R.id.tv_email_address).text = text
        view.findViewById<Button>(button).performClick()
    }

    /** Share step: [email] invited from the settings; returns the PIN dialog's view. */
    private fun invite(settings: SettingsActivity, email: String): View {
        val share = wizard(settings, R.id.btn_share_account)
        send(share, email, R.id.btn_share_account)
        // The views are compared by identity: a different decor view means the PIN dialog has
        // replaced the share dialog.
        assertTrue(idleUntil { dialogView() !== share })
        return dialogView()
    }

    private fun pin(view: View) = view.findViewById<TextView>(R.id.pin).text.toString()

    /** The invite and its acceptance as the two phones' app code makes them, without their screens. */
    private fun linked(guest: UserConfigInfo, household: Household) {
        var pin: String? = null
        // onEmailInvalid fails the test, because the guest's account exists.
        AWSDynamoUtils.createMultiUserInvite(guest.userInfo.email!!, household, object : AWSDynamoDBAsyncInviteCreatedCallback {
            override fun onSuccess(pinCode: String) { pin = pinCode }
            override fun onEmailInvalid() = throw AssertionError("no account")
            override fun onFailure(exception: java.lang.Exception) = throw exception
        })
        assertTrue(idleUntil { pin != null })
        accept(guest, pin!!)
    }

    /** The guest's phone accepts the invite with [pin] (app code, no screen). */
    private fun accept(guest: UserConfigInfo, pin: String) {
        var done = false
        AWSDynamoUtils.acceptMultiUserInvite(guest, pin, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { done = true }
            override fun onFailure(exception: java.lang.Exception) = throw exception
        })
        assertTrue(idleUntil { done })
    }

    @Test
    fun inviteByEmailGivesAFourDigitPinAndOpensTheMembersScreen() {
        val guest = account("Ben").userInfo
        val owner = account("Ava")
        // The address is sent in upper case, so the account must be found regardless of letter
        // case.
        val view = invite(settings(), guest.email!!.uppercase())
        val pin = pin(view)
        assertTrue(pin, pin.matches(Regex("[0-9]{4}")))
        // The invite is keyed by the guest's cognito sub and holds the PIN and the owner's
        // household id.
        val invite = mapper().load(HouseholdSharing().apply { cognitoSub = guest.cognitoSub })
        assertEquals(pin, invite.code)
        assertEquals(owner.households.single().id, invite.householdId)

        // OK on the PIN dialog opens the members screen and marks the owner's account as shared.
        view.findViewById<Button>(R.id.btn_ok).performClick()
        assertEquals(ManageMultiUserActivity::class.java.name, waitForStartedActivity()?.component?.className)
        assertTrue(MySingleton.usrConfigInfo!!.accountIsShared)
    }

    @Test
    fun inviteRefusesTheOwnEmptyOrUnknownAddress() {
        val owner = account("Eli").userInfo
        val share = wizard(settings(), R.id.btn_share_account)
        // Inviting the owner's own address is refused before any server call.
        send(share, owner.email!!, R.id.btn_share_account)
        assertEquals(app.getString(R.string.you_cannot_invite_yourself), errorText(share))
        send(share, "", R.id.btn_share_account)
        assertEquals(app.getString(R.string.invalidEmailFormat), errorText(share))
        // An unknown address is refused only after the lookup, so the error text is awaited; the
        // button is enabled again afterwards.
        send(share, "nobody-${UUID.randomUUID()}@example.com", R.id.btn_share_account)
        assertTrue(idleUntil { errorText(share) == app.getString(R.string.no_account_with_that_email) })
        assertTrue(share.findViewById<Button>(R.id.btn_share_account).isEnabled)
        assertNull(waitForStartedActivity(1000))
    }

    @Test
    fun linkWithThePinJoinsTheInvitingHouseholdAndDropsTheOwn() {
        val guest = account("Ben")
        val own = guest.households.single()
        val owner = account("Ava").households.single()
        val pin = pin(invite(settings(), guest.userInfo.email!!))

        // Before linking, the guest still starts in its own household.
        assertEquals(MainActivity::class.java.name, switchTo(guest.userInfo.email!!)?.component?.className)
        assertEquals(own.id, MySingleton.usrConfigInfo!!.households.single().id)
        val settings = settings()
        // Linking with the PIN ends in the APP_RESTART dialog once the server work has finished.
        send(wizard(settings, R.id.btn_link_account), pin, R.id.btn_ok)
        assertTrue(idleUntil { settings.supportFragmentManager.findFragmentByTag("APP_RESTART") != null })
        // After linking, the guest's own household is deleted, a single non-primary link to the
        // owner's household is left, the invite is removed and the local user info is gone.
        assertNull(mapper().load(Household().apply { id = own.id }))
        val link = links(guest.userInfo.cognitoSub!!).single()
        assertEquals(owner.id, link.householdId)
        assertFalse(link.primary)
        assertNull(mapper().load(HouseholdSharing().apply { cognitoSub = guest.userInfo.cognitoSub }))
        assertFalse(CacheUtil.localUserInfoExists(app))

        // "continue" goes to login; the next start is in the inviting household, as a linked account
        (settings.supportFragmentManager.findFragmentByTag("APP_RESTART") as CustomDialog).requireView().findViewById<Button>(R.id.btn_ok).performClick()
        idle()
        // Continuing from the restart dialog finishes the settings activity.
        assertTrue(settings.isFinishing)
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        assertEquals(owner.id, MySingleton.usrConfigInfo!!.households.single().id)
        // The guest now sees the owner's child.
        assertEquals("Ava", MySingleton.usrConfigInfo!!.households.single().activeChildList.single().name)
        assertTrue(MySingleton.usrConfigInfo!!.accountIsLinked)
    }

    @Test
    fun linkRefusesAShortOrWrongPinAndKeepsTheOwnHousehold() {
        val guest = account("Ben")
        val own = guest.households.single()
        account("Ava")
        val pin = pin(invite(settings(), guest.userInfo.email!!))
        switchTo(guest.userInfo.email!!)

        val link = wizard(settings(), R.id.btn_link_account)
        // A two-digit PIN is refused locally with the PIN error.
        send(link, "12", R.id.btn_ok)
        assertEquals(app.getString(R.string.invalid_information_entered, "pin code"), errorText(link))
        // The error text is cleared so the next check can only pass once the wrong-PIN error has
        // been set again.
        link.findViewById<TextView>(R.id.errorText).text = ""
        // A PIN that differs from the real one: one is added and the result wraps to four digits,
        // so "9999" becomes "0000".
        send(link, ((pin.toInt() + 1) % 10000).toString().padStart(4, '0'), R.id.btn_ok)
        assertTrue(idleUntil { errorText(link) == app.getString(R.string.invalid_information_entered, "pin code") })
        assertTrue(link.findViewById<Button>(R.id.btn_ok).isEnabled)
        assertNotNull(mapper().load(Household().apply { id = own.id }))
        assertEquals(pin, mapper().load(HouseholdSharing().apply { cognitoSub = guest.userInfo.cognitoSub }).code)
        // After the failed link attempts, the household, the invite and the local user info all
        // remain as they were.
        assertTrue(CacheUtil.localUserInfoExists(app))
    }

    @Test
    fun membersScreenListsTheLinkedAccountAndUnpairsIt() {
        val guest = account("Ben")
        val owner = account("Ava")
        val pinDialog = invite(settings(), guest.userInfo.email!!)
        pinDialog.findViewById<Button>(R.id.btn_ok).performClick()
        val members = waitForStartedActivity()
        // the guest links on the other phone while the members screen opens
        accept(guest, pin(pinDialog))

        val screen = follow(members, ManageMultiUserActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv_paired_accounts)
        assertTrue(idleUntil { list.adapter != null })
        // The RecyclerView must be measured and laid out before its view holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0) as MultiUserAdapter.ViewHolder
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(guest.userInfo.email, row.accountIdTextView!!.text.toString())

        // Unpairing removes the guest's link and leaves the owner's own link, so the owner's
        // account is no longer shared.
        row.removeAccountBtn!!.performClick()
        val notShared = screen.findViewById<TextView>(R.id.accountNotSharedText)
        assertTrue(idleUntil { notShared.visibility == View.VISIBLE })
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(MySingleton.usrConfigInfo!!.accountIsShared)
        assertTrue(links(guest.userInfo.cognitoSub!!).isEmpty())
        assertEquals(1, links(owner.userInfo.cognitoSub!!).size)
    }

    @Test
    fun linkedAccountUnpairsFromTheSettings() {
        val guest = account("Ben")
        val owner = account("Ava").households.single()
        linked(guest, owner)
        switchTo(guest.userInfo.email!!)
        assertTrue(MySingleton.usrConfigInfo!!.accountIsLinked)

        val settings = settings()
        // For a linked account, the multi-user entry offers to unpair.
        assertEquals(app.getString(R.string.unpair_account), multiUserEntry(settings).text.toString())
        multiUserEntry(settings).performClick()
        idle()
        (settings.supportFragmentManager.findFragmentByTag("APP_RESTART") as CustomDialog).requireView().findViewById<Button>(R.id.btn_ok).performClick()
        // Confirming removes the guest's link and its local user info; the owner's household is
        // left in place.
        assertTrue(idleUntil { links(guest.userInfo.cognitoSub!!).isEmpty() && !CacheUtil.localUserInfoExists(app) })
        assertTrue(settings.isFinishing)
        assertNotNull(mapper().load(Household().apply { id = owner.id }))

        // the next start has no household left: a new one, then add a child
        MySingleton.usrConfigInfo = null
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Without a household the start creates a new one and asks for a child, so the guest's
        // household id differs from the owner's.
        assertEquals(AddChildActivity::class.java.name, waitForStartedActivity(30000)?.component?.className)
        assertFalse(MySingleton.usrConfigInfo!!.households.single().id == owner.id)
    }

    @Test
    fun monitorTabSuggestsMultiUserAndItsOkOpensTheWizard() {
        account("Noa")
        // The service is created by hand and its binder registered, so that MainActivity's
        // bindService connects to it.
        val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SleepSessionService::class.java), service.onBind(null))
        val main = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        // idleFor advances the main looper by 500 ms, which also runs work that was posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // the Monitor tab shows the dashboard (MonitorFragment) once the child has a unit
        val household = MySingleton.usrConfigInfo!!.households.first()
        // With a hub assigned to the child, the Monitor tab shows its dashboard.
        val hub = Device().apply { id = UUID.randomUUID().toString(); type = DeviceType.HUB }
        household.deviceList = listOf(hub)
        household.activeChildList.single().devicesAssigned = listOf(hub.id!!)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.monitorFragment
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val suggestion = dialogView()
        assertEquals(app.getString(R.string.new_feature_multi_user_heading), suggestion.findViewById<TextView>(R.id.tv_msg).text.toString())
        // Showing the suggestion stores a flag in the shared preferences.
        assertTrue(SettingsManager(Config.getSharedPreferences(app)).hasShownSetupMultiuserSuggestion)
        suggestion.findViewById<Button>(R.id.btn_ok).performClick()
        idle()
        // OK on the suggestion opens the multi-user wizard, whose dialog has the link button.
        assertEquals(app.getString(R.string.setup_multiuser_heading), dialogView().findViewById<TextView>(R.id.tv_msg).text.toString())
        assertNotNull(dialogView().findViewById<Button>(R.id.btn_link_account))
    }
}
