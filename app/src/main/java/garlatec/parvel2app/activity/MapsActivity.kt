/*
 * Shows on a Google map the last reported position of a connected device assigned to the chosen
 * child, using a bound sleep-session service to request GPS fixes. onCreate checks login, picks
 * the device and binds the service; onServiceConnected sends the first ping and starts the connect
 * timeout. Each GPS reply redraws the marker, cancels the timeout and restarts the repeating ping
 * timer. If the timeout ends with no reply, pinging stops and a no-position message is shown over
 * the map.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import appsync.objects.GPSData

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import garlatec.parvel2app.Config
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.MapsActivityCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.MapsLocationUtil
import garlatec.parvel2app.utils.account.StoreSuggestionUtil

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, MapsActivityCallback {
    companion object {
        /**
         * Builds the launch intent; position indexes the active children of all households
         * flattened in order, which onCreate reads back.
         */
        fun startActivity(context: Context, position: Int): Intent {
            return Intent(context, MapsActivity::class.java).apply {
                putExtra(ConstantValue.POSIOTION, position)
            }
        }
    }
    /**
     * Stays null when the extra is absent.
     */
    private var pos: Int? = null
    /**
     * Assigned only in onMapReady; GPS replies that arrive earlier are dropped by the
     * isInitialized check.
     */
    private lateinit var mMap: GoogleMap
    private var progressTextView: TextView? = null
    private lateinit var messagePosition: LinearLayout
    private lateinit var messageNoPositionFound: LinearLayout
    private lateinit var retryConnectBtn: Button
    /**
     * Chosen in onCreate; the ping call and marker titles read it.
     */
    private var device: Device? = null
    private lateinit var disconnectedLayout: RelativeLayout
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var mapsContainer: FrameLayout
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var httpQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(ConstantValue.POSIOTION)) {
            pos = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        }
        // Without user config there are no households to search, so the user is sent to login and
        // setup stops before any view exists.
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_maps)
        // Example: household A has children [c0, c1] and household B has [c2]; pos 2 selects c2.
        val child = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }[pos!!]
        // The child and devices are searched across all households. The first connected P2 or HUB
        // assigned to that child wins.
        val device = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }.firstOrNull {
            it.deviceStatus == DeviceStatus.CONNECTED &&
                    (it.type == DeviceType.P2 || it.type == DeviceType.HUB) && child.devicesAssigned.contains(
                it.id
            )
        }
        // With no eligible device, no views are looked up, so the lateinit views stay unset;
        // dismissing the dialog finishes the activity.
        if (device == null) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            StoreSuggestionUtil.showVisitParvelStore(this, object : DialogCallback {
                override fun onDialogConfirm(view: View) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://shop.example/?utm_source=Mobile%20App&utm_medium=Android&utm_campaign=Alert%20buttons")
                    )

                    startActivity(intent)
                }

                override fun onDialogDismiss(view: View?) = finish()

            })
            return
        }
        this.device = device
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.map_fragment) as SupportMapFragment
        loadingLayout = findViewById(R.id.loadingLayout)
        mapsContainer = findViewById(R.id.maps_container)
        disconnectedLayout = findViewById(R.id.disconnectedLayout)
        retryConnectBtn = findViewById(R.id.retryButton)
        messagePosition = findViewById(R.id.message_position)
        messageNoPositionFound = findViewById(R.id.message_no_position_found)
        // Cancel then start resets the timeout to its full length; the ping is only resent if the
        // service is bound.
        retryConnectBtn.setOnClickListener {
            connectTimeoutCountdownTimer.cancel()
            connectTimeoutCountdownTimer.start()
            loadingLayout.visibility = View.VISIBLE
            mapsContainer.visibility = View.GONE
            disconnectedLayout.visibility = View.GONE

            if (mBoundService != null) {
                MapsLocationUtil.pingDeviceAndSendStartGPSCommand(
                    device,
                    mBoundService!!,
                    this,
                    httpQueue
                )
            }
        }
        progressTextView = findViewById(R.id.progressTxt)
        // Any type other than HUB takes the second label.
        if (device.type == DeviceType.HUB) {
            progressTextView!!.text =
                getString(R.string.fetching_position_of_device, "Parvel® HOME")
        } else {
            progressTextView!!.text =
                getString(R.string.fetching_position_of_device, "Parvel® GROW")
        }

        // Created before binding because onServiceConnected passes this queue to the ping call.
        httpQueue = Volley.newRequestQueue(this)
        mapFragment.getMapAsync(this)
        doBindService()
    }

    /**
     * Each reply restarts the ping timer, so the next ping comes a full interval after the latest
     * reply, and cancels the timeout so the no-position message is not shown.
     */
    override fun onGPSRequestReply(gpsData: GPSData) {
        gpsPingCountdownTimer.cancel()
        gpsPingCountdownTimer.start()
        connectTimeoutCountdownTimer.cancel()
        if (!::mMap.isInitialized) return
        mMap.clear()
        messageNoPositionFound.visibility = View.GONE //Hide not found location message.
        if (loadingLayout.visibility == View.VISIBLE) loadingLayout.visibility = View.GONE
        if (mapsContainer.visibility == View.GONE) mapsContainer.visibility = View.VISIBLE

        // Any provider other than exactly "GPS" shows messagePosition.
        if (gpsData.provider == "GPS") messagePosition.visibility =
            View.GONE else messagePosition.visibility = View.VISIBLE
        // Latitude and longitude are asserted non-null.
        val pos = LatLng(gpsData.latitude!!, gpsData.longitude!!)
        // Types other than P2 and HUB get no marker, but the camera still moves.
        if (device!!.type == DeviceType.P2) {
            mMap.addMarker(MarkerOptions().position(pos).title("Parvel® GROW"))
        } else if (device!!.type == DeviceType.HUB) {
            mMap.addMarker(MarkerOptions().position(pos).title("Parvel® HOME"))
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15f))
    }


    /**
     * On connect the binder is cast to the callback interface, the first ping is sent and the
     * connect timeout starts.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mBoundService = service as SleepSessionServiceCallback
            if (mBoundService != null) {
                MapsLocationUtil.pingDeviceAndSendStartGPSCommand(
                    device,
                    mBoundService!!,
                    this@MapsActivity,
                    httpQueue
                )
            }
            connectTimeoutCountdownTimer.start()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }
    private var mBoundService: SleepSessionServiceCallback? = null
    /**
     * Set true as soon as the bind is requested, whatever its result, so onDestroy unbinds.
     */
    private var mIsBound = false

    private fun doBindService() {
        bindService(
            Intent(this, SleepSessionService::class.java), mConnection,
            BIND_AUTO_CREATE
        )
        mIsBound = true
    }

    /**
     * Only onFinish matters; onTick does nothing, so the 10000 ms tick interval has no effect.
     */
    private val connectTimeoutCountdownTimer = object : CountDownTimer(Config.GPS_CONNECT_INTERVALL, 10000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        // Ends pinging so no further requests go out after the timeout.
        override fun onFinish() {
            Log.d("MAPS", "cancel ping timer")
            gpsPingCountdownTimer.cancel()
            showGPSDisconnected()
        }
    }

    /**
     * Repeats itself: each onFinish sends a ping if the service is bound and calls start() again,
     * until onStop or onDestroy cancels it.
     */
    private val gpsPingCountdownTimer = object : CountDownTimer(Config.GPS_PING_INTERVALL, 10000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            if (mBoundService != null) {
                Log.d("MAPS", "sending PING!")
                val mBoundService = mBoundService!!
                mBoundService.sendGPSPing()
            }
            start()
        }
    }

    /**
     * Posts to the UI thread; it keeps the map visible, hides the disconnected layout and shows
     * the no-position message.
     */
    fun showGPSDisconnected() {
        Log.d("MAPS", "Show disconnected!")
        runOnUiThread {
            loadingLayout.visibility = View.GONE
            mapsContainer.visibility = View.VISIBLE
            disconnectedLayout.visibility = View.GONE
            messageNoPositionFound.visibility = View.VISIBLE
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        Log.d("MAPS", "MAps is ready set stuff now")
        mMap = googleMap
    }

    /**
     * Pinging runs only while the activity is in the foreground; onStop cancels it.
     */
    override fun onResume() {
        super.onResume()
        gpsPingCountdownTimer.start()
    }

    override fun onStop() {
        super.onStop()
        gpsPingCountdownTimer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds whenever a bind was requested, whether or not the service is connected.
        if (mIsBound) {
            unbindService(mConnection)
            mIsBound = false
        }
        gpsPingCountdownTimer.cancel()
        connectTimeoutCountdownTimer.cancel()
        // The queue is unset when onCreate returned early, hence the check.
        if (::httpQueue.isInitialized) httpQueue.stop()
    }
}
