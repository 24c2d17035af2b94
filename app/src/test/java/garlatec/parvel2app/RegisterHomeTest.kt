/*
 * Registers a HOME by its QR code in two ways: through the Monitor tab's pairing pages, and
 * through the search screen in hub mode. Each test takes a random UUID as the HOME's id and opens
 * householdMessages for it. The first message polled from it must be the household's id, which is
 * the household the HOME is told about. The tests then check that the household holds a HUB device
 * with that id, that it is assigned to the one active child and that it is stored. The two paths
 * differ only in how the code is read: a decode message injected into the embedded scanner view,
 * or a result returned by ScanQRCodeActivity.
 */
package garlatec.parvel2app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import garlatec.parvel2app.activity.ScanQRCodeActivity
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A HOME registered by its QR code, from the Monitor tab's pairing and from the search in hub mode. */
@RunWith(RobolectricTestRunner::class)
class RegisterHomeTest {
    /**
     * The camera permission is passed to the rule besides the Bluetooth setup, since both ways of
     * reading the code go through scanner screens.
     */
    @get:Rule val bluetooth = BluetoothReady(Manifest.permission.CAMERA)
    private val app get() = RuntimeEnvironment.getApplication()

    /** What the scanner's decoder thread hands the view once the camera read [text] from a QR code. */
    private fun cameraReads(view: DecoratedBarcodeView, text: String) {
        // The private resultHandler field is read by reflection. Renaming that field in the
        // barcode library would throw NoSuchFieldException here.
        val results = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view.barcodeView) as Handler
        // The message mimics a successful decode: a ZXing Result holding the text as a QR code,
        // with no raw bytes or result points.
        Message.obtain(results, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        // Idling delivers the message, so the scanner has handled the result by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pairsAHomeByItsQrCodeFromTheMonitorTab() {
        val (main, _) = startMain("Pia")
        val household = MySingleton.usrConfigInfo!!.households.first()
        // A random id gives each run its own channel, so messages from another run cannot satisfy
        // the poll.
        val homeId = UUID.randomUUID().toString()
        // the HOME app waits for its household on the channel named by its id
        val home = householdMessages(homeId)

        // The OK button on the Monitor tab starts pairing, and the QR scanner page follows.
        monitorTab(main).requireView().findViewById<Button>(R.id.btn_ok).performClick()
        val scanner = monitorPage(main) as MonitorPairDevicesQR
        scanner.requireView().findViewById<View>(R.id.cv).performClick()
        cameraReads(scanner.barcodeView, homeId)
        // "start monitoring": the HOME is registered and the Monitor tab shows the child's dashboard
        (monitorPage(main) as MonitorPairSuccessFragment).requireView().findViewById<Button>(R.id.btn_ok2).performClick()

        // The channel stays empty until registration has told the HOME its household; poll then
        // takes that first message.
        assertTrue(idleUntil { home.isNotEmpty() })
        assertEquals(household.id, home.poll())
        assertTrue(idleUntil { monitorPage(main) is MonitorFragment })
        val device = household.deviceList.single()
        assertEquals(homeId, device.id)
        assertEquals(DeviceType.HUB, device.type)
        // The name is the phone string in upper case, a space and the first three characters of
        // the scanned id.
        assertEquals(app.getString(R.string.phone).uppercase() + " " + homeId.substring(0, 3), device.bluetoothName)
        assertEquals(listOf(homeId), household.activeChildList.single().devicesAssigned)
        assertEquals(listOf(homeId), storedHousehold(household)!!.deviceList.map { it.id })
    }

    @Test
    fun theSearchInHubModeOffersOnlyHomesAndRegistersOneByItsQrCode() {
        startMain("Jon")
        val household = MySingleton.usrConfigInfo!!.households.first()
        val search = hubSearch()
        // In hub mode the search offers the QR scan button.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.scanQRCodeButton).visibility)
        GoUnit("C8:FD:19:00:09:51", "Jaalee").advertise()
        GrowUnit("DC:A6:32:00:09:51", "Parvel-GROW-0951", homeWifi = "Home" to "wifi-secret").advertise()
        GrowUnit("5C:E9:1E:00:09:51", "Parvel-HOME-0951", hub = true, homeWifi = "Home" to "wifi-secret").advertise()
        // A GO, a GROW and a HOME all advertise, but only the HOME is listed.
        assertEquals(listOf("Parvel® HOME"), unitRows(search).map { it.unitIdTextView!!.text.toString() })

        // the HOME's QR code is scanned instead
        val homeId = UUID.randomUUID().toString()
        val home = householdMessages(homeId)
        search.findViewById<View>(R.id.scanQRCodeButton).performClick()
        // This takes the intent the scan button started, which must target ScanQRCodeActivity.
        val scan = shadowOf(search).nextStartedActivityForResult
        assertEquals(ScanQRCodeActivity::class.java.name, scan.intent.component!!.className)
        // The result carries ZXing's Intents.Scan extras, the form in which a scanner activity
        // returns the read text and its format.
        shadowOf(search).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, homeId).putExtra(Intents.Scan.RESULT_FORMAT, BarcodeFormat.QR_CODE.name))

        assertTrue(idleUntil { search.supportFragmentManager.findFragmentByTag("device_lost") != null })
        val registered = search.supportFragmentManager.findFragmentByTag("device_lost") as CustomDialog
        assertEquals(search.getString(R.string.device_registered_success, "Parvel® HOME"), registered.errorMessage)
        // The poll waits up to 10 s for the household id to reach the HOME's channel.
        assertEquals(household.id, home.poll(10, TimeUnit.SECONDS))
        assertEquals(DeviceType.HUB, household.deviceList.single { it.id == homeId }.type)
        assertEquals(listOf(homeId), household.activeChildList.single().devicesAssigned)
        // The list still shows only the one HOME row after the QR registration.
        assertEquals(listOf("Parvel® HOME"), unitRows(search).map { it.unitIdTextView!!.text.toString() })
    }
}
