/*
 * Exercises the user-event store end to end: each test seeds Room, the UserEvent table or a legacy
 * sessions file, calls UserEventsUtil as the app does, then drives the main looper with waitFor
 * until the asynchronous work settles and checks both sides. Shared state is
 * MySingleton.userEventsDatabase, reset before and closed after every test, and the per-child sync
 * mark kept by SettingsManager, which decides which remote rows a sync fetches. DAO calls go
 * through off because Room rejects main-thread queries, and results the app hands to callbacks are
 * collected by fetch. Remote rows are read and written directly with a DynamoDB client in
 * US_EAST_1.
 */
package garlatec.parvel2app

import android.content.Context
import android.os.Looper
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.GetItemRequest
import com.amazonaws.services.dynamodbv2.model.PutItemRequest
import com.google.gson.Gson
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.SleepSessionLogEntry
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UserEventsUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The user-event store (Room UserEventDatabase, kept in MySingleton) and its two-way sync with the
 * UserEvent table of the DynamoDB stand-in, through UserEventsUtil as the app calls it.
 */
@RunWith(RobolectricTestRunner::class)
class UserEventStoreTest {

    private lateinit var context: Context
    private lateinit var child: Child
    private lateinit var household: Household

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // A fresh app per test: the database is opened again by the app's first DAO call.
        MySingleton.userEventsDatabase = null
        // The DynamoDB helpers build their client from AWSMobileClient's credentials, so setUp
        // waits for initialisation; the latch is released on error too, so a failed init does not
        // hang here.
        val latch = CountDownLatch(1)
        AWSMobileClient.getInstance().initialize(context, object : Callback<UserStateDetails> {
            override fun onResult(result: UserStateDetails?) = latch.countDown()
            override fun onError(e: Exception?) = latch.countDown()
        })
        // await returns false after 20 s without a result, which fails setUp.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        assertNotNull(IdentityManager.getDefaultIdentityManager())
        child = Child().apply { name = "Ada"; active = true }
        // The household gets a random id per test and holds only this child.
        household = Household().apply { id = UUID.randomUUID().toString(); childList = listOf(child) }
    }

    @After
    fun tearDown() {
        // Closing and nulling leaves the next setUp with no open database; the safe call covers
        // tests that never opened one.
        MySingleton.userEventsDatabase?.close()
        MySingleton.userEventsDatabase = null
    }

    @Test
    fun loggedEventIsStoredInRoomAndUploadedBySync() {
        // Sync runs after the save callback: the first wait sees the local write, the second waits
        // until the one stored row is marked synchronized, and singleOrNull also keeps the wait
        // failing if a second row appears.
        val event = sleepEvent("2024-03-05T21:10:00.000Z", "2024-03-06T06:00:00.000Z")
        var saved = false
        UserEventsUtil.logNewOrUpdateUserEvent(context, event, household, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { saved = true }
            // A failure reported to the callback is thrown on the thread that delivers it, so it
            // is not silently dropped.
            override fun onFailure(exception: Exception) = throw exception
        })
        waitFor { saved }
        waitFor { off { dao().getAll(child.id!!) }.singleOrNull()?.isSynchronized == true }
        val remote = remoteItem(event.eventId)
        assertNotNull(remote)
        // ChildId, EventData and IsDeleted are the same attribute names putRemote writes, so both
        // directions use one item shape.
        assertEquals(child.id, remote!!["ChildId"]!!.s)
        assertEquals(event.eventData, remote["EventData"]!!.s)
        assertEquals(false, remote["IsDeleted"]!!.bool)
        assertNotNull(settings().getUserEventLatestTimestampSynchronized(child))
    }


    @Test
    fun eventOnlyInDynamoDBArrivesInRoomAfterSyncAndTheMarkMoves() {
        // The remote EntryTimestamp is now and no mark exists yet (checked next), so the first
        // sync has to bring this row down.
        putRemote(UUID.randomUUID().toString(), Config.getStandardTimeUTCString(),
            Gson().toJson(GrowthEvent("2024-03-01T00:00:00.000Z", "Weight", 4.2f)), type = UserEventType.GROWTH)
        assertNull(settings().getUserEventLatestTimestampSynchronized(child))

        UserEventsUtil.migrateSynchronizeUserEvents(context, household) // as LoginActivity does after sign-in
        // The mark leaving null is the only sign the sync finished, so waitFor polls it.
        waitFor { settings().getUserEventLatestTimestampSynchronized(child) != null }

        val growth = fetch<List<UserEventRoom>> { UserEventsUtil.getEventsOfType(context, child, UserEventType.GROWTH, it) }
        assertEquals(1, growth.size)
        assertTrue(growth[0].isSynchronized)
        // The float survives the Gson round trip through EventData: 4.2f in, 4.2f out.
        assertEquals(4.2f, growth[0].eventParsed(GrowthEvent::class.java)!!.value)
    }

    @Test
    fun withASyncMarkOnlyNewerEventsAreFetched() {
        // With the mark at 2024-06-01T00:00:00.000Z, older is stamped one second before it and
        // newer one second after, so only newer should be fetched.
        settings().setUserEventLatestTimestampSynchronized("2024-06-01T00:00:00.000Z", child)
        val older = UUID.randomUUID().toString()
        val newer = UUID.randomUUID().toString()
        putRemote(older, "2024-05-31T23:59:59.000Z", Gson().toJson(SleepSessionEvent("2024-05-31T20:00:00.000Z", null)))
        putRemote(newer, "2024-06-01T00:00:01.000Z", Gson().toJson(SleepSessionEvent("2024-06-01T20:00:00.000Z", null)))

        UserEventsUtil.migrateSynchronizeUserEvents(context, household)
        waitFor { settings().getUserEventLatestTimestampSynchronized(child) != "2024-06-01T00:00:00.000Z" }

        // The lower bound 2024-01-01 lies before both sleep starts, so only the sync mark can
        // explain why older is missing.
        val cached = fetch<List<UserEventRoom>> { UserEventsUtil.getCachedUserEvents(context, child, it, "2024-01-01T00:00:00.000Z") }
        assertEquals(listOf(newer), cached.map { it.eventId })
        assertEquals("2024-06-01T20:00:00.000Z", cached[0].eventStartTime)
    }

    @Test
    fun anEventMadeOfflineBeforeAnotherDevicesSyncStillReachesIt() {
        // madeOffline's entry timestamp is taken here, before otherDevicesMark; the sleeps keep
        // the two times distinct, so the final assertion holds only if sync compares the mark with
        // something later than the event's own entry timestamp.
        val madeOffline = sleepEvent("2024-03-05T21:10:00.000Z", null)
        Thread.sleep(5)
        val otherDevicesMark = Config.getStandardTimeUTCString()
        Thread.sleep(5)
        UserEventsUtil.logNewOrUpdateUserEvent(context, madeOffline, household) // back online
        // Waits until the row is both in DynamoDB and no longer pending locally.
        waitFor { remoteItem(madeOffline.eventId) != null && off { dao().getNonSynchronizedEvents(child.id!!) }.isEmpty() }

        // the other device: nothing stored yet, last synchronised at otherDevicesMark
        off { dao().delete(madeOffline) }
        // With the local copy deleted and the mark set to otherDevicesMark, this app looks like a
        // second device that last synchronised before the upload.
        settings().setUserEventLatestTimestampSynchronized(otherDevicesMark, child)
        UserEventsUtil.migrateSynchronizeUserEvents(context, household)
        waitFor { settings().getUserEventLatestTimestampSynchronized(child) != otherDevicesMark }
        assertEquals(listOf(madeOffline.eventId), off { dao().getAll(child.id!!) }.map { it.eventId })
    }

    @Test
    fun softDeletedEventIsUploadedAsDeletedAndHiddenFromTheCache() {
        val event = sleepEvent("2024-03-05T21:10:00.000Z", "2024-03-06T06:00:00.000Z")
        UserEventsUtil.logNewOrUpdateUserEvent(context, event, household)
        waitFor { remoteItem(event.eventId) != null && off { dao().getNonSynchronizedEvents(child.id!!) }.isEmpty() }

        // as DeleteDialogCallback does
        event.apply { entryTimeStamp = Config.getStandardTimeUTCString(); isSynchronized = false; isDeleted = true }
        // Same eventId, a fresh entry timestamp and isSynchronized false, so the row is logged
        // again and uploaded again with the deletion.
        UserEventsUtil.logNewOrUpdateUserEvent(context, event, household)
        // IsDeleted true remotely plus nothing pending locally means the deletion went up.
        waitFor { remoteItem(event.eventId)!!["IsDeleted"]!!.bool == true && off { dao().getNonSynchronizedEvents(child.id!!) }.isEmpty() }

        // The row is marked deleted in DynamoDB rather than removed, yet both readers return
        // nothing for it.
        assertTrue(fetch<List<UserEventRoom>> { UserEventsUtil.getCachedUserEvents(context, child, it, "2024-01-01T00:00:00.000Z") }.isEmpty())
        assertTrue(fetch<List<UserEventRoom>> { UserEventsUtil.getEvents(context, listOf(event.eventId), it) }.isEmpty())
    }

    @Test
    fun legacySessionsFileIsMigratedOnce() {
        val day = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(2).toString()
        val entries = listOf(
            SleepSessionLogEntry().apply { startTimestamp = "${day}T12:00:00.000Z"; endTimestamp = "${day}T13:30:00.000Z" },
            SleepSessionLogEntry().apply { startTimestamp = "${day}T19:00:00.000Z"; endTimestamp = "${day}T23:00:00.000Z" })
        // Legacy file name is sessions_ plus the child id plus .json in filesDir; the wait below
        // expects migration to delete it.
        val legacy = File(context.filesDir, "sessions_${child.id}.json")
        legacy.writeText(Gson().toJson(entries))

        UserEventsUtil.migrateSynchronizeUserEvents(context, household)
        waitFor { !legacy.exists() && settings().getUserEventLatestTimestampSynchronized(child) != null }

        val migrated = off { dao().getAll(child.id!!) }.sortedBy { it.eventStartTime }
        assertEquals(listOf("${day}T12:00:00.000Z", "${day}T19:00:00.000Z"), migrated.map { it.eventStartTime })
        assertEquals("${day}T13:30:00.000Z", migrated[0].eventParsed(SleepSessionEvent::class.java)!!.endTime)
        // Each legacy entry becomes a SLEEP_SESSION row already uploaded, checked in Room and then
        // in DynamoDB per eventId.
        assertTrue(migrated.all { it.isSynchronized && it.userEventType == UserEventType.SLEEP_SESSION.toString() })
        migrated.forEach { assertNotNull(remoteItem(it.eventId)) }

        // the next start finds no legacy file and only synchronises: nothing is converted twice
        val mark = settings().getUserEventLatestTimestampSynchronized(child)
        // The pause makes the next mark differ from the current one, so the following wait can
        // tell them apart.
        Thread.sleep(5)
        UserEventsUtil.migrateSynchronizeUserEvents(context, household)
        waitFor { settings().getUserEventLatestTimestampSynchronized(child) != mark }
        // Two rows, not four: a second conversion would have added rows.
        assertEquals(2, off { dao().getAll(child.id!!) }.size)
    }

    @Test
    fun legacyFileIsDroppedWhenDynamoDBAlreadyHoldsTheChildsEvents() {
        val remoteId = UUID.randomUUID().toString()
        // A remote row for the child exists before the first sync, so the legacy file is expected
        // to be discarded rather than converted, leaving only remoteId in Room.
        putRemote(remoteId, Config.getStandardTimeUTCString(), Gson().toJson(SleepSessionEvent("2024-03-05T21:10:00.000Z", null)))
        val day = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1).toString()
        val legacy = File(context.filesDir, "sessions_${child.id}.json")
        legacy.writeText(Gson().toJson(listOf(SleepSessionLogEntry().apply { startTimestamp = "${day}T12:00:00.000Z" })))

        UserEventsUtil.migrateSynchronizeUserEvents(context, household)
        waitFor { !legacy.exists() && settings().getUserEventLatestTimestampSynchronized(child) != null }

        assertEquals(listOf(remoteId), off { dao().getAll(child.id!!) }.map { it.eventId })
    }

    // --- helpers ---

    private fun sleepEvent(start: String, end: String?, id: String = UUID.randomUUID().toString()) = UserEventRoom(
        id, Config.getStandardTimeUTCString(), child.id!!, UserEventType.SLEEP_SESSION.toString(),
        Gson().toJson(SleepSessionEvent(start, end)), start, false, false
    )

    /**
     * Valid only while MySingleton holds an open database, which waitFor checks before running any
     * condition.
     */
    private fun dao() = MySingleton.userEventsDatabase!!.userEventDao()

    /** Room refuses queries on the main thread, which is the test's thread under Robolectric. */
    private fun <T> off(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(Callable { block() }).get() } finally { ex.shutdown() }
    }

    /** Runs one of the app's Room readers and returns what it hands its callback (on the main thread). */
    private fun <T> fetch(start: (AWSDynamoDBAsyncFetchCallback<T>) -> Unit): T {
        // The callback is delivered on the main looper, which waitFor runs; result!! fails if the
        // reader handed back null.
        var result: T? = null
        var done = false
        start(object : AWSDynamoDBAsyncFetchCallback<T> {
            override fun onSuccessful(r: T?) { result = r; done = true }
            override fun onFailure(exception: Exception) = throw exception
        })
        waitFor { done }
        return result!!
    }

    private fun settings() = SettingsManager(Config.getSharedPreferences(context))

    /**
     * A new client per call, built from the credentials AWSMobileClient obtained in setUp.
     */
    private fun dynamo() = AmazonDynamoDBClient(AWSMobileClient.getInstance().awsCredentials).apply {
        setRegion(Region.getRegion(Regions.US_EAST_1))
    }

    /**
     * The item is null when no row has that Id, which the tests read as not uploaded yet.
     */
    private fun remoteItem(id: String): Map<String, AttributeValue>? =
        dynamo().getItem(GetItemRequest("UserEvent", mapOf("Id" to AttributeValue(id)))).item

    private fun putRemote(id: String, entryTimestamp: String, eventData: String, type: UserEventType = UserEventType.SLEEP_SESSION) {
        // Writes the attribute shape of an uploaded event, with IsDeleted false so the row counts
        // as live.
        dynamo().putItem(PutItemRequest("UserEvent", mapOf(
            "Id" to AttributeValue(id),
            "ChildId" to AttributeValue(child.id),
            "EventType" to AttributeValue(type.toString()),
            "EventData" to AttributeValue(eventData),
            "EntryTimestamp" to AttributeValue(entryTimestamp),
            "IsDeleted" to AttributeValue().withBOOL(false)
        )))
    }

    /** Runs the main looper (AsyncTask results) until the condition holds; DAO reads in it run on this test thread. */
    private fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        // Each pass runs 50 ms of main-looper time, then checks the condition; the real sleep lets
        // background threads progress, and after the default 30 s an AssertionError is thrown.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is skipped until the app has reopened the database, because the DAO
            // helpers dereference it.
            if (MySingleton.userEventsDatabase != null && condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met within $seconds s")
    }
}
