/*
 * Shows motion, temperature and sound charts for one child, chosen by an index passed in the
 * launch intent. onCreate resolves the child from the first household's active child list and sets
 * two flags from the device kinds assigned to that child. It then binds to the sleep session
 * service. Once connected, it draws the charts from the child's active session and keeps a
 * one-second timer redrawing them until that session ends. With no active session, it draws the
 * latest stopped session if there is one. The timers are tracked in activeGraphs so onDestroy can
 * cancel them before unbinding.
 */
package garlatec.parvel2app.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart

import java.util.Locale

import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.ChartUtil

/**
 * Handles clicks only for the exit image, which closes the screen.
 */
class StatisticsActivity : AppCompatActivity(), View.OnClickListener {

    private var childNameTextView: TextView? = null
    var miniChartView: BarChart? = null
    private var imageViewExit: ImageView? = null
    var miniChartTempView: LineChart? = null
    var miniChartSoundView: BarChart? = null
    var mBoundService: SleepSessionServiceCallback? = null
    /**
     * Holds the result of bindService and decides in onDestroy whether unbindService is called.
     */
    private var isBound: Boolean = false

    val activity: StatisticsActivity = this
    /**
     * Holds the redraw timers that are still running; a timer removes itself once it stops
     * re-arming.
     */
    val activeGraphs = ArrayList<CountDownTimer>()

    /**
     * Index into list, read from the intent. Every later use unwraps it with !!, so the extra must
     * be present.
     */
    private var pos: Int? = null
    var list : List<Child> = emptyList()

    /**
     * True when a P1 device is assigned to the child; passed to the motion and temperature charts.
     */
    var goRegisteredToChild:Boolean = false
    /**
     * True when a P2 or HUB device is assigned to the child; passed to the sound chart.
     */
    var growRegisteredToChild:Boolean = false

    private val mConnection = object : ServiceConnection {
        @SuppressLint("SetTextI18n")
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            mBoundService = service as SleepSessionServiceCallback
            // Keeps only the sessions whose childId matches the selected child. single() throws
            // unless exactly one matches, so at most one active session per child is expected
            // here.
            val sleepSessionsForChild = mBoundService!!.getActiveSleepSessions(MySingleton.usrConfigInfo!!).filter { it.childId ==  list[pos!!].id}
            if(sleepSessionsForChild.isNotEmpty()) {
               // Draws once right away, so the charts fill before the first timer finish one
               // second later.
               drawChartForSession(sleepSessionsForChild.single())
                // Redraws every second and re-arms itself while the child's session stays active
                val updaterCounter = object: CountDownTimer(1000, 1000){
                    override fun onTick(millisUntilFinished: Long) {}

                    // The 1000 ms countdown ends here, and start() begins a new one. For example,
                    // a session that stays active for 5 seconds gets about 5 redraws.
                    override fun onFinish() {
                        if(mBoundService != null) {
                            val sleepSessionsForChild = mBoundService!!.getActiveSleepSessions(
                                MySingleton.usrConfigInfo!!
                            ).filter { it.childId ==  list[pos!!].id }
                            if(sleepSessionsForChild.isNotEmpty()) {
                                drawChartForSession(sleepSessionsForChild.single())
                                start()
                            } else {
                                cancel()
                                activeGraphs.remove(this)
                            }
                        } else {
                            cancel()
                            activeGraphs.remove(this)
                        }
                    }
                }
                updaterCounter.start()
                activeGraphs.add(updaterCounter)
            } else {
                // With no active session, the charts show the child's stopped session; if it is
                // null, they keep their no-data text.
                val lastestSleepSession = mBoundService!!.getStoppedSleepSession(list[pos!!])
                if(lastestSleepSession != null) {
                    ChartUtil.redrawSoundChart(this@StatisticsActivity, miniChartSoundView!!, lastestSleepSession, growRegisteredToChild)
                    ChartUtil.redrawMotionChart(this@StatisticsActivity, miniChartView!!, lastestSleepSession, goRegisteredToChild)
                    ChartUtil.redrawTempChart(this@StatisticsActivity, miniChartTempView!!, lastestSleepSession, goRegisteredToChild)
                }
            }
        }

        override fun onServiceDisconnected(
            componentName: ComponentName
        ) {
            mBoundService = null
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        // pos stays null when the extra is absent.
        if (intent.hasExtra(ConstantValue.POSIOTION)) {
            pos = intent.getIntExtra(ConstantValue.POSIOTION, -1)
        }

        // Without a loaded user configuration there is nothing to show, so the screen hands off to
        // login and returns before list is touched.
        if(MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Children come only from the first household, while devices are gathered across all
        // households.
        list = MySingleton.usrConfigInfo!!.households.first().activeChildList
        val devices: List<Device> = MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }

        getViewId()

         childNameTextView!!.text = list[pos!!].name!!.uppercase(Locale.getDefault())

        // A device counts only if its id appears in the child's devicesAssigned.
        if(devices.any{it.type == DeviceType.P1 && list[pos!!].devicesAssigned.contains(it.id)}) {
            goRegisteredToChild = true
        }

        if(devices.any{(it.type == DeviceType.P2 || it.type == DeviceType.HUB) && list[pos!!].devicesAssigned.contains(it.id)}) {
            growRegisteredToChild = true
        }

        doBindService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The redraw timers stop with the screen (unbinding does not null mBoundService).
        activeGraphs.forEach { it.cancel() }

        // This is set once bindService has accepted the connection.
        if(isBound)
            unbindService(mConnection)


    }

    private fun doBindService() {
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, after
        // onCreate has set list and the flags.
        isBound = bindService(Intent(this, SleepSessionService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onClick(v: View?) {
        if (v?.id== R.id.iv_exit) {
            finish()
        }
    }


    /**
     * The sound chart uses the P2/HUB flag, and the motion and temperature charts use the P1 flag.
     */
    fun drawChartForSession(sleepSessionsForChild: SleepSession) {
        ChartUtil.redrawSoundChart(this@StatisticsActivity, miniChartSoundView!!, sleepSessionsForChild, growRegisteredToChild)
        ChartUtil.redrawMotionChart(this@StatisticsActivity, miniChartView!!, sleepSessionsForChild, goRegisteredToChild)
        ChartUtil.redrawTempChart(this@StatisticsActivity, miniChartTempView!!, sleepSessionsForChild, goRegisteredToChild)
    }


    private fun getViewId() {
        imageViewExit = findViewById(R.id.iv_exit)
        childNameTextView = findViewById(R.id.childName)
        miniChartView = findViewById(R.id.miniChart)
        miniChartTempView = findViewById(R.id.miniChartTemp)
        miniChartSoundView = findViewById(R.id.miniChartSound)

        // This text stays visible until ChartUtil supplies data.
        miniChartView!!.setNoDataText("No sleep session running")
        miniChartTempView!!.setNoDataText("No sleep session running")
        miniChartSoundView!!.setNoDataText("No sleep session running")
        setClickListner()
    }



    private fun setClickListner() {
        imageViewExit?.setOnClickListener(this)
    }
}
