/*
 * QR pairing screen. Tapping the card asks for the camera permission if needed, then scans for a
 * single QR code. The scanned text is passed in a bundle to monitorPairSuccessFragment. A second
 * button instead launches AddUnitActivity for the selected child, and its result decides between
 * going to login and refreshing MainActivity with the current user configuration. The camera is
 * paused when the view is destroyed.
 */
package garlatec.parvel2app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import garlatec.parvel2app.activity.AddUnitActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.PermissionsUtil

class MonitorPairDevicesQR : Fragment() {

    /**
     * Assigned in onCreateView; the permission and lifecycle callbacks that use it run after the
     * view exists.
     */
    lateinit var barcodeView: DecoratedBarcodeView
    private var mainActivity: MainActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_monitor_pair_devices_qr, container, false)
        val cardView = view.findViewById<CardView>(R.id.cv)
        barcodeView = view.findViewById(R.id.barcodeScanner)
        // The decoder only accepts QR_CODE, so the callback never sees other barcode formats.
        val formats = mutableListOf(BarcodeFormat.QR_CODE)
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        barcodeView.setStatusText("")

        val infoMessageText = view.findViewById<TextView>(R.id.tv_msg)

        // Scanning does not start on its own. It begins only when the user taps the card, which
        // also hides the info message.
        cardView.setOnClickListener {
            infoMessageText.visibility = View.GONE
            openCameraWithPermission()
        }

        view.findViewById<Button>(R.id.pair_go).setOnClickListener {
            goToRegisterGOUnit()
        }
        return view
    }

    /**
     * With the permission already granted, the preview resumes and decodeSingle reports just the
     * first decoded result. Otherwise the request goes out and scanning continues in
     * onRequestPermissionsResult.
     */
    private fun openCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            // You can use the API that requires the permission.
            barcodeView.resume()
            barcodeView.decodeSingle(callback)
        } else {
            // The fragment's own requestPermissions is called so the answer arrives in this
            // fragment's onRequestPermissionsResult.
            requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    PermissionsUtil.PERMISSIONS_REQUEST_CODE
            )
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera permission is requested, so only grantResults[0] is checked. If it is
        // denied, nothing starts, and tapping the card asks again.
        if (requestCode == PermissionsUtil.PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume()
                barcodeView.decodeSingle(callback)
            }
        }
    }

    /**
     * Scan callback. A null result is ignored; a non-null one navigates the parent NavHostFragment
     * to the success screen, with the QR text stored under QR_CODE_SCANNED.
     */
    private val callback: BarcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            if (result != null) {
                val data = Bundle()
                data.putString(QR_CODE_SCANNED, result.text)
                (parentFragment as NavHostFragment).navController.navigate(R.id.monitorPairSuccessFragment,data)
            }
        }

        // Intermediate result points are not used.
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {

        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mainActivity = context as MainActivity
    }

    /**
     * Pausing before the view is torn down stops the camera preview when the user leaves this
     * screen.
     */
    override fun onDestroyView() {
        barcodeView.pause()
        super.onDestroyView()
    }

    /**
     * The extras carry the selected child's position under ConstantValue.POSIOTION and IS_HUB set
     * to false. Request code 329 is the one onActivityResult checks.
     */
    fun goToRegisterGOUnit() {
            val intent = Intent(getContext(), AddUnitActivity::class.java)
            intent.putExtra(ConstantValue.POSIOTION, MySingleton.selectedChildPosition)
            intent.putExtra(ConstantValue.IS_HUB, false)
            startActivityForResult(intent, 329)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A resultCode of 0 is Activity.RESULT_CANCELED, and for request 329 it leads to login.
        // Any other result, including results for other request codes, pushes
        // MySingleton.usrConfigInfo to MainActivity, and that value must be non-null. Example: 329
        // with RESULT_OK (-1) takes the else branch.
        if (329 == requestCode && resultCode == 0) {
            mainActivity?.gotoLogin(true, false);
        }
        else {
            mainActivity?.onUserConfigExternallyUpdated(MySingleton.usrConfigInfo!!)
        }
    }

    companion object {
        /**
         * Bundle key under which the scanned QR text is handed to monitorPairSuccessFragment.
         */
        val QR_CODE_SCANNED = "QrCodeScanned";
    }
}
