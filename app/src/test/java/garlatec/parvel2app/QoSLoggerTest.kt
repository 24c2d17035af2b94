/*
 * Checks the QoS event log in the app's files directory. Once the log is past 300 KiB, it must be
 * zipped, uploaded to S3 under a key that starts with the device's ANDROID_ID, and removed when
 * the sleep session service binds for a household with a P1. The tests also check that a record
 * written during the upload survives it, that a small log is left alone, and that the crash
 * handler installed by LoginActivity writes one ExceptionEvent record. The tests share the log and
 * zip files and the household held in MySingleton, which is cleared after each test. The uploads
 * go to a real bucket, so each test signs in to AWS first.
 */
package garlatec.parvel2app

import android.os.Looper
import android.provider.Settings
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.services.s3.AmazonS3Client
import com.google.gson.Gson
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.ExceptionEvent
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSConfigUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class QoSLoggerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The QoSLogger calls write to this file, and its disappearance is the sign that the upload
     * has finished.
     */
    private val log = File(app.filesDir, "QoS_Events.csv")
    /**
     * The zip is only an intermediate file: it must be gone after an upload and must never appear
     * when nothing is uploaded.
     */
    private val zip = File(app.filesDir, "QoS_Events.zip")

    @After
    fun forgetTheHousehold() {
        // Without this, a later test that never sets a household would still bind the service with
        // the previous test's P1 household.
        MySingleton.usrConfigInfo = null
    }

    private fun signInAws() {
        // The latch is counted down on both success and error, and the boolean from await is
        // ignored. A failed or slow sign-in therefore lets the test go on after at most 10 s
        // instead of hanging.
        val ready = CountDownLatch(1)
        AWSMobileClient.getInstance().initialize(app, object : Callback<UserStateDetails> {
            override fun onResult(result: UserStateDetails?) { ready.countDown() }
            override fun onError(e: Exception?) { ready.countDown() }
        })
        ready.await(10, TimeUnit.SECONDS)
    }

    /** Binds the sleep session service as MainActivity does, for a household with a P1: it checks Bluetooth, which uploads the QoS log. */
    private fun bindServiceWithAP1() {
        // The household holds exactly one device, a P1 with id p1-1. This is what makes the
        // service take the Bluetooth path that uploads the log.
        MySingleton.usrConfigInfo = UserConfigInfo(UserInfo(), listOf(Household().apply {
            id = "household-1"; deviceList = listOf(Device().apply { id = "p1-1"; type = DeviceType.P1 })
        }))
        // The service is created and then bound with a null intent. The binder is cast to
        // SleepSessionServiceCallback, and setting a null activity callback starts the work the
        // tests wait for.
        val service = Robolectric.buildService(SleepSessionService::class.java).create().get()
        (service.onBind(null) as SleepSessionServiceCallback).setActivityCallback(null)
    }

    /**
     * The bucket name is read from the AWS JSON config when the test instance is built, so a
     * config without S3QoSBucketName fails every test at construction.
     */
    private val bucket = AWSConfigUtil.getJSONConfig(app).getString("S3QoSBucketName")
    /**
     * The client is lazy because it needs the credentials, which exist only after signInAws has
     * run inside the test.
     */
    private val s3 by lazy {
        AmazonS3Client(AWSMobileClient.getInstance().awsCredentials).apply { setEndpoint(AWSConfigUtil.getJSONConfig(app).getString("S3Endpoint")) }
    }

    /**
     * Each pass advances the main looper's clock by 100 ms and sleeps 100 ms of real time, so both
     * posted callbacks and background threads make progress. The loop stops when done() holds or
     * the real-time limit passes, and reports nothing, so callers must assert afterwards. With 30
     * seconds it makes at most about 300 passes.
     */
    private fun idleUntil(seconds: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @Test
    fun aLogPastTheLimitIsZippedUploadedToS3AndRemoved() {
        // A random id gives the S3 prefix listing below only this run's upload.
        val handheldId = "handheld-" + UUID.randomUUID()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, handheldId)
        signInAws()
        val child = Child().apply { id = "child-1" }
        // Each pass appends one start record and one end record. The loop stops at the first size
        // above 307200 bytes (300 × 1024), the limit the test expects to trigger the upload.
        while (log.length() <= 300 * 1024) {
            QoSLogger.logStartSleepSession(app, "p1-1", child)
            QoSLogger.logEndSleepSession(app, Device().apply { id = "p1-1" }, child)
        }
        // This snapshot is compared byte for byte with the entry inside the uploaded zip.
        val logged = log.readText()

        bindServiceWithAP1()
        idleUntil(30) { !log.exists() }

        assertFalse(log.exists())
        assertFalse(zip.exists())
        // single() fails if the prefix matches no object or more than one, so a repeated upload
        // also fails the test.
        val key = s3.listObjects(bucket, handheldId + "_").objectSummaries.single().key
        assertTrue(key.endsWith("_QoS_Events.zip"))
        ZipInputStream(s3.getObject(bucket, key).objectContent).use {
            // The archive must have exactly the original file name as its first entry, and that
            // entry's UTF-8 text must equal the full logged text.
            assertEquals("QoS_Events.csv", it.nextEntry!!.name)
            assertEquals(logged, it.readBytes().toString(Charsets.UTF_8))
        }
    }

    @Test
    fun aRecordLoggedWhileTheLogIsUploadedStaysForTheNextUpload() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "handheld-" + UUID.randomUUID())
        signInAws()
        while (log.length() <= 300 * 1024) QoSLogger.logError(app, "QoSLoggerTest", "a record before the upload")
        // The log's size at the moment the upload is triggered; everything up to this offset is
        // what gets uploaded.
        val uploaded = log.length()

        bindServiceWithAP1()
        // This record must be written before the upload finishes, so it is appended right after
        // the service binds.
        QoSLogger.logError(app, "QoSLoggerTest", "a record during the upload")
        // The byte length is used as a character index. This matches only while the earlier
        // records are single-byte text, which holds for these ASCII messages.
        val appended = log.readText().substring(uploaded.toInt())
        // The log shrinks below its pre-upload size only once the uploaded part has been cut away.
        idleUntil(30) { log.length() < uploaded }

        // After the upload, the log must hold exactly the records appended while it ran, and
        // nothing else.
        assertEquals(appended, log.readText())
    }

    @Test
    fun aLogBelowTheLimitStaysAndNothingIsUploaded() {
        val handheldId = "handheld-" + UUID.randomUUID()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, handheldId)
        signInAws()
        QoSLogger.logError(app, "QoSLoggerTest", "a small log")
        val logged = log.readText()

        bindServiceWithAP1()
        // The condition is never true, so this always polls for the full 3 s, giving a wrongly
        // started upload time to show up.
        idleUntil(3) { false }

        assertEquals(logged, log.readText())
        assertFalse(zip.exists())
        assertTrue(s3.listObjects(bucket, handheldId + "_").objectSummaries.isEmpty())
    }

    @Test
    fun theCrashHandlerLoginActivityInstallsLogsTheException() {
        // The previous handler is kept so the finally block can restore it; LoginActivity replaces
        // the process-wide default.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // the handler ends the process after logging; here exiting is refused, so the test JVM lives on
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // An empty check lets every other permission through while this manager is installed.
            override fun checkPermission(perm: java.security.Permission?) {}
            // Each exit call becomes a SecurityException carrying the status, which the catch
            // block below checks.
            override fun checkExit(status: Int) { throw SecurityException("exit $status") }
        })
        try {
            // setup() runs the activity through create, start and resume, after which the new
            // default handler must be in place.
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            try {
                // The semicolon is included on purpose: records are split on ";" (see below), so
                // the logger must replace it, and the asserts expect a "$" in its place.
                handler.uncaughtException(Thread.currentThread(), IllegalStateException("the crash; with a semicolon"))
                fail("the handler should end the process")
            } catch (e: SecurityException) {
                assertEquals("exit 0", e.message)
            }
        } finally {
            // This runs even when an assertion fails, so later tests keep a JVM that can exit and
            // the original handler.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(before)
        }

        // A record is three fields: the first field, the event type, and the event as JSON. A
        // semicolon left in the message would make more than three fields.
        val record = log.readLines().single { it.contains("Unhandled Exception Occurred") }.split(";")
        assertEquals(3, record.size)
        assertEquals("ExceptionEvent", record[1])
        val event = Gson().fromJson(record[2], ExceptionEvent::class.java)
        assertEquals("UnhdlExcptHndlr", event.tag)
        assertEquals("the crash\$ with a semicolon", event.message)
        // The stack trace must start with the exception's class and the already-escaped message.
        // It must also include this test's frame, which shows it came from the thrown exception.
        assertTrue(event.stackTrace!!.startsWith("java.lang.IllegalStateException: the crash\$ with a semicolon"))
        assertTrue(event.stackTrace!!.contains("QoSLoggerTest.theCrashHandlerLoginActivityInstallsLogsTheException"))
    }
}
