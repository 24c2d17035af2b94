package garlatec.parvel2app

import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import io.ably.lib.types.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The acceptance run against the stand-ins of stubs/servers (started by stubs/servers/start.sh): a user signed up in the
 * Cognito stand-in logs in through LoginActivity, which saves a household in the DynamoDB stand-in; a message the app publishes
 * on that household's channel reaches a second client of the Ably stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {

    @Test
    fun signedUpUserLogsInAndHouseholdChannelDelivers() {
        val app = RuntimeEnvironment.getApplication()
        // sign up, confirm with the code the pool keeps, sign in: as CustomSignUpActivity and CustomSignInProvider do
        val email = newAccount("e2e")
        val mobileClient = mobileClient()
        mobileClient.signIn(email, testPassword, null)

        // LoginActivity finds the signed-in user, has no household for it and creates one before AddChildActivity
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val next = waitForStartedActivity(30000)
        assertNotNull("LoginActivity started no activity", next)
        assertEquals(AddChildActivity::class.java.name, next!!.component!!.className)
        val household = MySingleton.getUsrConfigInfo()!!.households.first()
        val saved = AWSDynamoUtils.getHH(household.id!!, mobileClient.awsCredentials, mobileClient.configuration)
        assertEquals(household.id, saved?.id)

        // a second Ably client, built from the same settings, hears what the app publishes on the household channel
        val config = AWSConfigUtil.getJSONConfig(app)
        val options = ClientOptions(config.getString("AblyToken"))
        options.realtimeHost = config.getString("AblyHost"); options.restHost = options.realtimeHost
        options.port = config.getInt("AblyPort"); options.tlsPort = options.port; options.tls = config.getBoolean("AblyTls")
        val listener = AblyRealtime(options)
        val heard = LinkedBlockingQueue<Message>()
        val attached = CountDownLatch(1)
        listener.channels.get(household.id).subscribe(household.id) { heard.add(it) }
        listener.channels.get(household.id).attach(object : CompletionListener {
            override fun onSuccess() = attached.countDown()
            override fun onError(reason: ErrorInfo?) = Unit
        })
        assertTrue(attached.await(10, TimeUnit.SECONDS))

        val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        service.createAblyClient(household)
        AWSAppSyncUtil.sendAppsyncHouseholdUpdated(app, service.ablyClient!!, household)
        // the service's own DEVICES_ONLINE_PING (sent when its channel attaches) may come first
        var message = heard.poll(15, TimeUnit.SECONDS)
        while (message != null && !(message.data as String).contains("\"HOUSEHOLD_UPDATED\"")) message = heard.poll(15, TimeUnit.SECONDS)
        assertNotNull("HOUSEHOLD_UPDATED did not reach the second Ably client", message)
        listener.close(); service.ablyClient!!.close()
    }
}
